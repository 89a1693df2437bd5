/*
 * Locale-aware helpers that turn numbers, money, percentages and dates into display text, and
 * parse user or database strings back into numbers and dates. Number formatting and parsing follow
 * getLocale(), which returns the override set through setLocale or else the JVM default. Money
 * text comes from a settings pattern in which the first "%" is replaced by the formatted amount.
 * Database dates use fixed "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd" patterns, and parse helpers fall
 * back to 0 or a caller default instead of throwing.
 */
package com.fentavik.grocery.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.lib.MightyDateUtils;
import com.fentavik.lib.Rx;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 *當地化與格式化相關函數。
 */
public class FormatHelper {
    /**
     * Format names that formatAs compares with equals to choose a formatter.
     */
    public static final String FORMAT_CURRENCY = "currency";
    public static final String FORMAT_FLOAT = "float";
    public static final String FORMAT_PERCENT = "percent";
    public static final String FORMAT_DATE = "date";

    /** Locale override when null - use default. */
    protected static Locale _overrideLocale = null;

    /**
     * 取得當地化資訊。
     * @return 當地化資訊。
     */
    public static Locale getLocale() {
        Locale.setDefault(Locale.getDefault());
        // An override set through setLocale wins over the platform default until it is reset with
        // null.
        return (_overrideLocale == null) ? Locale.getDefault() : _overrideLocale;
    }

    /**
     * Assigns override to all formatting locale to given.
     * @param locale Given locale - if null, the local would be reset.
     */
    public static void setLocale(Locale locale) {
        _overrideLocale = locale;
    }

    /**
     * 取得貨幣的格式化資訊字串。
     * 
     * @return 貨幣的格式化資訊字串。
     */
    public static String getCurrencyFormatString() {
        // The settings pattern is normalised so that only one "%" placeholder remains for
        // formatMoney to fill.
        String value = SettingsWrapper.getCurrencyFormat();
        return stripPercentsButFirst(value);
    }

    /**
     * Keeps the first "%" and deletes every later one. For example "%USD%" becomes "%USD". With no
     * "%", indexOf gives -1, so the empty prefix plus the unchanged string is returned. An empty
     * string or one ending in its only "%" is returned as it is, and null gives null.
     */
    public static String stripPercentsButFirst(String value) {
        // Strip all % but the first one.
        if (value != null) {
            int i1 = value.indexOf("%");
            if (i1 < value.length() - 1) {
                String s1 = value.substring(0, i1 + 1);
                String s2 = value.substring(i1 + 1).replaceAll("%", "");
                value = s1 + s2;
            }
        }
        return value;
    }

    /**
     * 測試指定字串是否為數字。
     * 
     * @param value 指定字串。
     * @return 如果為數字，則為 true。
     */
    public static boolean isFloat(String value) {
        boolean result = false;
        if (TextUtils.isEmpty(value) == false) {
            // NumberFormat.parse reads a leading number and stops at the first character it cannot
            // use, so a text such as "12abc" also counts as a number here.
            NumberFormat df = NumberFormat.getNumberInstance(getLocale());

            try {
                df.parse(value);
                result = true;
            } catch (ParseException ex) {
                // result stays false
            }
        }
        return result;
    }

    /**
     * 格式化並回傳金額字串。
     * 
     * @param value 欲格式花的金額。
     * @return 格式化後的字串。
     */
    public static String formatMoney(float value) {
        Locale loc = getLocale();
        NumberFormat nf = null;
        // An empty pattern means the locale's own currency format is used. A non-empty pattern
        // means the amount is inserted into the pattern.
        String formatString = FormatHelper.getCurrencyFormatString();
        Currency currency = null;
        try {
            nf = NumberFormat.getCurrencyInstance(loc);
            currency = Currency.getInstance(loc);
        } catch (Exception e) {
            // If the locale has no currency instance, nf stays null. A default "$%" pattern is
            // forced so the branch below builds a new formatter instead of using nf.
            if (TextUtils.isEmpty(formatString)) {
                formatString = "$%";
            }
        }

        String result;
        if (TextUtils.isEmpty(formatString)) {
            nf.setCurrency(currency);
            result = nf.format(value);
        } else {
            String valueString;
            try {
                // A plain number formatter with exactly getCurrencyFractionDigits() decimals. For
                // example 3.5 becomes "3.50" in an English locale.
                nf = NumberFormat.getNumberInstance(loc);
                nf.setMinimumFractionDigits(getCurrencyFractionDigits());
                nf.setMaximumFractionDigits(getCurrencyFractionDigits());
                valueString = nf.format(value);
            } catch (Exception e) {
                // Fallback when locale formatting fails: a fixed two-decimal text.
                valueString = String.format("%.2f", value);
            }

            result = formatString + valueString;
            // With a placeholder, "$%" and 3.5 give "$3.50". Without one, the amount is appended
            // after the pattern.
            if (formatString.contains("%")) {
                result = formatString.replace("%", valueString);
            }
        }
        return result;
    }

