/*
 * Provides static read, write and dump helpers over the preferences store from AbsSettings, plus
 * an in-memory table of overrides that shadows stored values on reads. Each getter checks the
 * override table first and falls back to SharedPreferences with the given default. Each save
 * commits one key and never touches the overrides, so an override keeps hiding a saved value until
 * it is cleared. Error reports and their usage traces are kept as two accumulating string
 * settings.
 */
package com.fentavik.lib;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.List;

public class AbsSettingsWrapper {

    public static final String SETTING_SEND_USAGE_SCENARIO = "sendUsageScenario";

    public static final String SETTINGS_ERROR_REPORT = "errorReport";
    public static final String SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT = "usageScenarioForErrorReport";
    
    public static SharedPreferences getSharedPreferences() {
        return AbsSettings.getSharedPreferences();
    }

    public static boolean hasSetting(String name) {
        SharedPreferences settings = getSharedPreferences();
        // An override makes a setting count as present even when nothing is stored.
        return _overrideSetting.containsKey(name) ? true : settings.contains(name);
    }

    public static boolean getSettingBool(String name, boolean defaultValue) {
        SharedPreferences SETTINGS = getSharedPreferences();
        // An override answers with its own value, and the default is not consulted.
        return _overrideSetting.containsKey(name) ?
        	_overrideSetting.getAsBoolean(name) :
        		SETTINGS.getBoolean(name, defaultValue);
    }

    public static String getSettingString(String name, String defaultValue) {
        SharedPreferences SETTINGS = getSharedPreferences();
        return _overrideSetting.containsKey(name) ?
        	_overrideSetting.getAsString(name) :
        		SETTINGS.getString(name, defaultValue);
    }

    public static int getSettingInt(String name, int defaultValue) {
        SharedPreferences SETTINGS = getSharedPreferences();
        return _overrideSetting.containsKey(name) ?
        	_overrideSetting.getAsInteger(name) :
        		SETTINGS.getInt(name, defaultValue);
    }

    public static long getSettingLong(String name, long defaultValue) {
        SharedPreferences SETTINGS = getSharedPreferences();
        return _overrideSetting.containsKey(name) ?
    			_overrideSetting.getAsLong(name) :
    				SETTINGS.getLong(name, defaultValue);
    }

    public static float getSettingFloat(String name, float defaultValue) {

        SharedPreferences SETTINGS = getSharedPreferences();

        // Overrides are read with getAsLong and widened to float.
        return _overrideSetting.containsKey(name) ?
        		_overrideSetting.getAsLong(name) :
        			SETTINGS.getFloat(name, defaultValue);

    }

    public static void saveSetting(String name, Boolean newValue) {

        SharedPreferences settings = getSharedPreferences();
        // Each save opens its own editor and commits at once, so one call writes one key; commit
        // writes synchronously and its boolean result is discarded.
        SharedPreferences.Editor editor = settings.edit();

        // We need an Editor object to make preference changes.
        editor.putBoolean(name, newValue);

        // Commit the edits!
        editor.commit();

    }

    public static void saveSetting(String name, String newValue) {

        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        // We need an Editor object to make preference changes.
        editor.putString(name, newValue);

        // Commit the edits!
        editor.commit();

    }

    public static void saveSetting(String name, Integer newValue) {

        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        // We need an Editor object to make preference changes.
        editor.putInt(name, newValue);

        // Commit the edits!
        editor.commit();

    }

    public static void saveSetting(String name, Long newValue) {

        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        // We need an Editor object to make preference changes.
        editor.putLong(name, newValue);

        // Commit the edits!
        editor.commit();

    }

    public static void saveSetting(String name, Float newValue) {

        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();

        // We need an Editor object to make preference changes.
        editor.putFloat(name, newValue);

        // Commit the edits!
        editor.commit();

    }

    /**
     * Removes only the stored key; an override of the same name still answers reads.
     */
    public static void removeSetting(String name) {
        SharedPreferences settings = getSharedPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(name);
        editor.commit();
    }

    public static void dumpSettingString(List<String> lines, String name) {

        SharedPreferences SETTINGS = getSharedPreferences();

        // Presence is checked in stored preferences only, while the printed value goes through the
        // override-aware getter, so an override can replace a stored value in the output but never
        // appears for an unstored key.
        if (!SETTINGS.contains(name)) {
            lines.add(name + ": empty");
        } else {
            lines.add(name + ": [" + getSettingString(name, "") + "]");
        }


    }

    public static void dumpSettingInt(List<String> lines, String name) {

        SharedPreferences SETTINGS = getSharedPreferences();

        if (!SETTINGS.contains(name)) {
            lines.add(name + ": empty");
        } else {
            lines.add(name + ": [" + getSettingInt(name, 0) + "]");
        }


    }

    public static void dumpSettingBool(List<String> lines, String name) {

        SharedPreferences SETTINGS = getSharedPreferences();

        if (!SETTINGS.contains(name)) {
            lines.add(name + ": empty");
        } else {
            lines.add(name + ": [" + getSettingBool(name, false) + "]");
        }


    }

    /**
     * Shared by all callers and never persisted; entries last until clearOverride or
     * clearOverrides removes them.
     */
    public static ContentValues _overrideSetting = new ContentValues();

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

    public static void clearOverride(String name) {

        _overrideSetting.remove(name);

    }

    public static void clearOverrides() {

        _overrideSetting.clear();

    }

    public static void addErrorReport(String report, String traceText) {

    	// Each new report is joined to the earlier text with a separator: stored "A" plus "B"
    	// gives "A", a blank line, "--- New report ---", a blank line, then "B".
    	String s = getErrorReport();
    	if (!TextUtils.isEmpty(s)) {
    		s+="\n\n--- New report ---\n\n";
    	}
    	s+=report;
    	saveSetting(SETTINGS_ERROR_REPORT, s);

    	// The trace text is appended the same way to its own setting, so both settings hold their
    	// reports in the same order.
    	s = getSettingString(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT,"");
    	if (!TextUtils.isEmpty(s)) {
    		s+="\n\n--- New report ---\n\n";
    	}
    	s+=traceText;
    	saveSetting(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT, s);

    }

    public static String getErrorReport() {
    	return getSettingString(SETTINGS_ERROR_REPORT,"");
    }

    public static void clearErrorReport() {
    	// Writes empty strings instead of removing the keys, so hasSetting still reports both as
    	// present.
    	saveSetting(SETTINGS_ERROR_REPORT, "");
    	saveSetting(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT, "");
    }

    public static String getUsageScenarioForErrorReport() {
    	return getSettingString(SETTINGS_USAGE_SCENARIO_FOR_ERROR_REPORT,"");
    }
}
