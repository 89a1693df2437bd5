/*
 * Works the aisles, units and barcodes screens through taps and dialogs, and checks the stored
 * entities after each step. The aisles shared by all lists are read through orm().anyListId().
 * Customizing gives one list its own copy, which can then be edited, copied into or reset on its
 * own. Units can be reset to a language's set, which replaces the earlier units. Steps that finish
 * in the background are polled with waitUntil.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ListsSteps.listId;
import static com.fentavik.grocery.SettingsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.fentavik.grocery.activities.AisleEditActivity;
import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.activities.BarcodesActivity;
import com.fentavik.grocery.activities.UnitsActivity;
import com.fentavik.grocery.activities.UnitsEditActivity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The aisles, units and barcodes screens and their editors, opened from Settings. */
@RunWith(RobolectricTestRunner.class)
public class AislesUnitsTest extends AppHarness {

    /** Starts the app and opens a Settings row's screen from the shopping list. */
    static <T extends Activity> T fromSettings(String row) {
        // Each call starts the app afresh, so every test that uses this begins from a new local
        // account.
        return openFromSettings(startWithLocalAccount(), row);
    }

    static AisleEntity aisle(long listId, String name) {
        EntityList<AisleEntity> found = orm().select(AisleEntity.class).where("list_id = ? AND name = ?", listId, name).get();
        // Returns null instead of throwing when no aisle matches, and with duplicates the first
        // one.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The aisles of a list in their stored order. */
    static List<String> storedAisles(long listId) {
        List<String> names = new ArrayList<>();
        // Read through the aisle service, so the order reflects its stored sequence and not the
        // screen.
        for (AisleEntity a : orm().aisleService().selectAislesOfList(listId).get())
            names.add(a.name().get());
        return names;
    }

    @Test
    public void anAisleIsAddedRenamedHiddenShownMovedAndDeleted() {
        AislesActivity aisles = fromSettings("Aisles");
        // The shared aisle set. The status message confirms that no list is customized yet.
        long any = orm().anyListId();
        assertEquals("These aisles are used by all lists.", text(aisles, R.id.TextAisleStatusMessage));

        // Adding asks for a name first, then opens the editor on the new aisle.
        click(aisles, R.id.ButtonAddRecord);
        typeAndOk("Snacks");
        AisleEditActivity edit = followNextStarted();
        assertEquals("Snacks", text(edit, R.id.EditName));
        tapField(edit, R.id.EditName);
        typeAndOk("Chips");
        assertEquals("Chips", text(edit, R.id.EditName));
        pressBack(edit);
        assertTrue(rowNames(aisles).contains("Chips"));

        tapRow(aisles, "Chips");
        // Tapping the row outside its checkbox hides the aisle, and the checkbox shows it again.
        assertFalse("hidden", aisle(any, "Chips").isVisible().getBool());
        tapInRow(aisles, "Chips", R.id.ImageButtonCheckbox);
        assertTrue("shown", aisle(any, "Chips").isVisible().getBool());

        // Drag works only in edit mode. Chips dropped on Pantry ends up directly before it in the
        // stored order.
        click(aisles, R.id.ButtonEditTop);
        drag(aisles, "Chips", "Pantry");
        List<String> order = storedAisles(any);
        assertEquals(order.indexOf("Pantry") - 1, order.indexOf("Chips"));

        tapInRow(aisles, "Chips", R.id.ImageButtonDelete);
        assertTrue(waitUntil(() -> aisle(any, "Chips") == null));
        // Polled twice, because the entity is deleted before the list refreshes.
        assertTrue(waitUntil(() -> !rowNames(aisles).contains("Chips")));
    }

    @Test
    public void aislesAreCustomizedForAListCopiedFromAnotherAndReset() {
        AislesActivity aisles = fromSettings("Aisles");
        long groceries = listId("Groceries"), pantry = listId("My pantry");

        click(aisles, R.id.ButtonCustomize);
        choose("Groceries");
        assertTrue(waitUntil(() -> "This list has its own aisles.".equals(text(aisles, R.id.TextAisleStatusMessage))));
        // Customizing starts the list with a copy of the shared aisles in the same order.
        assertEquals(storedAisles(orm().anyListId()), storedAisles(groceries));
        click(aisles, R.id.ButtonAddRecord);
        typeAndOk("Frozen");
        pressBack(followNextStarted());
        assertTrue(rowNames(aisles).contains("Frozen"));
        // An aisle added to a customized list stays out of the shared set.
        assertNull("only Groceries has it", aisle(orm().anyListId(), "Frozen"));

        tapOverflow(aisles, "Customize");
        choose("My pantry");
        // The screen now shows My pantry's aisles, which do not have Frozen.
        assertTrue(waitUntil(() -> !rowNames(aisles).contains("Frozen")));
        tapOverflow(aisles, "Copy from…");
        choose("Groceries");
        // The copy popup offers only the aisles the target list lacks, here Frozen alone.
        assertEquals(Arrays.asList("Frozen"), popupItems());
        choose("Frozen");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> aisle(pantry, "Frozen") != null));

