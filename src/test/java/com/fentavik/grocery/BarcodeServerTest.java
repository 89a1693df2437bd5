/*
 * Follows one barcode from end to end. A scan of a code the server does not know opens
 * BarcodeEditActivity, where a product name is typed. Leaving the screen and agreeing to publish
 * sends the name to the barcode server. OtherDevice then runs a second scenario, passed the code
 * and the name.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.DeviceSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;

import com.fentavik.grocery.activities.BarcodeEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import servers.StandIns;

/** Barcodes scanned into a list, looked up and suggested through the barcode server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeServerTest extends AppHarness {
    @Test
    public void anUnknownBarcodeIsLookedUpEditedAndSuggestedAndALaterLookupFindsIt() {
        String code = newCode();
        installScanner();
        Activity list = startWithLocalAccount();

        firstScan(list, code);
        BarcodeEditActivity edit = followNextStarted(); // the lookup found nothing: a new barcode to describe
        assertEquals(code, text(edit, R.id.TitleText1));
        // A barcode that is not found shows this text as its product name until one is typed.
        assertEquals("(Not Found)", text(edit, R.id.EditProductName));
        tapField(edit, R.id.EditProductName);
        typeAndOk("Oat drink");
        // Leaving the editor is what brings up the publish question answered next.
        pressBack(edit);
        answer(AlertDialog.BUTTON_POSITIVE); // publish the barcodes I describe? yes

        // The upload runs on the app's background queues; product returns null until the server
        // holds the code.
        assertTrue(waitUntil(() -> StandIns.barcodes().product(code) != null));
        Map<String, Object> suggested = StandIns.barcodes().product(code);
        assertEquals("Oat drink", suggested.get("product_name"));

        // The code and the expected name are passed as key=value arguments.
        OtherDevice.run("scanFindsTheSuggestedBarcode", "barcode=" + code, "barcode.name=Oat drink");
    }
}
