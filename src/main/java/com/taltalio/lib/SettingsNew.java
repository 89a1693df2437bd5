/*
 * Typed, static access to the app's stored preferences, one accessor per setting, each pairing a
 * storage key with a default and returning a value object from the shared instance that init()
 * assigns and instance() returns. Defaults are either literals or looked up by key in
 * SettingsWrapperSerialize. A few accessors do more than read: sessionId() creates and stores an
 * identifier on first use, taxOptions() parses a newline-separated list, and the reset methods
 * remove stored keys so later reads fall back to their defaults. PollingSettingValue stores a long
 * as text and uses negative sentinels for automatic and disabled polling.
 */
package com.taltalio.lib;

import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.PreferencesEntity;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingConsts;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.SettingsWrapperSerialize;
import com.fentavik.lib.AbsSettings;
import com.fentavik.lib.AbsSettingsWrapper;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SettingsNew extends AbsSettings implements SettingConsts
{
	/**
	 * Storage key behind lastLicenseValidationTimestamp(); public so other code can read or clear
	 * the same entry.
	 */
	public static final String SETTING_LAST_CHECK_UNIX_TIME = "jurhncbsksjdhf";
	public static final String BACKUP_TIMESTAMP = "backupAutobackupTimestamp";

	public static void init()
	{
		// Each call replaces the shared instance that every accessor below reaches through
		// instance().
		mInstance = new SettingsNew();
	}
	
	@Override
	public void onOptionsScreenPaused()
	{
		// Only adds a log line; the actual reset is left to the base class.
		MightyLog.i("SettingsNew: reset cache");
		super.onOptionsScreenPaused();
	}

	static public final String TOP_LIST_COUNT = "topListCount";
	static public SettingValueInt topListCount()
	{
		// The default is not a literal here; it is looked up by the same key, so both stay in step
		// with the serialization defaults.
		return instance().getSettingInt(TOP_LIST_COUNT, SettingsWrapperSerialize.getDefaultInt(TOP_LIST_COUNT));
	}
	
	static public final String NAVIGATE_TO_SECTIONS = "navigateToSections";
	static public SettingValueString navigateToSections()
	{
		return instance().getSettingString(NAVIGATE_TO_SECTIONS, SettingsWrapperSerialize.getDefaultString(NAVIGATE_TO_SECTIONS));
	}
	
	static public void enableAds()
	{
		// Sets both flags before tracking, so the analytics action is recorded only after the
		// settings are written.
		SettingsWrapper.setShowAds(true);
		SettingsWrapper.setAskedIfWantAdsForPremiumFeatures(true);
		Analytics.trackAction("Advertising", "Ads offer: Yes");
	}
	
	public static void resetAccountSettingsToDefaults()
	{
		// The account reset is delegated to the preferences service built over the app ORM.
		PreferencesEntity.PreferencesService preferences = new PreferencesEntity.PreferencesService(TaltaLioApp.orm());
		preferences.resetAccountSettingsToDefaults();
	}
	
	/** Use only resetAccountSettingsToDefaults()
	 *  or any own implementation */
	@Deprecated
	public static void resetAllSettingsToDefaults()
	{
		// Removes every stored key one at a time, device keys such as the session id included, so
		// every accessor then falls back to its default.
		Map<String, ?> prefs = SettingsWrapper.getSharedPreferences().getAll();
		for (String pref : prefs.keySet())
			AbsSettingsWrapper.removeSetting(pref);
	}

	public static void resetDeviceSettingsToDefaults()
	{
		// Device-bound keys only: after removal, sessionId() creates a new identifier on its next
		// read and confirmedVersionCode() falls back to 100.
		Collection<String> deviceSettings = Arrays.asList(
			SESSION_ID,
			"cloudRegistrationId",
			CONFIRMED_VERSION_CODE,
			"sequenceID"
		);
		
		for (String deviceSetting : deviceSettings)
			AbsSettingsWrapper.removeSetting(deviceSetting);
	}
	
	static public final String INDIVIDUAL_APPEARANCE = "isIndividualVisualOptions";
	static public SettingValueBoolean isIndividualAppearance()
	{
		return instance().getSettingBool(INDIVIDUAL_APPEARANCE, false);
	}

	static public final String PROMPT_EXISTING_ON_CHECK = "isPromptCheckExisting";
	static public SettingValueBoolean isPromptExistingOnCheck()
	{
		return instance().getSettingBool(PROMPT_EXISTING_ON_CHECK, true);
	}

	static public SettingValueBoolean isKeepAutomaticPicks()
	{
		// The key is a literal with no public constant, so callers cannot refer to it by name.
		return instance().getSettingBool("keepAutomaticPicks", true);
	}
	
	static public SettingValueBoolean isAisleGrouping()
	{
		// Like sortByName below, the default comes from the serialization defaults, not a literal.
		return instance().getSettingBool("aisleGrouping", SettingsWrapperSerialize.getDefaultBool("aisleGrouping"));
	}

	static public SettingValueBoolean isSortByName()
	{
		return instance().getSettingBool("sortByName", SettingsWrapperSerialize.getDefaultBool("sortByName"));
	}
	
	static public final String BACK_TRACK = "backTrack";
	static public SettingValueBoolean isBackTrack()
	{
		return instance().getSettingBool(BACK_TRACK, false);
	}
	
	static public final String REVEAL_DRAWER_ON_START = "revealDrawerOnStart";
	public static SettingValueBoolean isRevealDrawerOnStart()
	{
		return instance().getSettingBool(REVEAL_DRAWER_ON_START, false);
	}
	
	static public SettingValueBoolean isShowDaysLeft()
	{	
		return instance().getSettingBool("isShowDaysLeft", true);
	}
	
	static public SettingValueBoolean isBarcodeScannerAppReminded()
	{	
		return instance().getSettingBool("isBarcodeScannerAppReminded", false);
	}
	
	static public SettingValueBoolean isDebug()
	{
		return instance().getSettingBool("akfhkjashfdbwf", false);
	}
	
	public static SettingValueBoolean isLogDebug()
	{
		return instance().getSettingBool("isLogLevelDebug", true);
	}
	
	public static SettingValueBoolean isMealPlanShowPantry()
	{
		return instance().getSettingBool("isMealPlanShowPantry", true);
	}

	public static SettingValueBoolean isMealPlanShowMeals()
	{
		return instance().getSettingBool("isMealPlanShowMeals", true);
	}
	
	public static SettingValueString globalErrorMessage()
	{
		return instance().getSettingString("globalErrorMessage", "");
	}

	public static SettingValueTimestamp lastEmergencyBackupTimestamp()
	{
		// Every timestamp accessor defaults to 0 when the key has never been written.
		return instance().getSettingTimestamp("lastEmergencyBackupTimestamp", 0l);
	}

	public static SettingValueTimestamp lastBackupAgentNotificationTimestamp()
	{
		return instance().getSettingTimestamp("lastBackupAgentNotificationTimestamp", 0l);
	}

	public static SettingValueTimestamp lastBackupAgentBackupTimestamp()
	{
		return instance().getSettingTimestamp(BACKUP_TIMESTAMP, 0l);
	}
	
	public static SettingValueTimestamp lastDataChangeTimestamp()
	{
		return instance().getSettingTimestamp("lastDatachangeTimestamp", 0l);
	}
	
	public static SettingValueTimestamp lastValidateAccountTimestamp()
	{
		return instance().getSettingTimestamp("lastValidateAccountTimestamp", 0l);
	}
	
	public static SettingValueTimestamp lastSyncAttemptTimestamp()
	{
		return instance().getSettingTimestamp("lastSyncAttemptTimestamp", 0l);
	}
	
	public static SettingValueTimestamp lastAppParamsSyncTimestamp()
	{
		return instance().getSettingTimestamp("lastAppParamsSyncTimestamp", 0l);
	}

	public static final String SESSION_ID = "sessionID";
	public static SettingValueString sessionId()
	{
		// Created lazily: the first read with nothing stored generates a random UUID and writes it
		// through set(), so later reads return the same id until the key is removed.
		SettingValueString result = instance().getSettingString(SESSION_ID, "");
		if (!result.hasValue())
		{
			String sessionID = UUID.randomUUID().toString();
			result.set(sessionID);
		}
		return result;
	}
	
	public static SettingValueString appParams()
	{
		// Defaults to the bundled raw resource text, and the value object is marked non-cachable
		// before it is returned.
		SettingValueString result = instance().getSettingString("appParams", defaultAppParams());
		result.cachable(false);
		return result;
	}
	
	public static String defaultAppParams()
	{
		return Rx.raw(R.raw.app_params);
	}
	
	public static SettingValueString apiUrl()
	{
		SettingValueString result = instance().getSettingString("apiUrl", defaultApiUrl());
		return result;
	}
	
	public static String defaultApiUrl()
	{
		// The debug-build check wins; only release builds choose between the full-version and free
		// endpoints.
		return GenericUtils.isDebugBuild() ? "https://api5dev.sync-service.example/sync/5.0/" : 
										GroceryProvider.isFullVersion() ? "https://api5.sync-service.example/sync/5.0/" : "https://api5free.sync-service.example/sync/5.0/";
	}
	
    /**
     * Stores a Long as its decimal string, where AUTO (-2) and OFF (-1) are sentinels and other
     * values are the interval itself.
     */
    static public class PollingSettingValue extends AbsSettingValue<Long>
    {
    	static final public Long AUTO = -2l;
    	static final public Long OFF = -1l;
    	final static public Long DEFAULT = AUTO;
    	    	
    	@Override
    	protected Long getSetting() 
    	{
    		// A missing key yields the text of AUTO, and AUTO is also the fallback passed to
    		// parseLong, so either way the read gives AUTO.
    		String value = AbsSettingsWrapper.getSettingString(name(), AUTO.toString());
    		return FormatHelper.parseLong(value, AUTO.longValue());
    	}

    	@Override
    	protected void saveSetting(Long value) 
    	{
    		AbsSettingsWrapper.saveSetting(name(), String.valueOf(value));
    	}

    	public void setDefault()
    	{
    		// Writes AUTO straight to storage via saveSetting().
    		saveSetting(DEFAULT);
    	}
    	
		public boolean isAuto()
		{
			return get() == AUTO;
		}
		
		public boolean isOff()
		{
			return get() == OFF;
		}
    }
	
	static public PollingSettingValue pollIntervalSec()
	{
		// Built through the generic getSetting with the class, so the returned value object is a
		// PollingSettingValue; both polling settings default to AUTO.
		return instance().getSetting(PollingSettingValue.class, "pollInterval", PollingSettingValue.DEFAULT);
	}
	
	static public PollingSettingValue pollIntervalIdleSec()
	{
		return instance().getSetting(PollingSettingValue.class, "pollIntervalIdle", PollingSettingValue.DEFAULT);
	}
	
	static public List<Float> taxOptions()
	{
		List<Float> result = new ArrayList<>();
		// Blank lines are skipped, so "5\n\n7.5" gives two entries, parsed from "5" and "7.5".
		String[] taxOptions = SettingsWrapper.getTaxRates().split("\n");
		for (String option : taxOptions)
		{
			if (!TextUtils.isEmpty(option))
				result.add(FormatHelper.parseFloat(option));
		}
				
		// Callers always get at least one option: a stored list that is empty or only blank lines
		// becomes a single 0.
		if (result.size() == 0)
			result.add(0.0f);
		
		return result;
	}
	
	public static final String CONFIRMED_VERSION_CODE = "approvedVersionCode";
    
	public static SettingValueInt confirmedVersionCode()
	{
		// 100 is returned until a confirmed code has been stored.
		return instance().getSettingInt(CONFIRMED_VERSION_CODE, 100);
	}
	
	public static SettingValueString licenseKey()
	{
		// The default is null, not the empty string that the other string settings use.
		SettingValueString result = instance().getSettingString("licenseKey", null);
		return result;
	}
	
	static public SettingValueTimestamp lastLicenseValidationTimestamp()
	{
		return instance().getSettingTimestamp(SETTING_LAST_CHECK_UNIX_TIME, 0L);
	}
}
