/*
 * Runs internalRun at most once per interval, using a persisted timestamp setting to remember the
 * last run.
 */
package com.fentavik.lib.app;

import com.fentavik.lib.AbsSettings;

public abstract class RepeatingRunnable implements Runnable {
	
	private AbsSettings.SettingValueTimestamp mTimestampSetting;
	private long mInterval;
	
	public RepeatingRunnable(AbsSettings.SettingValueTimestamp timestampSetting, long interval) {
		mTimestampSetting = timestampSetting;
		mInterval = interval;
	}
	
	protected boolean mIsRunAtInstall;
	
	@Override
	final public void run() {
		boolean hasSetting = mTimestampSetting.hasValue();
		boolean shouldRun = isShouldRun();
		// The stamp is written on each run, and also on the very first call even when nothing
		// runs, so the interval is counted from first sight.
		if( shouldRun || !hasSetting )
			mTimestampSetting.setCurrentTime();
		if( shouldRun )
			internalRun();
	}
	
	protected boolean isShouldRun() {
		
		boolean hasSetting = mTimestampSetting.hasValue();
		boolean isFirstRun = !hasSetting;
		boolean isTimeForRun = hasSetting && mTimestampSetting.isTimePassed(getInterval()); 
		// With no stored stamp it runs only if run-at-install is set; otherwise it runs once the
		// setting reports the interval has passed.
		return isTimeForRun || ( isFirstRun && isRunAtInstall() );
		
	}
	
	public long getInterval() {
		return mInterval;
	}
	
	protected boolean isRunAtInstall() {
		return mIsRunAtInstall;
	}
	
	protected abstract void internalRun();
	
	
}
