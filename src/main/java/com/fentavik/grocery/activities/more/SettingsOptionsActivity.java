/*
 * Shows the main options screen and attaches listeners that check, veto or follow up changes to
 * individual preferences. Some listeners return false to keep a value from being stored: a
 * downgrade from individual appearance needs confirmation, hiding ads depends on the version, and
 * the top-list count must parse as a number. Others store the value and then trigger side effects
 * such as a restart prompt, an upgrade screen or a refresh of summaries. refreshPreferences runs
 * from onCreate and runs again after the currency or top-list values change, so it sets each
 * listener and summary again. onResume logs every stored preference and the class of each value,
 * and onPause notifies the settings layer.
 */
package com.fentavik.grocery.activities.more;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.AbsPreferenceActivity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UpgradeUI;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsOptionsActivity extends AbsPreferenceActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_screen);
        refreshPreferences();
    }

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = getActivityPreferences();
		Map<String, ?> prefs = sharedPreferences.getAll();
		// Gathers the distinct simple class names of the stored values, with "null" for null
		// values, so the log shows which value types are present.
		Set<String> classNames = new HashSet<String>();
		for (Map.Entry<String, ?> entry: prefs.entrySet()) {
			Object value = entry.getValue();
			if (value == null) {
				classNames.add("null");
			} else {
				classNames.add(value.getClass().getSimpleName());
			}
		}
		MightyLog.g("Preference value classes: %s", classNames);
		MightyLog.g("All preferences: %s", prefs.toString());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SettingsNew.instance().onOptionsScreenPaused();
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
		super.onSharedPreferenceChanged(sharedPreferences, key);
    }

	protected void refreshPreferences()
	{
		Preference sortOptions = findPreference("sortOptions");
		if (sortOptions != null) {
			sortOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					SortingOptionsDialog dlg = new SortingOptionsDialog(activity(), "general");
					dlg.show();
					return true;
				}
			});
		}

		Preference indiAppearance = findPreference("isIndividualVisualOptions");
		if (indiAppearance != null) {
			indiAppearance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					boolean value = (Boolean) o;
					// Turning the option off returns false, so the checkbox keeps its old state.
					// The option is only cleared in code after the user confirms in the dialog.
					if (!value) {
						confirmSwitchingFromIndiAppearance();
						return false;
					}
					return true;
				}

				public void confirmSwitchingFromIndiAppearance() {
					UIDialogs.showYesNoQuestion(
							activity(), Rx.string(R.string.msg_app_needs_to_restart), Rx.string(R.string.app_name),
							new Runnable() {
								@Override
								public void run() {
									// Sets the flag directly because the change listener rejected
									// it, then clears the activity stack and closes this screen.
									SettingsNew.isIndividualAppearance().set(false);
									ThisApp.activityStack().clear();
									finish();
								}
							}, null);
				}
			});
		}

		Preference showAds = findPreference("showAds2");
		if (showAds != null) {
			showAds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					CheckBoxPreference ch = (CheckBoxPreference) preference;
					boolean canDisableAds = VersionService.instance().canDisableAds();
					// The change listener runs before the new value is stored, so isChecked() is
					// still the old state. Checked means the user is trying to hide ads, and that
					// is blocked when the version cannot disable them.
					if (ch.isChecked() && !canDisableAds) {
						notifyHideAdsInFreeVersion();
						return false;
					}
					return true;
				}
			});
		}

		SettingsWrapper.setShowAds(SettingsWrapper.isShowAds()); // re-apply the current ads setting

		final CheckBoxPreference disableLock = (CheckBoxPreference) findPreference("disableScreenLock");
		if (disableLock != null) {
			disableLock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// This is a click listener, which runs after the checkbox has already toggled.
					// When the feature is locked, the upgrade message is shown and
					// setChecked(false) reverts the toggle.
					if (Features.disableScreenLockAndRotation().enabled()) {
						return true;
					}

					Features.disableScreenLockAndRotation().showUserUpgradeMessage(activity());
					disableLock.setChecked(false);
					return false;
				}
			});
		}

		final CheckBoxPreference disableRotation = (CheckBoxPreference) findPreference("disableScreenRotation");
		if (disableRotation != null) {
			disableRotation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Same gate as the screen-lock option, because both depend on the same
					// feature.
					if (Features.disableScreenLockAndRotation().enabled()) {
						return true;
					}

					Features.disableScreenLockAndRotation().showUserUpgradeMessage(activity());
					disableRotation.setChecked(false);
					return false;
				}
			});
		}

		Preference usageScenario = findPreference("sendUsageScenario");
		if (usageScenario != null) {
			usageScenario.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MightyUncaughtExceptionHandler.onSendUsageScenario(SettingsOptionsActivity.this);
					return true;
				}
			});
		}

		Preference resetSpeechSettings = findPreference("resetSpeechRecognitionPreferences");
		if (resetSpeechSettings != null) {
			resetSpeechSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Always rejects the change, so this preference never stores a value and acts
					// only as a button handled by the click listener below.
					return false;
				}
			});
		}
		resetSpeechSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				UIDialogs.showYesNoQuestion(SettingsOptionsActivity.this, R.string.msg_speech_reset_confirm, R.string.pref_speech_recognition_title,
					new Runnable() {
						@Override
						public void run() {
							SettingsWrapper.resetSpeechSettings();
							SettingsOptionsActivity.this.finish();
							UIHelper.toast(R.string.msg_speech_reset_success);
						}
					}, null);
				return true;
			}
		});

		Preference changeLanguage = findPreference("language");
		if (changeLanguage != null) {
			changeLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The language is marked as changed before the dialog appears. Returning true
					// stores the new language even if the user declines the restart.
					SettingsWrapper.setIsLanguageChanged(true);
					UIDialogs.showYesNoQuestion(
							activity(), Rx.string(R.string.msg_app_needs_to_restart), Rx.string(R.string.app_name),
							new Runnable() {
								@Override
								public void run() {
									ThisApp.instance().exit(activity());
								}
							}, null);
					return true;
				}
			});
		}

		Preference currencyFormatting = findPreference("currencySymbol");
		if (currencyFormatting != null) {
			String summary = Rx.string(R.string.pref_currency_formatting_summary);
			String pattern = SettingsWrapper.getCurrencyFormat();
			// When a currency pattern is set, the summary shows a sample amount, 1234.56,
			// formatted with it. Otherwise it shows the generic description.
			if (!TextUtils.isEmpty(pattern)) {
				summary = FormatHelper.formatMoney(1234.56f);
			}
			currencyFormatting.setSummary(summary);
			currencyFormatting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					// The new value is stored only after this listener returns true, so the
					// refresh is posted to run later and then reads the updated pattern.
					ThisApp.handler().post(new Runnable() {
						@Override
						public void run() {
							refreshPreferences();
						}
					});
					return true;
				}
			});
		}

		EditTextPreference topListCount = (EditTextPreference) findPreference("topListCountStr");
		if (topListCount != null) {
			// The stored integer count is shown in the text field and in the summary, so the
			// screen reflects it even if the string preference differs.
			Integer count = SettingsNew.topListCount().get();
			String countStr = String.valueOf(count);
			topListCount.setText(countStr);
			topListCount.setSummary(countStr);
			topListCount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					try {
						// Input that does not parse, such as "abc", throws and returns false, so
						// nothing is stored. For "15", the count becomes 15 and the summary
						// updates through refreshPreferences.
						int newCount = Integer.parseInt(String.valueOf(newValue));
						SettingsNew.topListCount().set(newCount);
						refreshPreferences();
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});
		}
	}

	protected MightyORM orm()
	{
		// Returns the application-wide ORM held by the app class.
		return TaltaLioApp.orm();
	}

	public void notifyHideAdsInFreeVersion()
	{
		// Opens the upgrade screen after an attempt to hide ads was blocked in the free version.
		UpgradeUI.startActivityForUpgrade(activity());
	}
}
