/*
 * Turns spoken or typed shopping phrases into items with a name, quantity, units and price. Text
 * comes in through either recognize overload, or through onProcessVoiceResults, which first splits
 * speech on the configured newline keyword. doRecognize then splits every line on " and ",
 * capitalizes each word and passes each row to parseLine. parseLine removes money phrases first,
 * then quantity and unit pairs, then fallback quantity forms, and keeps the remaining words as the
 * name. Every row adds one RecognitionResult to a shared list that is cleared at the start of each
 * run, and the currency, cents, article and preposition lists are reread from settings on each
 * lookup.
 */
package com.fentavik.grocery.db;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Recognizer {
	/**
	 * When true, onProcessVoiceResults splits each spoken phrase on the newline keyword surrounded
	 * by single spaces.
	 */
	public boolean _newlineWithAnd = true;
	private StringBuilder _builder;
	private String[] _rows;
	private List<String> _text;
	/**
	 * Holds only the rows from the latest run; getResults hands out this same list object, so a
	 * later recognize call empties and refills what callers already hold.
	 */
	private ArrayList<RecognitionResult> _results = new ArrayList<RecognitionResult>();
	private long _recognizerListId = -1;
	private MightyORM _orm;

	public Recognizer(MightyORM orm) {
		_orm = orm;
	}

	public MightyORM orm() {
		return _orm;
	}
	/**
	 * A field stays null when its part was not found; _price is the sum of every money phrase on
	 * the row.
	 */
	public class RecognitionResult {
		public String _name = null;
		public Float _quantity = null;
		public String _units = null;
		public Float _price = null;
	}
	
	public int getCount() {
		return _results.size();
	}

	public List<RecognitionResult> getResults() {
		return _results;
	}
	
	/**
	 * Lowercases, splits on commas and trims each entry, so " Dollars, Bucks" gives ["dollars",
	 * "bucks"]. Null or empty input gives a one-element list holding "". The result is a mutable
	 * ArrayList, so getCurrencyList can add to it.
	 */
	protected List<String> getListFromSetting(String commaSeparatedList) {
		String s = TextUtils.isEmpty(commaSeparatedList) ? "" : commaSeparatedList;
		String[] array = new String(s.toLowerCase()).split(",");
		for (int i = 0; i < array.length; i++)
			array[i] = array[i].trim();
		ArrayList<String> result = new ArrayList<String>(Arrays.asList(array));
		return result;
	}

	/**
	 * Cents words are added so that "50 cents" counts as money; parseLine then uses isCents to
	 * divide the amount by 100.
	 */
	public List<String> getCurrencyList() {
		List<String> result = getListFromSetting(SettingsWrapper.getSpeechCurrencies());
		List<String> cents = getListFromSetting(SettingsWrapper.getSpeechCents());
		result.addAll(cents);
		return result;
	}
	
	public List<String> getCentsList() {
		return getListFromSetting(SettingsWrapper.getSpeechCents());
	}
	
	public List<String> getArticlesList() {
		return getListFromSetting(SettingsWrapper.getSpeechArticles());
	}
	
	public List<String> getPrepositionsList() {
		return getListFromSetting(SettingsWrapper.getSpeechPrepositions());
	}

	public String getNewLineKeyword() {
		// The keyword is later passed to String.split, so it is read as a regular expression.
		return SettingsWrapper.getSpeechNewlineKeyword().trim().toLowerCase();
	}

	public void recognize(String text) {
		_text = new ArrayList<String>();
		for (String s : text.split("\n"))
			_text.add(s.trim());
		doRecognize();
	}

	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public void recognize(List<String> text) {
		_text = text;
		doRecognize();		
	}
	
	private void doRecognize() {
		// split "A and B" into separate lines
		_builder = new StringBuilder();
		_results.clear();
		for (String line : _text) { 
			if (TextUtils.isEmpty(line))
				continue;
			// The match is case-sensitive and needs the spaces, so "milk and 2 eggs" gives the
			// rows "Milk" and "2 Eggs", while "milk AND eggs" stays a single row.
			for (String elemLine : line.split(" and ")) {
				// Capitalizes each word and collapses runs of spaces, so every row holds words
				// separated by single spaces.
				CharSequence elemLowerCasedLine = uppercaseWords(elemLine);
				if (!TextUtils.isEmpty(elemLowerCasedLine)) {
					_builder.append(elemLowerCasedLine);
					_builder.append("\n");					
				}
			}			
		}
		
		// split drops the trailing empty piece. If no row was appended, this yields [""], and
		// parseLine still runs once on an empty string.
		_rows = _builder.toString().split("\n"); 
		for (String s : _rows) {
			parseLine(s);
		}
		
	}

	/**
	 * Capitalizes the first letter of each non-empty word and drops extra spaces: "two  big
	 * apples" becomes "Two Big Apples".
	 */
	private CharSequence uppercaseWords(String line) {
		StringBuilder result = new StringBuilder(line.length());
		String[] split = line.split(" ");
		for (String word : split) {
			if (!TextUtils.isEmpty(word)) {
				result.append(Character.toUpperCase(word.charAt(0)));
				result.append(word.substring(1));
				result.append(" ");
			}
		}
		
		return result.toString().trim();
	}

	private boolean isMoneyAt(List<String> words, int pos) {
		return getMoneyWordCountAt(words, pos) > 0;
	}

	// returns number of words that indicate money at position pos, or 0 if there is no currency there
	private int getMoneyWordCountAt(List<String> words, int pos) {
		// The loop returns on the first currency entry that matches, so the order of the settings
		// decides. A single-word entry leaves count at 1, and a multi-word entry returns its own
		// word count. Matching ignores case, so the capitalized words still match the lowercased
		// settings. pos must be a valid index.
		int count = 1;
		for (String curr : getCurrencyList()) {
			String[] sep = curr.split(" ");
			if (sep.length == 1) {
				if (curr.compareToIgnoreCase(words.get(pos)) != 0)
					continue;
			}
			else {
				// Skips a multi-word entry that would run past the end. For words [5, Us,
				// Dollars], pos 1 and the entry "us dollars": 3 <= 2 is false, so the comparison
				// goes ahead and returns 2.
				if (words.size() <= (sep.length + pos - 1))
					continue;
				boolean match = true;
				for (int i = 0; i < sep.length; i++) {
					// After the first mismatch, match stays false for the rest of the loop.
					if (!match || sep[i].compareToIgnoreCase(words.get(pos + i)) != 0) {
							match = false;
						}
				}
				if (!match)
					continue;
				count = sep.length;
			}
			return count;
			
		}
		
		count = 0;
		return count;
	}

	private boolean isCents(String word) {
        for (String w : getCentsList())
            if (w.compareToIgnoreCase(word) == 0)
                return true;
        return false;
	}
	
	private boolean isUnits(String word) {
		return orm().unitsService().isUnits(word);
	}
	
	private boolean isNumeric(String word) {
		return FormatHelper.isFloat(word);
	}
	
	/**
	 * Each stage removes the words it uses and resets pos to -1, so the loop's ++ starts the scan
	 * again from 0 on the shortened list.
	 */
	private void parseLine(String line) {
		ArrayList<String> words = new ArrayList<String>();
		for (String w : line.split(" "))
			words.add(w.trim());
		
		RecognitionResult result = new RecognitionResult(); 

		// parse money
		// TODO?: ("four dollars , 50 cents Chips Ahoy!")
		int pos;
		for (pos = 0; pos < words.size(); pos++) {
			// Trace for "3 Dollars 50 Cents Milk": "3 Dollars" adds 3 and leaves [50, Cents,
			// Milk]. "50 Cents" then adds 0.5, and "Milk" remains as the name.
			if ((pos < words.size() - 1) && isNumeric(words.get(pos)) && isMoneyAt(words, pos + 1)) { 
				// money
				float price = FormatHelper.parseFloat(words.get(pos));
				if (isCents(words.get(pos + 1)))
					price /= 100;
				if (result._price == null)
					result._price = price;
				else
					result._price += price;
				
				// Each removal at pos shifts the later words down, so wordCount removals plus the
				// one after the loop drop the number and all its currency words.
				int wordCount = getMoneyWordCountAt(words, pos + 1);
				while (wordCount > 0) {
					words.remove(pos);
					--wordCount;
				}
				words.remove(pos);
				pos = -1; // continue "for" from 0
			} else if (isFormattedMoney(words.get(pos))) {
				String word = words.get(pos);
				float price = extractAmountFromFormattedMoney(word);
				if (result._price == null)
					result._price = price;
				else
					result._price += price;
				words.remove(pos);
				pos = -1; // continue "for" from 0
			}
		}
		
		// parse quantity (500 grams, five pieces, single unit, two dozens)
		for (pos = 0; pos < words.size() - 1; pos++) { 
			// Example: "2 Kg Of Apples" gives quantity 2 and units "Kg", and also drops "Of" if it
			// is a configured preposition. An article counts as 1. Only the first pair sets the
			// quantity; later pairs are still removed.
			if (isNumericOrArticle(words.get(pos)) && isUnits(words.get(pos + 1))) {
				if (result._quantity == null) {
					result._quantity = parseFloatOrArticle(words.get(pos));
					result._units = words.get(pos + 1);
				}
				
				words.remove(pos);
				words.remove(pos);
				if (words.size() > pos) {
					String possiblePreposition = words.get(pos);
					if (isPreposition(possiblePreposition))
						words.remove(pos);
				}
				pos = -1;
			}
		}
		
		// if no units found and first word is a numeric -> nnn <something> (one salmon fillet)
		if ((words.size() > 0) 
		&& (result._quantity == null) 
		&& (isNumericOrArticle(words.get(0)))) {
				// With no units found, "3 Lemons" gives quantity 3 with the units service's
				// each-unit.
				result._quantity = parseFloatOrArticle(words.get(0));
				result._units = orm().unitsService().getEach();
				words.remove(0);
		}

		// if last word is number -> Something nnn
		int sz = words.size();
		if (sz > 0) {
			// Covers a trailing count, as in "Lemons 3".
			if ((result._quantity == null) && isNumeric(words.get(sz - 1))) {
				result._quantity = FormatHelper.parseFloat(words.get(sz - 1));
				result._units = orm().unitsService().getEach();
				words.remove(sz - 1);
			}
		}

		// if no units found and there's word after preposition -> <Units> of something
		// if first word is units -> units <of something>
		if ((words.size() > 0) 
		&& (result._quantity == null) 
		&& (result._units == null) 
		&& (isUnits(words.get(0))) 
		) {
			// A leading unit word with no number, as in "Bag Of Rice", gives 1 "Bag" and the name
			// "Rice".
			result._quantity = 1f;
			result._units = words.get(0);

			words.remove(0);
			if ((words.size() > 0) && isPreposition(words.get(0)))
				words.remove(0);
		}

		// what is left is "Something Else"
		for (String w : words) { 
			if (result._name == null)
				result._name = new String();
			// The leftover words are joined with single spaces; if nothing is left, the name stays
			// null.
			result._name += w + " ";
		}
		if (result._name != null)
			result._name = result._name.trim();

		if (result._units != null)
			result._units = orm().unitsService().getNormalized(result._units);

		// Adds one result per row, even when nothing was recognized.
		_results.add(result);
	}

	private boolean isFormattedMoney(String word) {
		return ((word != null) && (word.length() >= 2) && (TextUtils.equals("$", word.substring(0, 1))) && FormatHelper.isFloat(word.substring(1)));
	}

	private float extractAmountFromFormattedMoney(String word) {
		// Falls back to 0f when the text after "$" cannot be parsed.
		return ((word != null) && (word.length() >= 2)) ? FormatHelper.parseFloat(word.substring(1), 0f) : 0f;
	}

	private boolean isNumericOrArticle(String word) {
		return isNumeric(word) || isArticle(word);
	}

	private Float parseFloatOrArticle(String word) {
		// An article such as "a" stands for a quantity of 1.
		return isArticle(word) ? Float.valueOf(1f) : Float.valueOf(FormatHelper.parseFloat(word));
	}

	private boolean isArticle(String word) {
		// The word is lowercased before lookup, which matches the lists because getListFromSetting
		// already lowercases them.
		return TextUtils.isEmpty(word) ? false : getArticlesList().contains(word.toLowerCase());
	}
	
	private boolean isPreposition(String word) {
		return TextUtils.isEmpty(word) ? false : getPrepositionsList().contains(word.toLowerCase());
	}

	/**
	 * Starts the system speech activity, asking for at most one result. The answer arrives in the
	 * activity's onActivityResult and goes to onProcessVoiceResults. Any failure, such as no
	 * activity available to handle the intent, is logged and shown as a toast.
	 */
	public static void startVoiceRecognition(Activity activity, int requestCode) {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, Rx.string(R.string.msg_please_tell_item_name));
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			MightyLog.i("Speech recognizer error:");
			MightyLog.i(e.getMessage());
			UIHelper.toast(R.string.msg_speech_recognition_unavailable);
		}
	}

	/**
	 * Unless the result is RESULT_OK, returns false and leaves earlier results as they were.
	 * Otherwise it rebuilds the text with newlines and passes it to recognize, which replaces the
	 * results.
	 */
	public boolean onProcessVoiceResults(int requestCode, int resultCode, Intent data) {
		// Recognize items from the strings the recognizer thought it could have heard
		StringBuilder builder = new StringBuilder();
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			int count = 0;
			for (String line : matches) {
				// Only the first phrase the recognizer offered is used.
				if (count > 0) // take first alternate phrase
					break;
				
				if (!TextUtils.isEmpty(line)) {
					if (_newlineWithAnd) {
						// With the keyword "next", "milk next two eggs" becomes the lines "Milk"
						// and "Two Eggs".
						for (String lineElem : line.split(" " + getNewLineKeyword() + " ")) {
							builder.append(processLine(lineElem.trim()));
							builder.append("\n");
						}
					} else {
						builder.append(processLine(line.trim()));
						builder.append("\n");
					}
				}
				
				++count;
			}
			
			recognize(builder.toString());
			return true;
		}
		
		return false;
	}

	/**
	 * Capitalizes words the same way uppercaseWords does.
	 */
	private CharSequence processLine(String line) {
		StringBuilder result = new StringBuilder(line.length());
		String[] split = line.split(" ");
		for (String word : split) {
			if (!TextUtils.isEmpty(word)) {
				result.append(Character.toUpperCase(word.charAt(0)));
				result.append(word.substring(1));
				result.append(" ");
			}
		}
		
		return result.toString().trim();
	}

	public long getListId() {
		return _recognizerListId;
	}

}
