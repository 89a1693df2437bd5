/*
 * Works out license-check and trial timing from Unix-second timestamps stored in settings, using
 * absolute differences and whole-number division.
 */
package com.fentavik.grocery.ui;

import com.taltalio.lib.SettingsNew;

@Deprecated
public class CheckForUpdates {
	public static final int NO_UPGRADE_MESSAGE_HOURS = 12;
	static final int CHECK_FOR_UPDATES_HOURS = 24;
	static final int TRIAL_INTERVAL_DAYS = 10;
	static long _lastInitializeTime;
	protected static boolean _initialized = false;
	static public long hoursSinceLastCheck() {
		long cur_time = FormatHelper.getUnixTime();
		Long last_time = SettingsNew.lastLicenseValidationTimestamp().get();
		// A missing timestamp (zero or less) returns 9999, which is far past any check interval.
		if (last_time <= 0)
			return 9999; 
		// Division truncates: 7199 seconds gives 1 hour.
		return Math.abs(cur_time - last_time)/secondsInHour();
	}
	static public long daysSinceFirstCheck(){
		long cur_time = FormatHelper.getUnixTime();
		long firstCheckTime = SettingsWrapper.getFirstCheckForUpdatesTime();
		return Math.abs(cur_time - firstCheckTime)/secondsInDay();
	}
	/**
	 * Counts down from 10 days and never goes below 0. After 3 days it returns 7, and after 12
	 * days it returns 0.
	 */
	static public long daysLeftForTrial(){
		long daysNow = daysSinceFirstCheck();
		return Math.max(0,TRIAL_INTERVAL_DAYS-daysNow);
	}
	static public long secondsInHour() {
		return 60*60;
	}
	static public long secondsInDay() {
		return 60*60*24;
	}
}
