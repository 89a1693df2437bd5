/*
 * Tests that a refused licence key is still stored, marks the licence as bad and leaves ads on,
 * while the activation error message is shown.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;

import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.taltalio.lib.SettingsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandIns;

/** Settings > Upgrade > activate a licence key, against the licence server's stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppHarness {
    @Test
    public void aLicenceKeyIsRefusedAndAdsStayOn() {
        SettingsActivity settings = SettingsSteps.openSettings(startWithLocalAccount());
        // Checked relative to this value, so refusals counted earlier in the same process don't
        // affect the assertion.
        int refusedBefore = StandIns.licences().refusedCount();

        tapRow(settings, "Upgrade");
        choose("Activate license");
        typeAndOk("ABCD-1234-EFGH");

        assertMessageShows(settings.getString(R.string.msg_error_activating_license));
        assertEquals(refusedBefore + 1, StandIns.licences().refusedCount());
        // The key is kept even though the server refused it.
        assertEquals("ABCD-1234-EFGH", SettingsNew.licenseKey().get());
        assertTrue(SettingsWrapper.isBadLicense());
        assertTrue(SettingsWrapper.isShowAds());
    }
}