    /**
     * Fixed to two decimals; formatMoney uses it as both the minimum and maximum.
     */
    protected static int getCurrencyFractionDigits() {
        return 2;
    }

    /**
     * 格式化數字字串到預設當地化規則，最多保留兩位小數。
     * 
     * @param value 數字字串。
     * @return 格式化的字串。
     */
    public static String formatFloat(float value) {
        NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
        // At most two decimals, and trailing zeros are dropped: 2.5 gives "2.5" and 2.456 gives
        // "2.46".
        nf.setMaximumFractionDigits(2);
        String result = nf.format(value);
        return result;
    }

    /**
     * 格式化百分比字串到預設當地化規則。結果會加上後綴 " %"。
     * 
     * @param value 數字字串。
     * @return 格式化的字串。
     */
    public static String formatPercent(float value) {
        // The value is not scaled. 12.5 gives "12.5 %".
        return formatFloat(value) + " %";
    }

    /**
     * 將浮數字捨入至小數點後兩位。
     * @param value 指定的浮點數。
     * @return 捨入的浮點數。
     */
    public static float roundMoney(float value) {
        // Scales to cents, rounds to the nearest whole and scales back: 3.14159 gives 314.159,
        // then 314, then 3.14.
        return ((float) (Math.round(value * 100))) / 100;
    }

    /**
     * 將浮點數捨入至給定的粗略程度。
     * 
     * @param value 指定的浮點數。
     * @param round 給定的粗略程度。
     * @return 捨入的浮點數。
     */
    public static float round(float value, float round) {
        // Rounds to the nearest multiple of round. With value 7.3 and round 0.5, 14.6 rounds to
        // 15, which gives 7.5.
        return (float) Math.round(value / round) * round;

    }

    /**
     * 格式化項目數字，以及適當的文字單數複數。
     * 
     * @param count 指定的計數。
     * @return 格式化字串。
     */
    public static String formatItems(long count) {
        // Only a count of exactly 1 takes the singular resource; 0 and every other count take the
        // plural one.
        return (count == 1) ? "1 " + Rx.string(R.string.title_item) : count + " " + Rx.string(R.string.title_items);
    }

