package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CloudSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.taltalio.lib.SettingsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandIns;

/** Settings > Upgrade > activate a licence key, against the licence server's stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    @Test
    public void aLicenceKeyIsRefusedAndAdsStayOn() {
        Activity list = startWithLocalAccount();
        int refusedBefore = StandIns.licences().refusedCount();
        TaltaLioApp.transitionFrom(list).toSettings();
        SettingsActivity settings = followNextStartedLong();

        tapRow(settings, settings.getString(R.string.title_upgrade));
        chooseItem(waitForDialog(null), settings.getString(R.string.title_activate_license));
        AlertDialog editor = waitForDialog(null);
        enterText(editor, "ABCD-1234-EFGH");

        assertMessageShows(settings.getString(R.string.msg_error_activating_license));
        assertEquals(refusedBefore + 1, StandIns.licences().refusedCount());
        assertEquals("ABCD-1234-EFGH", SettingsNew.licenseKey().get());
        assertTrue(SettingsWrapper.isBadLicense());
        assertTrue(SettingsWrapper.isShowAds());
    }

    static void tapRow(Activity activity, String title) {
        ListView rows = activity.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = findText(rows.getChildAt(i), title);
            if (text != null) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static TextView findText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }
}
