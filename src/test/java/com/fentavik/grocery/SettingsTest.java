/*
 * Checks the settings screen and the screens it reaches. rowIntent taps a row and takes the
 * started intent off Robolectric's queue, so a row's target can be checked without running it, and
 * launch turns such an intent into a live screen when the test needs one. tapPreference finds a
 * preference's position by identity in the preference list and clicks it. readSettings joins
 * everything the options screen governs into one string, so a before-and-after comparison catches
 * any change.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.SettingsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentavik.grocery.activities.AbsListingActivity;
import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.BarcodesActivity;
import com.fentavik.grocery.activities.MyPicksActivity;
import com.fentavik.grocery.activities.UnitsActivity;
import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.activities.more.SettingsListSyncActivity;
import com.fentavik.grocery.activities.more.SettingsOptionsActivity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.taltalio.lib.SettingsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings' rows, the options and list-sync screens, the design switch, the drawer's sections, Help's rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    /** Taps a row and returns the intent the app asked Android to start (taken off the queue). */
    static Intent rowIntent(Activity a, String title) {
        tapRow(a, title);
        // The wait's result is ignored; if nothing started, getNextStartedActivity returns null
        // and target() then throws a NullPointerException.
        waitUntil(() -> peekNextStarted() != null);
        // Taking the intent removes it from the queue, so consecutive rowIntent calls each see
        // their own intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String target(Intent intent) {
        // getComponent is null for an implicit intent, so this is used only on explicit ones;
        // Help's rows are checked by action and data instead.
        return intent.getComponent().getClassName();
    }

    /** Taps the preference with this key in the preference screen's list. */
    static void tapPreference(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the Preference objects themselves, so the one findPreference
            // returned is matched by reference.
            if (adapter.getItem(i) == preference) {
                // A fresh row view is built for the click, and the position and id come from the
                // same adapter, as a real tap would supply them.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle(200);
                return;
            }
        }
        // Also reached when findPreference finds nothing, since the null it returns matches no
        // adapter item.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        SettingsActivity settings = openSettings(startWithLocalAccount());
        // Each row's intent is only checked, not started, so the settings screen stays in front
        // for the next tap.
        assertEquals(SettingsOptionsActivity.class.getName(), target(rowIntent(settings, "Options")));
        assertEquals(AccountsActivity.class.getName(), target(rowIntent(settings, "Accounts")));
        assertEquals(SettingsListSyncActivity.class.getName(), target(rowIntent(settings, "List sync")));
        assertEquals(AislesActivity.class.getName(), target(rowIntent(settings, "Aisles")));
        assertEquals(UnitsActivity.class.getName(), target(rowIntent(settings, "Units")));
        assertEquals(MyPicksActivity.class.getName(), target(rowIntent(settings, "Pick list")));
        assertEquals(BarcodesActivity.class.getName(), target(rowIntent(settings, "Barcodes (full version)")));

        // the two preference screens show their settings
        SettingsListSyncActivity sync = launch(rowIntent(settings, "List sync"));
        assertNotNull(sync.findPreference("pollInterval"));
        // The summary is filled in when the screen is created, so a non-null value shows the
        // screen read its stored state.
        assertNotNull(sync.findPreference("backupAutobackupTimestamp").getSummary());
    }

    @Test
    public void anOptionChangedOnTheOptionsScreenIsWhatTheShoppingListThenDoes() {
        SettingsActivity settings = openSettings(startWithLocalAccount());
        // Taken before the options screen opens, to show that opening it writes nothing the app
        // then reads.
        String before = readSettings();
        SettingsOptionsActivity options = launch(rowIntent(settings, "Options"));
        assertEquals("opening the screen keeps what the app reads", before, readSettings());

        tapPreference(options, "itemTapAction");
        choose("Long tap an item to cross it out");
        // Read through SettingsWrapper, the same place the shopping list reads it, so this proves
        // the choice was stored.
        assertTrue(SettingsWrapper.isItemTapActionLongTapCrossout());
        pressBack(options);
        assertTrue(options.isFinishing());

        tapDrawer(settings, "Groceries");
        Activity list = followNextStarted();
        addByLookup(list, "Milk");
        // Under the long-tap option a plain tap on the checkbox only shows a toast naming the
        // option and leaves the item unchecked in the database.
        tapInRow(list, "Milk", R.id.ImageButtonCheckbox);
        assertEquals("Long tap an item to cross it out", ShadowToast.getTextOfLatestToast());
        assertFalse(orm().select(ItemEntity.class).where("name = ?", "Milk").get().get(0).isChecked().getBool());
    }

    /** What the app reads of the settings the options screen shows (their defaults, until the user changes them). */
    static String readSettings() {
        // String.join writes a null setting as the text null, so a missing value still compares
        // equal to itself.
        return String.join("|", SettingsWrapper.getTaxRates(), String.valueOf(SettingsWrapper.getTextSize()),
                String.valueOf(SettingsWrapper.isShowAds()), String.valueOf(SettingsWrapper.getPantryMode()),
                String.valueOf(SettingsWrapper.isAisleGrouping()), String.valueOf(SettingsWrapper.isHide1each()),
                SettingsWrapper.getItemTapAction(), SettingsWrapper.getCustomLocaleCode(), SettingsWrapper.getSpeechCents(),
                String.valueOf(SettingsNew.isPromptExistingOnCheck().get()));
    }

    @Test
    public void changeDesignSwitchesTheTheme() {
        SettingsActivity settings = openSettings(startWithLocalAccount());
        tapRow(settings, "Change design");
        choose("Dark");
        assertEquals("themeD", SettingsWrapper.getCurrentDesignTheme());
        // The theme applies at once to the open settings screen and, below, to a screen opened
        // afterwards.
        assertEquals(R.style.DefaultThemeDark, settings.contentController().getThemeId());
        tapDrawer(settings, "Groceries");
        AbsListingActivity reopened = followNextStarted();
        assertEquals(R.style.DefaultThemeDark, reopened.contentController().getThemeId());
    }

    @Test
    public void navigateToSectionsChangeTheDrawer() {
        SettingsActivity settings = openSettings(startWithLocalAccount());
        // History is in the drawer at first; unticking it under Navigate to and confirming removes
        // it while Search stays.
        assertTrue(drawerTitles(settings).contains("History"));
        tapRow(settings, "Navigate to");
        choose("History");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The drawer is rebuilt after the dialog closes, so its titles are polled.
        assertTrue(waitUntil(() -> !drawerTitles(settings).contains("History")));
        assertTrue(drawerTitles(settings).contains("Search"));
    }

    @Test
    public void helpRowsStartTheirIntents() {
        tapDrawer(startWithLocalAccount(), "Help");
        HelpActivity help = followNextStarted();

        // Help's rows start implicit view intents, so they are checked by action and data rather
        // than by target.
        Intent faq = rowIntent(help, "FAQ");
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://www.listmaker.example/faq/", faq.getDataString());
        assertEquals("http://www.listmaker.example/shopping-list-app-users-guide/", rowIntent(help, "User's guide").getDataString());
        assertEquals("http://www.listmaker.example/privacy/", rowIntent(help, "License").getDataString());
        // The rate link is read from the app's own string resource, so the test follows whatever
        // that resource holds.
        assertEquals(help.getString(R.string.this_app_rate_link), rowIntent(help, "Rate the app").getDataString());

        Intent contact = rowIntent(help, "Contact us");
        // Contact us wraps a send intent in a chooser; the inner intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
        Intent email = contact.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Usage Scenario"));
    }
}
