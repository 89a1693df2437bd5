package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.DeviceSteps.*;
import static com.fentavik.grocery.ShoppingSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.speech.RecognizerIntent;

import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.entities.ItemEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Voice input (Recognizer, VoiceRecognitionService) and barcode scans (ZXing's IntentIntegrator, BarcodeService) on
 * the shopping list and in the item editor. The recognizer and the scanner app are the device's: their answers are
 * the activity results they would send. Unknown codes are looked up on the barcode server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceBarcodeTest {
    @Before
    public void setUp() {
        ListsSteps.freshProcess();
    }

    @After
    public void tearDown() {
        forgetRecognizerCheck(); // the next test's device has no recognizer unless it installs one
    }

    @Test
    public void aSpokenPhraseAddsTheParsedItem() {
        installRecognizer();
        Activity list = SettingsSteps.start();
        overflowCommand(list, R.string.title_voice_recognition);
        ShadowActivity.IntentForResult asked = speak(list, "2 kg apples 3 dollars");
        assertEquals(1, asked.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        assertTrue(waitUntil(() -> row(list, "Apples") != null));
        ItemEntity apples = item("Apples");
        assertEquals(orm().currentListId().longValue(), apples.getFieldLong("list_id"));
        assertEquals(2f, apples.getFieldFloat("quantity"), 0f);
        assertEquals("kg", apples.getField("units"));
        assertEquals(3f, apples.getFieldFloat("unit_price"), 0f);
    }

    @Test
    public void aPhraseWithTheNewLineWordAddsAnItemForEachPart() {
        installRecognizer();
        Activity list = SettingsSteps.start();
        overflowCommand(list, R.string.title_voice_recognition);
        speak(list, "milk next a loaf of bread next 6 eggs 50 cents");

        assertTrue(waitUntil(() -> row(list, "Eggs") != null));
        assertEquals(1, countItems("Milk"));
        assertEquals(1f, item("Loaf Of Bread").getFieldFloat("quantity"), 0f); // "a" counts one
        assertEquals(6f, item("Eggs").getFieldFloat("quantity"), 0f);
        assertEquals(0.5f, item("Eggs").getFieldFloat("unit_price"), 0.001f); // cents are hundredths
    }

    @Test
    public void withoutARecognizerTheListOffersNoVoiceInput() {
        forgetRecognizerCheck();
        Activity list = SettingsSteps.start();
        openOverflow(list);
        android.widget.ListView drawer = list.findViewById(R.id.RightDrawer);
        String voice = list.getString(R.string.title_voice_recognition);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            assertNotEquals(voice, String.valueOf(((com.fentavik.lib.MightyMenuItems.MenuItem) drawer.getAdapter().getItem(i)).title()));
    }

    @Test
    public void anUnknownCodeScannedInTheEditorIsLookedUpAndAKnownOneIsSetAtOnce() {
        installScanner();
        String code = newCode();
        Activity list = SettingsSteps.start();
        addByLookup(list, "Oat drink");
        addByLookup(list, "Soy drink");
        click(list, R.id.ButtonCloseItemLookup);

        Activity edit = openEditor(list, "Oat drink");
        overflowCommand(edit, R.string.title_scan_barcode);
        declineScannerInstall();
        scanned(edit, code);

        // The server does not know the code: its screen opens to describe it, offering the item's name.
        BarcodeEditActivity describe = followNextStarted();
        assertEquals(code, text(describe, R.id.TitleText1));
        assertEquals("(Not Found)", text(describe, R.id.EditProductName));
        assertEquals(describe.getString(R.string.title_barcode_can_be_populated_from_item), CloudSteps.message(CloudSteps.waitForDialog(null)));
        SettingsSteps.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Oat drink", text(describe, R.id.EditProductName));
        SettingsSteps.pressBack(describe);
        SettingsSteps.answer(AlertDialog.BUTTON_NEGATIVE); // share it with others? no
        returnResult(describe, edit);

        assertTrue(waitUntil(() -> code.equals(item("Oat drink").getField("barcode"))));
        assertEquals("Oat drink", orm().select(BarcodeEntity.class).where("barcode = ?", code).get().get(0).getField("product_name"));
        assertNotNull(visibleView(edit.getWindow().getDecorView(), R.id.BarcodeProductWrapper));
        edit.finish();
        idle(300);

        // In another item's editor the same code is known: it is set without a lookup.
        Activity other = openEditor(list, "Soy drink");
        overflowCommand(other, R.string.title_scan_barcode);
        scanned(other, code);
        assertTrue(waitUntil(() -> code.equals(item("Soy drink").getField("barcode"))));
        assertNull("no barcode screen opens", peekNextStarted());
    }

    @Test
    public void aCodeScannedOnTheListFindsItsItemOrLooksItUp() {
        installScanner();
        String code = newCode();
        Activity list = SettingsSteps.start();

        // Unknown: looked up on the server, which does not know it; described, it becomes an item.
        overflowCommand(list, R.string.title_scan_barcode);
        declineScannerInstall();
        scanned(list, code);
        BarcodeEditActivity describe = followNextStarted();
        assertEquals("(Not Found)", text(describe, R.id.EditProductName));
        ((android.view.View) describe.findViewById(R.id.EditProductName).getParent()).performClick();
        idle(200);
        SettingsSteps.typeAndOk("Rye bread");
        SettingsSteps.pressBack(describe);
        SettingsSteps.answer(AlertDialog.BUTTON_NEGATIVE); // share it with others? no
        returnResult(describe, list);
        assertTrue(waitUntil(() -> row(list, "Rye bread") != null));
        ItemEntity bread = item("Rye bread");
        assertEquals(code, bread.getField("barcode"));

        // Known and on the list: the scan finds that item (highlighted) and adds nothing.
        addByLookup(list, "Milk");
        assertFalse(orm().highlightEntities().isNew(bread));
        overflowCommand(list, R.string.title_scan_barcode);
        scanned(list, code);
        assertTrue(waitUntil(() -> orm().highlightEntities().isNew(bread)));
        assertEquals(1, countItems("Rye bread"));
        assertNull(peekNextStarted());
    }

    /** The barcode screen has finished: its result goes back to the activity that started it (request 1004). */
    static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(500);
    }
}
