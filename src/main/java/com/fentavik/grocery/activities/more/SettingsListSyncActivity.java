/*
 * Shows the list-sync settings screen, with a summary of four recorded backup timestamps and an
 * action that re-registers the app with the GCM push service. onCreate loads the preference XML,
 * registers the activity as a shared-preference listener and then wires the preferences. onDestroy
 * removes that listener again, so the two calls must stay paired. The listener callback itself
 * does nothing. The GCM reset first unregisters and, only once that promise completes, registers
 * again, and it reports the outcome in a dialog.
 */
package com.fentavik.grocery.activities.more;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.AbsPreferenceActivity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.sync.MightyGcmService;

import java.util.ArrayList;
import java.util.List;

public class SettingsListSyncActivity extends AbsPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Shared preferences this activity listens to, kept so onDestroy can unregister the same
	 * instance.
	 */
	SharedPreferences _prefs;

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_list_sync);

        _prefs = SettingsWrapper.getSharedPreferences();
        // Registered here and removed in onDestroy, so the store does not keep calling a destroyed
        // activity.
        _prefs.registerOnSharedPreferenceChangeListener(this);

        initializePreferences();
    }

	protected void initializePreferences()
	{
		// The summary lists one line per timestamp; a timestamp that was never set shows "-"
		// through formatBackupDate.
		Preference lastBackupStatus = findPreference("backupAutobackupTimestamp");
		if (lastBackupStatus != null) {
			List<String> tokens = new ArrayList<String>();
			tokens.add("Last change: " + formatBackupDate(SettingsNew.lastDataChangeTimestamp().get()));
			tokens.add("Notified Android Backup: " + formatBackupDate(SettingsNew.lastBackupAgentNotificationTimestamp().get()));
			tokens.add("Android Backup: " + formatBackupDate(SettingsNew.lastBackupAgentBackupTimestamp().get()));
			tokens.add("Emergency backup: " + formatBackupDate(SettingsNew.lastEmergencyBackupTimestamp().get()));
			String status = TextUtils.join("\n", tokens);

			lastBackupStatus.setSummary(status);
			MightyLog.i("SettingsListSyncActivity: Backup status: \n" + status);
		}

		Preference resetGCM = findPreference("resetGCM");
		if (resetGCM != null) {
			resetGCM.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					onResetGCMClick();
					return true;
				}
			});
		}
	}

	/**
	 * The steps are chained, so register starts only after unregister has finished, and the result
	 * dialog appears only after register has finished.
	 */
	protected void onResetGCMClick() {
		final Promise<Boolean> success = new Promise<Boolean>();
		// The success promise is handed to the app's background helper and is finished only in the
		// inner callback, once registration is done.
		TaltaLioApp.app().inBackground(activity(), success);
		Promise<Boolean> promise = MightyGcmService.instance().unregister();
		promise.then(new Runnable() {
			@Override
			public void run() {
				MightyLog.g("Unregistered");
				Promise<String> promise = MightyGcmService.instance().register();
				promise.then(new Runnable() {
					@Override
					public void run() {
						success.finish();
						// The text depends on the registration state after the attempt, not on the
						// value the register promise resolves with.
						String s = MightyGcmService.instance().isRegistered() ? "Success" : "Unfortunately, instant syncing through GCM is unavailable.";
						UIDialogs.showMessage(activity(), s, "GCM reset", null);
					}
				});
			}
		});
	}

	/**
	 * Returns "-" for zero or negative times. Otherwise DateUtils gives a relative time at minute
	 * resolution, such as "5 minutes ago", for times within a day, and a date for times older than
	 * a day.
	 */
	protected String formatBackupDate(long when)
	{
		String s = "-";
		if (when <= 0) return s;
		CharSequence formatted = DateUtils.getRelativeDateTimeString(ThisApp.context(), when, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0);
		s = (String) formatted;
		return s;
	}

	@Override
	protected void onDestroy() {
		_prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
    }
}