        click(aisles, R.id.ButtonReset);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> "These aisles are used by all lists.".equals(text(aisles, R.id.TextAisleStatusMessage))));
        // Reset deletes the list's own aisles and returns it to the shared set, while Groceries
        // stays customized.
        assertTrue(storedAisles(pantry).isEmpty());
        assertFalse(orm().aisleService().isCustomizedList(pantry));
        assertTrue(orm().aisleService().isCustomizedList(groceries));
    }

    @Test
    public void harmlessMistakesOnTheAislesScreenAreRefusedWithAMessage() {
        AislesActivity aisles = fromSettings("Aisles");
        click(aisles, R.id.ButtonEditTop);
        tapInRow(aisles, "Other", R.id.ImageButtonDelete);
        // The refusal leaves the aisle both stored and shown.
        assertEquals("A standard aisle cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertNotNull(aisle(orm().anyListId(), "Other"));
        assertTrue(rowNames(aisles).contains("Other"));

        // copying from a list whose aisles this one has already
        click(aisles, R.id.ButtonCustomize);
        choose("Groceries");
        assertTrue(waitUntil(() -> "This list has its own aisles.".equals(text(aisles, R.id.TextAisleStatusMessage))));
        int before = storedAisles(listId("Groceries")).size();
        tapOverflow(aisles, "Copy from…");
        // Groceries was just copied from the shared set, so nothing is left to copy and the count
        // stays the same.
        choose("Any list");
        assertEquals("There are no aisles to copy.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, storedAisles(listId("Groceries")).size());
    }

    static UnitEntity unit(String name) {
        EntityList<UnitEntity> found = orm().select(UnitEntity.class).where("name = ?", name).get();
        // Null when no unit has that name, and with duplicates the first one.
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void unitsAreAddedEditedHiddenAndResetFromALanguage() {
        UnitsActivity units = fromSettings("Units");
        // The default set lists "ea" first.
        assertEquals("ea", rowNames(units).get(0));

        click(units, R.id.ButtonAddRecord);
        typeAndOk("box");
        UnitsEditActivity edit = followNextStarted();
        tapField(edit, R.id.EditFullname);
        typeAndOk("boxes");
        tapField(edit, R.id.EditBaseUnits);
        // Chosen by its full name "each" but stored under the short name "ea".
        choose("each");
        tapField(edit, R.id.EditTextBaseRatio);
        typeAndOk("6");
        assertEquals("boxes", text(edit, R.id.EditFullname));
        pressBack(edit);
        UnitEntity box = unit("box");
        assertEquals("boxes", box.field("fullname").get());
        assertEquals("ea", box.field("base_units").get());
        // The ratio is stored as text, so it is parsed and compared within 0.001.
        assertEquals(6.0, Double.parseDouble(box.field("base_ratio").get()), 0.001);

        assertTrue(unit("kg").isVisible().getBool());
        tapInRow(units, "kg", R.id.ImageButtonCheckbox);
        // Checking the kg row's box hides it.
        assertFalse("hidden", unit("kg").isVisible().getBool());

        click(units, R.id.ButtonReset);
        choose("German");
        // Polled, because the language reset replaces the units in the background. Afterwards "St"
        // is first and marked as the system unit, and "box" is gone.
        assertTrue(waitUntil(() -> unit("St") != null));
        assertEquals("Stück", unit("St").field("fullname").get());
        assertTrue("the first unit is the system one", unit("St").isSystem().getBool());
        assertNull("the units before are replaced", unit("box"));
        assertTrue(waitUntil(() -> rowNames(units).contains("St")));
        assertEquals("St", rowNames(units).get(0));
    }

    @Test
    public void aStoredBarcodeIsListedAndEdited() {
        Activity list = startWithLocalAccount();
        // a barcode the scanner stored earlier
        orm().newEntity(BarcodeEntity.class, new RenvaTro.EntityCreator<BarcodeEntity>() {
            @Override public void populate(BarcodeEntity b) {
                b.setField("barcode", "4006381333931");
                b.setField("product_name", "Oat drink");
            }
        }).get();
        BarcodesActivity barcodes = openFromSettings(list, "Barcodes (full version)");
        // Polled, because the screen loads its rows after it opens.
        assertTrue(waitUntil(() -> rowNames(barcodes).size() == 1));

        tapRow(barcodes, rowNames(barcodes).get(0));
        BarcodeEditActivity edit = followNextStarted();
        assertEquals("Oat drink", text(edit, R.id.EditProductName));
        tapField(edit, R.id.EditProductComment);
        typeAndOk("1 l");
        tapField(edit, R.id.EditItemName);
        typeAndOk("Oat milk");
        pressBack(edit);
        // Leaving the editor asks a question, and the negative answer finishes the editor with
        // RESULT_OK and the barcode as an extra.
        answer(AlertDialog.BUTTON_NEGATIVE); // publish the barcodes I edit? no
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("4006381333931", shadowOf(edit).getResultIntent().getStringExtra("com.fentavik.grocery.param.barcode"));

        BarcodeEntity stored = orm().select(BarcodeEntity.class).get().get(0);
        // The product comment field is stored as product_size, and the item name as fullname.
        assertEquals("1 l", stored.field("product_size").get());
        assertEquals("Oat milk", stored.field("fullname").get());
    }
}
