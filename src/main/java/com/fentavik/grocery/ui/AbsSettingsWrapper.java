/*
 * Reads and writes app settings in the default SharedPreferences, with an in-memory override map
 * that the typed getters consult before the stored value. Every save commits at once. On top of
 * these primitives, string sets are kept as one newline-joined string setting, timestamps as a
 * long setting compared against FormatHelper.getUnixTime(), and error reports as one growing
 * string.
 */
package com.fentavik.grocery.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AbsSettingsWrapper {
	public static final String SETTING_SEND_USAGE_SCENARIO = "sendUsageScenario";
	public static final String SETTINGS_ERROR_REPORT = "errorReport";
	/**
	 * Static and in-memory only, so overrides are shared by all callers and last until
	 * clearOverrides(). Only the four typed getters read it; containsSetting and the save methods
	 * ignore it.
	 */
	private static ContentValues _overrideSetting = new ContentValues();

	/**
	 * Values that themselves contain a newline are split into several entries when the set is read
	 * back.
	 */
	protected static String SET_SEPARATOR = "\n";

	public static String preferenceFileName() {
		return ThisApp.context().getPackageName() + "_preferences";
	}

	public static boolean getSettingBool(String name, boolean def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		// An override wins even when a stored value exists under the same name, and the default is
		// used only when neither is present.
		return _overrideSetting.containsKey(name) ? _overrideSetting.getAsBoolean(name) : prefs.getBoolean(name, def);
	}

	public static String getSettingString(String name, String def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		return _overrideSetting.containsKey(name) ? _overrideSetting.getAsString(name) : prefs.getString(name, def);
	}

	public static int getSettingInt(String name, int def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		return _overrideSetting.containsKey(name) ? _overrideSetting.getAsInteger(name) : prefs.getInt(name, def);
	}

	public static long getSettingLong(String name, long def) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		return _overrideSetting.containsKey(name) ? _overrideSetting.getAsLong(name) : prefs.getLong(name, def);
	}

	/**
	 * Checks stored preferences only, so an overridden but never saved name reports false.
	 */
	public static boolean containsSetting(String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		return prefs.contains(name);
	}

	public static void saveSetting(String name, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, value);
		// commit() writes synchronously, so the value is on disk before the method returns.
		editor.commit();
	}

	public static void saveSetting(String name, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public static void removeSetting(String name) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(name);
		editor.commit();
	}

	public static void saveSetting(String name, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	public static void saveSetting(String name, long value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	public static void addToSet(String name, String value) {
		List<String> values = getSettingSet(name, "");
		// Duplicates are skipped, so repeated adds neither grow the list nor rewrite the setting.
		if (!values.contains(value)) {
			values.add(value);
			saveSetting(name, TextUtils.join(SET_SEPARATOR, values));
		}
	}

	public static void removeFromSet(String name, String value) {
		List<String> values = getSettingSet(name, "");
		// List.remove(Object) drops only the first match, and the setting is rewritten even when
		// the value was absent.
		values.remove(value);
		saveSetting(name, TextUtils.join(SET_SEPARATOR, values));
	}

	public static void clearSet(String name) {
		saveSetting(name, "");
	}

	public static boolean isInSet(String name, String value) {
		List<String> values = getSettingSet(name, "");
		return values.contains(value);
	}

	public static List<String> getSettingSet(String name, String def) {
		// With no stored value and def "", split yields [""], so the list starts with one empty
		// entry; adding "milk" then saves "\nmilk".
		String theSet = getSettingString(name, def);
		// Copied into an ArrayList because Arrays.asList is fixed-size and addToSet/removeFromSet
		// modify the list; split also drops trailing empty entries.
		List<String> values = new ArrayList<String>(Arrays.asList(theSet.split(SET_SEPARATOR)));
		return values;
	}

	public static boolean isTimePassed(String timestampSettingName, long intervalSec) {
		long savedTimestamp = getSettingLong(timestampSettingName, 0);
		long currentTimestamp = FormatHelper.getUnixTime();
		// The absolute difference means a saved time in the future also counts. Example: saved
		// 1000, now 1500, interval 600 gives 500, which is not over 600, so false.
		return Math.abs(savedTimestamp - currentTimestamp) > intervalSec;
	}

	public static void saveTimestamp(String timestampSettingName) {
		saveSetting(timestampSettingName, FormatHelper.getUnixTime());
	}

	public static void clearTimestamp(String timestampSettingName) {
		// Zero makes the next isTimePassed true whenever the current time exceeds the interval.
		saveSetting(timestampSettingName, 0L);
	}

	// override methods -------------------------------------------------------

	public static void overrideSetting(String name, boolean value) {
		_overrideSetting.put(name, value);
	}

	public static void overrideSetting(String name, String value) {
		_overrideSetting.put(name, value);
	}

	public static void overrideSetting(String name, int value) {
		_overrideSetting.put(name, value);
	}

	public static void overrideSetting(String name, long value) {
		_overrideSetting.put(name, value);
	}

	public static void clearOverrides() {
		_overrideSetting.clear();
	}

	public static void addErrorReport(String errorReport) {
		String currentReport = getErrorReport();
		// The divider goes only between reports, never before the first one.
		if (!TextUtils.isEmpty(currentReport)) currentReport += "\n\n--- New report ---\n\n";
		currentReport += errorReport;
		saveSetting(SETTINGS_ERROR_REPORT, currentReport);
	}

	public static String getErrorReport() {
		return getSettingString(SETTINGS_ERROR_REPORT, "");
	}

	public static void clearErrorReport() {
		saveSetting(SETTINGS_ERROR_REPORT, "");
	}

}
