/*
 * Drives voice and barcode input from the user's taps through to the database rows. Spoken phrases
 * become items with quantity, unit and price, and without a recognizer the overflow drawer omits
 * voice input. A scan of an unknown code opens BarcodeEditActivity, and returnResult hands that
 * screen's result back to the activity that started it. A later scan of the same code uses the
 * stored BarcodeEntity, and no screen opens. installRecognizer and installScanner run before the
 * app starts in the tests that use them.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Voice input (Recognizer, VoiceRecognitionService) and barcode scans (ZXing's IntentIntegrator, BarcodeService) on
 * the shopping list and in the item editor. The recognizer and the scanner app are the device's: their answers are
 * the activity results they would send. Unknown codes are looked up on the barcode server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceBarcodeTest extends AppHarness {
    @Test
    public void aSpokenPhraseAddsTheParsedItemsOneForEachPart() {
        installRecognizer();
        Activity list = startWithLocalAccount();
        tapOverflow(list, "Voice input");
        ShadowActivity.IntentForResult asked = speak(list, "2 kg apples 3 dollars");
        // The app asks the recognizer for a single result, so only one transcription comes back to
        // be parsed.
        assertEquals(1, asked.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        assertTrue(waitUntil(() -> row(list, "Apples") != null));
        ItemEntity apples = item("Apples");
        // In "2 kg apples 3 dollars" the 2 is the quantity, kg the unit, apples the name (stored
        // as Apples) and 3 dollars the unit price; the item goes on the current list.
        assertEquals(orm().currentListId().longValue(), apples.getFieldLong("list_id"));
        assertEquals(2f, apples.getFieldFloat("quantity"), 0f);
        assertEquals("kg", apples.getField("units"));
        assertEquals(3f, apples.getFieldFloat("unit_price"), 0f);

        // "next" starts another item.
        tapOverflow(list, "Voice input");
        speak(list, "milk next a loaf of bread next 6 eggs 50 cents");
        assertTrue(waitUntil(() -> row(list, "Eggs") != null));
        // Each "next" starts a new part, so one utterance makes three items; names are stored
        // title-cased, as "Loaf Of Bread" shows.
        assertEquals(1, countItems("Milk"));
        assertEquals(1f, item("Loaf Of Bread").getFieldFloat("quantity"), 0f); // "a" counts one
        assertEquals(6f, item("Eggs").getFieldFloat("quantity"), 0f);
        assertEquals(0.5f, item("Eggs").getFieldFloat("unit_price"), 0.001f); // cents are hundredths
    }

    @Test
    public void withoutARecognizerTheListOffersNoVoiceInput() {
        Activity list = startWithLocalAccount();
        click(list, R.id.ButtonOverflow);
        // The wait lets the drawer fill its titles before the check, so an empty drawer cannot
        // pass the test by also lacking "Voice input".
        assertTrue(waitUntil(() -> !titles(list.findViewById(R.id.RightDrawer)).isEmpty()));
        assertFalse(titles(list.findViewById(R.id.RightDrawer)).contains("Voice input"));
    }

    @Test
    public void anUnknownCodeScannedInTheEditorIsLookedUpAndAKnownOneIsSetAtOnce() {
        installScanner();
        String code = newCode();
        Activity list = startWithLocalAccount();
        // Two items are added so that the second editor can show a known code being set without a
        // lookup.
        addByLookup(list, "Oat drink");
        addByLookup(list, "Soy drink");
        click(list, R.id.ButtonCloseItemLookup);

        Activity edit = openEditor(list, "Oat drink");
        firstScan(edit, code);

        // The server does not know the code: its screen opens to describe it, offering the item's name.
        BarcodeEditActivity describe = followNextStarted();
        assertEquals(code, text(describe, R.id.TitleText1));
        assertEquals("(Not Found)", text(describe, R.id.EditProductName));
        assertEquals(describe.getString(R.string.title_barcode_can_be_populated_from_item), message(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Oat drink", text(describe, R.id.EditProductName));
        pressBack(describe);
        answer(AlertDialog.BUTTON_NEGATIVE); // share it with others? no
        returnResult(describe, edit);

        // The code lands on the item, and a BarcodeEntity row keeps the name given on the describe
        // screen.
        assertTrue(waitUntil(() -> code.equals(item("Oat drink").getField("barcode"))));
        assertEquals("Oat drink", orm().select(BarcodeEntity.class).where("barcode = ?", code).get().get(0).getField("product_name"));
        assertTrue(waitUntil(() -> shows(edit, R.id.BarcodeProductWrapper)));
        edit.finish();
        idle(300);

        // In another item's editor the same code is known: it is set without a lookup.
        Activity other = openEditor(list, "Soy drink");
        tapOverflow(other, "Scan barcode");
        scanned(other, code);
        assertTrue(waitUntil(() -> code.equals(item("Soy drink").getField("barcode"))));
        assertNull("no barcode screen opens", peekNextStarted());
    }

    @Test
    public void aCodeScannedOnTheListFindsItsItemOrLooksItUp() {
        installScanner();
        String code = newCode();
        Activity list = startWithLocalAccount();

        // Unknown: looked up on the server, which does not know it; described, it becomes an item.
        firstScan(list, code);
        BarcodeEditActivity describe = followNextStarted();
        assertEquals("(Not Found)", text(describe, R.id.EditProductName));
        tapField(describe, R.id.EditProductName);
        typeAndOk("Rye bread");
        pressBack(describe);
        answer(AlertDialog.BUTTON_NEGATIVE); // share it with others? no
        returnResult(describe, list);
        assertTrue(waitUntil(() -> row(list, "Rye bread") != null));
        ItemEntity bread = item("Rye bread");
        assertEquals(code, bread.getField("barcode"));

        // Known and on the list: the scan finds that item (highlighted) and adds nothing.
        addByLookup(list, "Milk");
        // Bread is not highlighted before the second scan, so a true isNew afterwards comes from
        // that scan.
        assertFalse(orm().highlightEntities().isNew(bread));
        tapOverflow(list, "Scan barcode");
        scanned(list, code);
        assertTrue(waitUntil(() -> orm().highlightEntities().isNew(bread)));
        // There is still one Rye bread: a known code whose item is on the list highlights that
        // item instead of adding another.
        assertEquals(1, countItems("Rye bread"));
        assertNull(peekNextStarted());
    }

    /** The barcode screen has finished: its result goes back to the activity that started it (request 1004). */
    static void returnResult(Activity finished, Activity caller) {
        // The barcode screen must have finished itself before its result is read.
        assertTrue(finished.isFinishing());
        // Robolectric removes the caller's recorded start-for-result from its queue here; that
        // start must carry request 1004.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(1004, started.requestCode);
        // receiveResult matches the started intent to its request and calls the caller's
        // onActivityResult with the finished screen's code and intent; the idle lets the app
        // handle it.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(500);
    }
}
