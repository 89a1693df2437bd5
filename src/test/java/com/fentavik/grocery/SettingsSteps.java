/*
 * Drawer helpers: openSettings taps Settings and returns the activity that follows, and
 * openFromSettings builds on it to tap one row and return the screen that row started, with its
 * type chosen by the caller.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;

import android.app.Activity;

import com.fentavik.grocery.activities.more.SettingsActivity;

/** Settings, opened from the drawer, and the screens its rows open. */
class SettingsSteps {
    static SettingsActivity openSettings(Activity list) {
        tapDrawer(list, "Settings");
        return followNextStarted();
    }

    /** Settings, then its row with this title: the screen that row opens. */
    static <T extends Activity> T openFromSettings(Activity list, String row) {
        tapRow(openSettings(list), row);
        return followNextStarted();
    }
}
