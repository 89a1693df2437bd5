package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CloudSteps.*;
import static com.fentavik.grocery.ShoppingSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;

import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.ui.MightyAssyncTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import servers.StandIns;

/** Barcodes scanned into a list, looked up and suggested through the barcode server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeServerTest {
    @Test
    public void anUnknownBarcodeIsLookedUpEditedAndSuggestedAndALaterLookupFindsIt() {
        String code = String.valueOf(4000000000000L + System.nanoTime() % 1000000000000L);
        Activity list = startWithLocalAccount();

        scan(list, code);
        BarcodeEditActivity edit = followNextStartedLong(); // the lookup found nothing: a new barcode to describe
        assertEquals(code, text(edit, R.id.TitleText1));
        assertEquals("(Not Found)", text(edit, R.id.EditProductName));
        ((android.view.View) edit.findViewById(R.id.EditProductName).getParent()).performClick();
        idle(200);
        enterText(waitForDialog(null), "Oat drink");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // Back
        idle(200);
        SettingsSteps.answer(AlertDialog.BUTTON_POSITIVE); // publish the barcodes I describe? yes

        assertTrue(waitLong(() -> StandIns.barcodes().product(code) != null));
        Map<String, Object> suggested = StandIns.barcodes().product(code);
        assertEquals("Oat drink", suggested.get("product_name"));
        assertTrue("the app's sending task ends", waitLong(MightyAssyncTaskQueue::isQueueEmpty));

        OtherDevice.run("scanFindsTheSuggestedBarcode", "barcode=" + code, "barcode.name=Oat drink");
    }

    /** Taps Scan barcode in the list's overflow menu, and plays the scanner app, which reads this code. */
    static void scan(Activity list, String code) {
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);

        overflowCommand(list, R.string.title_scan_barcode);
        AlertDialog reminder = waitForDialog(null); // "needs a scanner app": no, I have one
        reminder.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(200);
        ShadowActivity.IntentForResult started = nextStartedForResult(list, "com.google.zxing.client.android.SCAN");
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
    }
}
