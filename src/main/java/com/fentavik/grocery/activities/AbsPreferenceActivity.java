/*
 * Applies the current design theme and the custom locale when a preference screen is created, and
 * records analytics on start and stop. This activity subscribes to the shared settings store only
 * between onResume and onPause. Subclasses override onSharedPreferenceChanged to react to edits;
 * the base ignores them.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fentavik.grocery.settings.CustomLocaleSetting;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.AbsSettings;

/**
 * Base for the preference screens: applies the app theme and listens to the app's preference
 * store while the screen is in the foreground.
 */
public abstract class AbsPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceActivity inflates its list in super.onCreate, so the theme is set before it.
        setTheme(DesignThemeManager.getCurrentTheme());
        super.onCreate(savedInstanceState);
        // Unlike AbsActivity, the locale is configured here only after super.onCreate has run.
        CustomLocaleSetting.configureLocale();
    }

    public Activity activity() {
        return this;
    }

    /**
     * The same store the settings classes read and write.
     */
    protected SharedPreferences getActivityPreferences() {
        return AbsSettings.getSharedPreferences();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered in onResume and removed in onPause. Changes made while
        // another screen is in front are therefore not delivered here.
        getActivityPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getActivityPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.activityStop(this);
    }

    /**
     * The default ignores every change, whatever the key.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