    /**
     * 依據資料庫的格式解析日期。
     * 
     * @param value 資料庫的日期字串。
     * @return 如果字串正確，則為對應的 Date；否則無效。
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDbDate(String value) {
        Date result = null;
        if (value != null) {
            // The pattern matches the stored datetime text and is read in the default time zone.
            // Unparsable text leaves the result null.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                result = f.parse(value);
            } catch (ParseException e) {
                // null result should be sufficient.
            }
        }
        return result;
    }

    /**
     * 依據資料庫的格式解析日期。
     * 
     * @param value 資料庫的日期字串。
     * @return 如果字串正確，則為對應的 Date；否則無效。
     */
    @SuppressLint("SimpleDateFormat")
    public static Date parseDbDateOnly(String value) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date result = null;
        try {
            result = f.parse(value);
        } catch (ParseException e) {
            // null result should be sufficient.
        }
        return result;
    }

    /**
     * 依據資料庫的格式化現在時間。
     * 
     * @return 現在時間字串。
     */
    public static String formatDbDate() {
        Date now = MightyDateUtils.now();
        return formatDbDate(now);
    }

    /**
     * One shared formatter instance is reused by every formatDbDate call.
     */
    @SuppressLint("SimpleDateFormat")
    static SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 依據資料庫的格式化日期。
     * 
     * @param date 日期。
     * @return 格式化的日期時間字串。
     */
    public static String formatDbDate(Date date) {
        return datetimeFormatter.format(date);
    }

    /**
     * Shared date-only formatter used by formatDbDateOnly and, through it, by dateFromDateTime.
     */
    @SuppressLint("SimpleDateFormat")
    static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 依據資料庫的格式化日期。
     * 
     * @param date 日期。
     * @return 格式化的日期字串。
     */
    protected static String formatDbDateOnly(Date date) {
        return dateFormatter.format(date);
    }

    /**
     * 解析正整數字串；解析失敗時，會回傳 0。
     * 
     * @param value 正整數字串。
     * @return 解析的整數值。
     */
    public static int parseInt(String value) {
        int result = 0;
        try {
            // Null, empty, decimal or out-of-range text all raise NumberFormatException and so
            // give 0.
            result = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // result variable is already pointing to 0.
        }
        return result;
    }

    /**
     * 解析長整數字串；解析失敗時，會回傳 0。
     * 
     * @param value 正整數字串。
     * @return 解析的長整數值。
     */
    public static long parseLong(String value) {
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // result variable is already pointing to 0.
        }
        return result;
    }

    /**
     * 解析長整數字串；解析失敗時，會回傳給定值。
     * 
     * @param value 正整數字串。
     * @param def 預設回傳值。
     * @return 解析的長整數值。
     */
    public static long parseLong(String value, long def) {
        long result = def;
        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // result variable remains `def`
        }
        return result;
    }

    /**
     * 解析浮點數字串；解析失敗時，會回傳 0。
     * 
     * @param value 浮點數字串。
     * @return 解析的浮點數。
     */
    public static float parseFloat(String value) {
        return parseFloat(value, 0);
    }

    /**
     * 解析浮點數字串；解析失敗時，會回傳預設值。
     * 
     * @param value 浮點數字串。
     * @param def 預設回傳值。
     * @return 解析的浮點數。
     */
    public static float parseFloat(String value, float def) {
        float result = def;
        // Null or empty text returns def without attempting a parse.
        if (TextUtils.isEmpty(value) == false) {
            try {
                result = FormatHelper.parseFloatOrThrow(value);
            } catch (ParseException ex) {
                // leave result intact
            }
        }
        return result;
    }

    /**
     * 解析浮點數字串；如果解析失敗，則拋出例外
     * 
     * @param value 浮點數字串。
     * @return 解析的浮點數。
     * @throws ParseException 如果解析字串失敗，則拋出例外。
     */
    public static float parseFloatOrThrow(String value) throws ParseException {
        if (TextUtils.isEmpty(value)) {
            throw new ParseException("Null or empty value passed to parseFloatOrThrow", 0);
        }
        NumberFormat formatter = NumberFormat.getNumberInstance(FormatHelper.getLocale());
        // Separators are normalised before parsing, so "3,5" and "3.5" both read as 3.5 in a
        // locale whose separator is ".".
        Number result = formatter.parse(FormatHelper.ensureDecimalSeparatorForFloat(value));
        return result.floatValue();
    }

    /**
     * 替換字串裡不是數字的所有字元，為當地化的點；第一個字元若為正負號則保留。
     */
    public static String ensureDecimalSeparatorForFloat(String value) {
        return ensureDecimalSeparatorForFloat(value, getDecimalSeparator());
    }

    /**
     * 替換字串裡不是數字的所有字元，為當地化的點；第一個字元若為正負號則保留。
     * 
     * @param value 浮點數字串。
     * @param decimalSeparator 浮點數的小數點。
     */
    public static String ensureDecimalSeparatorForFloat(String value, final char decimalSeparator) {
        if (TextUtils.isEmpty(value) == false) {
            StringBuffer buf = new StringBuffer(value.length());
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                // Each non-digit becomes the decimal separator. A leading "-" or "+" is kept. With
                // separator ".", "-3,25" becomes "-3.25" and "1 000" becomes "1.000".
                if (false == Character.isDigit(ch)) {
                    if (i > 0 || (ch != '-' && ch != '+')) {
                        ch = decimalSeparator;
                    }
                }
                buf.append(ch);
            }
            value = buf.toString();
        }
        return value;
    }

    /**
     * 取得目前地區浮點數使用的小數點字元。
     */
    public static char getDecimalSeparator() {
        // The separator comes from getLocale(), so it follows any override.
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(getLocale());
        char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        return decimalSeparator;
    }

    /**
     * Format totals for the list.
     * 
     * @param caption - caption prefixed to the statistics
     * @param totalCount - total count of items 
     * @param totalPrice - total price of items
     * @return formatted string with statistics, or empty when there are no items. 
     */
    public static String getStatsString(String caption, long totalCount, float totalPrice) {
        String result;
        // A count of zero or less yields an empty string, so callers can hide the line.
        if (totalCount <= 0) {
            result = "";
        } else {
            String sansPeople = caption;
            sansPeople += ": " + formatItems(totalCount);
            // The money part is added only for a positive total, so "Cart: 3 items" appears
            // without a price when the total is 0.
            sansPeople += (totalPrice > 0) ? ", " + formatMoney(totalPrice) : "";
            result = sansPeople;
        }
        return result;
    }

    /**
     * Joins two labelled money amounts as "A: amount, B: amount".
     */
    public static String getSubtotalString(String stringA, float priceSubtotal, String stringB, float taxSubtotal) {
        String result = stringA;
        result += ": " + formatMoney(priceSubtotal);
        result += ", " + stringB + ": " + formatMoney(taxSubtotal);
        return result;
    }

    /**
     * The text must first parse as a float. Any failure yields "-", and an unknown format name
     * returns the text unchanged.
     */
    public static String formatAs(String formatName, String valueString) {
        String result;
        try {
            float value = FormatHelper.parseFloatOrThrow(valueString);

            result = valueString;
            if (formatName.equals(FORMAT_CURRENCY)) {
                result = FormatHelper.formatMoney(value);
            }
            if (formatName.equals(FORMAT_FLOAT)) {
                result = FormatHelper.formatFloat(value);
            }
            if (formatName.equals(FORMAT_PERCENT)) {
                result = FormatHelper.formatPercent(value);
            }
            if (formatName.equals(FORMAT_DATE)) {
                // The date branch parses the original text as a database datetime. If that fails,
                // parseDbDate gives null and formatDate returns "".
                result = FormatHelper.formatDate(FormatHelper.parseDbDate(valueString));
            }
        } catch (ParseException ex) {
            result = "-";
        }
        return result;
    }

    public static boolean isNull(Object value) {
        // Counts null and any value whose string form is empty as null.
        return value == null || TextUtils.isEmpty(String.valueOf(value));
    }

    public static long getUnixTime() {
        Date date = MightyDateUtils.now();
        // Integer division drops the milliseconds and gives whole seconds since the epoch.
        long timestamp = date.getTime() / 1000;
        return timestamp;
    }

    public static String formatDateTime(Date date) {
        // Null gives "". Otherwise the date and short time parts are joined by a space.
        return date == null ? "" : formatDate(date) + " " + formatTime(date);
    }

    public static String formatDate(Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            long timestamp = date.getTime();
            // Uses the platform default locale and the default date style, not getLocale().
            DateFormat dateFormat = DateFormat.getDateInstance();
            result = dateFormat.format(timestamp);
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateWithWeekDay(Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            // Fixed English-style pattern such as "Mon, Jan 5, 2015", with names from the default
            // locale.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, yyyy");
            result = formatter.format(date);
        }
        return result;
    }

    public static String formatTime(Date date) {
        String result;
        if (date == null) {
            result = "";
        } else {
            long timestamp = date.getTime();
            // Short time style of the default locale, for example "3:30 PM".
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
            result = timeFormat.format(timestamp);
        }
        return result;
    }

    public static Date dateFromDateTime(Date datetime) {
        // Drops the time of day by formatting to "yyyy-MM-dd" and parsing back, which gives
        // midnight local time.
        return (datetime == null) ? null : parseDbDateOnly(formatDbDateOnly(datetime));
    }

    public static Date dateAddDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar rolls months and years as needed, and a negative day count moves backwards.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    public static Date dateAddDaysOnlyDate(Date datetime, int days) {
        Date result = dateAddDays(datetime, days);
        return dateFromDateTime(result);
    }

    public static Date minDate(Date d1, Date d2) {
        // If the dates are equal, d2 is returned.
        return d1.before(d2) ? d1 : d2;
    }

    public static Date maxDate(Date d1, Date d2) {
        // If the dates are equal, d1 is returned.
        return d1.before(d2) ? d2 : d1;
    }

    public static String stringOrDash(String value) {
        return TextUtils.isEmpty(value) ? "-" : value;
    }
}
