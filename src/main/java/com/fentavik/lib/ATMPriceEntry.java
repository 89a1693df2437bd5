/*
 * Turns typed amounts into two-decimal price text for the current or overridden locale.
 * processInput treats the digits of its input as a count of hundredths and rebuilds the string
 * with the locale decimal separator before the last two digits. getReady parses a string that may
 * mix separators into a float and formats it with two decimals. Both paths read the separator
 * through getLocale, so setting the static override changes every later call.
 */
package com.fentavik.lib;

import android.text.TextUtils;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ATMPriceEntry {

	/**
	 * When non-null, replaces the JVM default locale for both the separator and parsing.
	 */
	private static Locale _overrideLocale = null;

	public String getReady(String str) {

		if (TextUtils.isEmpty(str)) {

			return "";

		} else {

			float n = parseFloat(str);

			return String.format("%.2f", n);

		}

	}

	public String processInput(String raw_input) {

		String value = "";

		if (raw_input == null) {

			value = "";

		} else if (TextUtils.equals(raw_input, "0.0")||
				TextUtils.equals(raw_input, "")) {

			value = "";

		} else {

			// The result is negative only when the input holds exactly one minus sign, wherever it
			// sits.
			boolean is_negative = (raw_input.length()-(raw_input.replace("-","")).length()) == 1;

			if (raw_input.length() > 1) {
				char last_digit = raw_input.charAt(raw_input.length()-1);
				// A trailing separator gets "00" appended, so "12." becomes digits "1200" and then
				// "12.00" rather than "0.12".
				if (last_digit == '.' || last_digit == ',') {
					raw_input += "00";
				}
			}

			StringBuilder buf = new StringBuilder(raw_input);

			// Decrementing i after a deletion re-checks the character that slid into position i.
			for (int i=0;i<buf.length();++i) {
				char c = buf.charAt(i);
				if (!Character.isDigit(c)) {
					buf.deleteCharAt(i);
					i--;
				}
			}

			// strip leading zeros
			for (int n=0; buf.length()>0 && buf.charAt(n)=='0'; ++n) {
				// With n-- followed by ++n the index stays at zero, so the first character is
				// removed for as long as it is '0'; an all-zero input ends up empty.
				buf.deleteCharAt(n);
				n--;
			}

			// Padding keeps at least one integer digit: "5" becomes "005" and then "0.05", and an
			// emptied buffer becomes "0.00".
			while (buf.length()<3) {
				buf.insert(0,'0');
			}

			buf.insert(buf.length()-2, getDecimalSeparator());

			if (is_negative) {
				buf.insert(0,"-");
			}

			value = buf.toString();

		}

		return value;

	}

	private static float parseFloat(String src) {
		return parseFloat(src,0.0f);
	}
	/**
	 * Empty input or a parse failure yields defaultValue.
	 */
	private static float parseFloat(String src, float defaultValue) {

		float n = defaultValue;

		if (!TextUtils.isEmpty(src)) {
			try {
				n = parseFloatOrThrow(src);
			} catch (ParseException ex) {
				n = defaultValue;
			}
		}
		return n;

	}

	private static float parseFloatOrThrow(String src) throws ParseException {

		if (TextUtils.isEmpty(src)) {
			throw new ParseException("Null or empty value passed to parseFloatOrThrow",0);
		} else {

			// NumberFormat.parse reads the longest valid prefix, so any text after the first
			// unparseable character is ignored.
			NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
			float n = nf.parse(ensureDecimalSeparator(src)).floatValue();
			return n;

		}

	}

	private static String ensureDecimalSeparator(String src) {

		String dst = src;

		if (!TextUtils.isEmpty(src)) {

			char decimal_separator = getDecimalSeparator();

			StringBuffer buf = new StringBuffer(src.length());

			for (int i=0;i<src.length();++i) {

				char c = src.charAt(i);

				if (!Character.isDigit(c)) {

					// A sign is kept only in first position; every other non-digit, such as the
					// comma in "1,5", becomes the locale separator.
					if (i>0||(c!='-'&&c!='+')) {
						c = decimal_separator;
					}

				}

				buf.append(c);

			}

			dst = buf.toString();

		}

		return dst;

	}

	private static char getDecimalSeparator() {
		DecimalFormatSymbols formats = new DecimalFormatSymbols(getLocale());
		char decimal_separator = formats.getDecimalSeparator();
		return decimal_separator;
	}

	private static Locale getLocale() {

		Locale.setDefault(Locale.getDefault());

		return _overrideLocale==null?Locale.getDefault():_overrideLocale;

	}

}
