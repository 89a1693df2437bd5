/*
 * Static helpers around the app's SharedPreferences: typed getters and setters, newline-joined
 * string sets, timestamps, an appended error report, and an in-memory override table for tests.
 * Getters consult the override table before preferences. Each write commits and then asks the
 * ORM's preferences service to save that name to the current account, except in removeSettings.
 * The set, timestamp and report helpers are built on the string and long getters and setters.
 */
package com.fentavik.grocery.ui;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.lib.AbsSettings;
import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AbsSettingsWrapperOld
{
	public static final String SETTING_SEND_USAGE_SCENARIO = "sendUsageScenario";
	public static final String SETTINGS_ERROR_REPORT = "errorReport";

	/**
	 * Refers to the ContentValues held in AbsSettingsWrapper._overrideSetting at class load, so
	 * overrides placed through either class are seen by both.
	 */
	private static ContentValues _overrideSetting = AbsSettingsWrapper._overrideSetting;

	/**
	 * Separates members in set settings; a member that contains a newline would be split into two
	 * on read.
	 */
	protected static String SET_SEPARATOR = "\n";

	public static SharedPreferences getSharedPreferences()
	{
		return AbsSettings.getSharedPreferences();
	}

	public static String preferenceFileName()
	{
		// Builds the package name followed by "_preferences".
		String result = "" + ThisApp.context().getPackageName() + "_preferences";
		return result;
	}

	/** ================================ generic getter/setters ================================ */

	public static boolean getSettingBool( String name, boolean def )
	{
		SharedPreferences prefs = getSharedPreferences();
		// An override wins even when preferences hold a value; the default applies only when
		// neither source has the name.
		return _overrideSetting.containsKey( name ) ? _overrideSetting.getAsBoolean( name ) : prefs.getBoolean( name, def );
	}

	public static String getSettingString( String name, String def )
	{
		SharedPreferences prefs = getSharedPreferences();
		return _overrideSetting.containsKey( name ) ? _overrideSetting.getAsString( name ) : prefs.getString( name, def );
	}

	public static int getSettingInt( String name, int def )
	{
		SharedPreferences prefs = getSharedPreferences();
		return _overrideSetting.containsKey( name ) ? _overrideSetting.getAsInteger( name ) : prefs.getInt( name, def );
	}

	public static long getSettingLong( String name, long def )
	{
		SharedPreferences prefs = getSharedPreferences();
		return _overrideSetting.containsKey( name ) ? _overrideSetting.getAsLong( name ) : prefs.getLong( name, def );
	}

	public static boolean containsSetting( String name )
	{
		// Checks preferences only; an override for the name is not counted.
		SharedPreferences prefs = getSharedPreferences();
		return prefs.contains( name );
	}

	public static void saveSetting( String name, boolean value )
	{
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean( name, value );
		// commit() writes synchronously, so the value is stored before
		// savePreferencesToCurrentAccount is called.
		editor.commit();
		TaltaLioApp.orm().preferencesService().savePreferencesToCurrentAccount( name );
	}

	public static void saveSetting( String name, String value )
	{
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString( name, value );
		editor.commit();
		TaltaLioApp.orm().preferencesService().savePreferencesToCurrentAccount( name );
	}

	public static void removeSettings( Set<String> names )
	{
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		// All names are removed in one commit, and no account save follows.
		for( String name : names ) editor.remove( name );
		editor.commit();
	}

	public static void removeSetting( String name )
	{
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.remove( name );
		editor.commit();
		TaltaLioApp.orm().preferencesService().savePreferencesToCurrentAccount( name );
	}

	public static void saveSetting( String name, int value )
	{
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt( name, value );
		editor.commit();
		TaltaLioApp.orm().preferencesService().savePreferencesToCurrentAccount( name );
	}

	public static void saveSetting( String name, long value )
	{
		SharedPreferences settings = getSharedPreferences();
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong( name, value );
		editor.commit();
		TaltaLioApp.orm().preferencesService().savePreferencesToCurrentAccount( name );
	}

	/** ================================ set operations ================================ */

	public static void addToSet( String name, String value )
	{
		List<String> values = getSettingSet( name, "" );
		// Adds only when absent, so a duplicate leaves the stored string unchanged and unsaved.
		if ( !values.contains( value ) )
		{
			values.add( value );
			saveSetting( name, TextUtils.join( SET_SEPARATOR, values ) );
		}
	}

	public static void removeFromSet( String name, String value )
	{
		List<String> values = getSettingSet( name, "" );
		// Removes only the first equal member; the string is saved even when nothing matched.
		values.remove( value );
		saveSetting( name, TextUtils.join( SET_SEPARATOR, values ) );
	}

	public static void clearSet( String name )
	{
		saveSetting( name, "" );
	}

	public static boolean isInSet( String name, String value )
	{
		List<String> values = getSettingSet( name, "" );
		return values.contains( value );
	}

	public static List<String> getSettingSet( String name, String def )
	{
		String theSet = getSettingString( name, def );
		// Wrapped in a new ArrayList because Arrays.asList is fixed-size, and callers that add or
		// remove need a growable list.
		List<String> values = new ArrayList<String>( Arrays.asList( theSet.split( SET_SEPARATOR ) ) );
		return values;
	}

	/** ================================ timestamps ================================ */

	public static boolean isTimePassed( String timestampSettingName, long intervalSec )
	{
		// A missing timestamp reads as 0, so the check passes once the clock exceeds the interval.
		long savedTimestamp = getSettingLong( timestampSettingName, 0 );
		long currentTimestamp = FormatHelper.getUnixTime();
		// The absolute difference means a saved time in the future also counts; e.g. saved 1000,
		// now 1500, interval 600 gives 500 and false.
		return ( Math.abs( savedTimestamp - currentTimestamp ) > intervalSec );
	}

	public static void saveTimestamp( String timestampSettingName )
	{
		saveSetting( timestampSettingName, FormatHelper.getUnixTime() );
	}

	public static void clearTimestamp( String timestampSettingName )
	{
		// Resets to 0, so the next isTimePassed compares against time zero.
		saveSetting( timestampSettingName, 0L );
	}

	/** ================================ unit testing override ================================ */

	public static void overrideSetting( String name, boolean value )
	{
		_overrideSetting.put( name, value );
		// SettingsNew's cache is cleared so that values cached earlier are read again with the
		// override applied.
		SettingsNew.instance().clearCache();
	}

	public static void overrideSetting( String name, String value )
	{
		_overrideSetting.put( name, value );
		SettingsNew.instance().clearCache();
	}

	public static void overrideSetting( String name, int value )
	{
		_overrideSetting.put( name, value );
		SettingsNew.instance().clearCache();
	}

	public static void overrideSetting( String name, long value )
	{
		_overrideSetting.put( name, value );
		SettingsNew.instance().clearCache();
	}

	public static void clearOverrides()
	{
		// Empties the table without clearing SettingsNew's cache.
		_overrideSetting.clear();
	}

	/** ================================ reports ================================ */

	public static void addErrorReport( String errorReport )
	{
		String currentReport = getErrorReport();
		// A separator goes only between reports: existing "A" plus "B" stores "A", the separator,
		// then "B", while an empty report stores "B" alone.
		if ( !TextUtils.isEmpty(currentReport) ) currentReport += "\n\n--- New report ---\n\n";
		String newReport = currentReport + errorReport;
		saveSetting( SETTINGS_ERROR_REPORT, newReport );
	}

	public static String getErrorReport()
	{
		return getSettingString( SETTINGS_ERROR_REPORT, "" );
	}

	public static void clearErrorReport()
	{
		saveSetting( SETTINGS_ERROR_REPORT, "" );
	}

}
