/*
 * Tests of the item editor. In the first test, fields changed through the editor's dialogs are
 * checked on the editor, in the database and, after Done, on the item's list row and aisle header.
 * The second test steps the quantity with the editor's buttons, then postpones and deletes the
 * item from its overflow menu. headerAbove finds the aisle header drawn above a row by walking the
 * list's laid-out views.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ShoppingSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.activities.ItemEditActivity;
import com.fentavik.grocery.entities.ItemEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemEditTest extends AppHarness {
    @Test
    public void editsAnItemsFieldsAndTheListShowsThem() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Kiwi fruit");
        Activity edit = openEditor(list, "Kiwi fruit");
        assertTrue(edit instanceof ItemEditActivity);
        // The editor opens showing the name the item was added with.
        assertEquals("Kiwi fruit", text(edit, R.id.EditTextItemName));

        click(edit, R.id.ButtonItemName);
        typeAndOk("Gold kiwi");
        click(edit, R.id.EditQuantityWrapper);
        typeAndOk("3");
        click(edit, R.id.ButtonItemUnits);
        choose("pack");
        click(edit, R.id.UnitPriceWrapper);
        typeAndOk("2.50");
        tapField(edit, R.id.LookupAisle);
        choose("Produce");
        tapField(edit, R.id.EditComments);
        typeAndOk("ripe ones");

        assertEquals("Gold kiwi", text(edit, R.id.EditTextItemName));
        assertEquals("3", text(edit, R.id.EditTextItemQuantity));
        // The unit chosen as "pack" shows in its short form, "pk".
        assertEquals("pk", text(edit, R.id.EditTextItemUnits));
        // The total is quantity times unit price: 3 × 2.50 gives $7.50.
        assertEquals("$7.50", text(edit, R.id.EditTextItemPriceTotal));
        assertEquals("Produce", text(edit, R.id.LookupAisle));
        ItemEntity kiwi = item("Gold kiwi");
        // The price the dialog took as "2.50" is stored as the float unit_price.
        assertEquals(2.5f, kiwi.getFieldFloat("unit_price"), 0.001f);
        assertEquals("ripe ones", kiwi.getField("comments"));

        click(edit, R.id.ButtonDone);
        assertTrue(edit.isFinishing());
        // The list row refreshes only after the editor finishes, so the test waits for it. text4
        // shows the quantity and the unit together.
        assertTrue(waitUntil(() -> "3 pk".equals(rowText(list, "Gold kiwi", R.id.text4))));
        assertEquals("$7.50", rowText(list, "Gold kiwi", R.id.text3));
        assertEquals("ripe ones", rowText(list, "Gold kiwi", R.id.text5));
        assertEquals("Produce", headerAbove(list, "Gold kiwi"));
        // The rename changed the item's row, so no row keeps the old name.
        assertNull(row(list, "Kiwi fruit"));
    }

    @Test
    public void theEditorsButtonsStepTheQuantityAndItsMenuPostponesAndDeletes() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Birdseed");
        Activity edit = openEditor(list, "Birdseed");
        click(edit, R.id.ButtonIncrease);
        click(edit, R.id.ButtonIncrease);
        // Two increases reach 3, so the item was added with a quantity of 1.
        assertTrue(waitUntil(() -> "3".equals(text(edit, R.id.EditTextItemQuantity))));
        click(edit, R.id.ButtonDecrease);
        assertTrue(waitUntil(() -> "2".equals(text(edit, R.id.EditTextItemQuantity))));
        // The database already holds 2, although Done was never tapped.
        assertEquals(2f, item("Birdseed").getFieldFloat("quantity"), 0f);

        tapOverflow(edit, "Postpone");
        assertTrue(waitUntil(() -> item("Birdseed").isPostponed().getBool()));
        tapOverflow(edit, "Delete");
        // Delete closes the editor, and the item then leaves the database.
        assertTrue(edit.isFinishing());
        assertTrue(waitUntil(() -> countItems("Birdseed") == 0));
    }

    /** The aisle header shown above the item's row. */
    static String headerAbove(Activity list, String name) {
        // The loop keeps the last header seen. The result is the nearest header above the row
        // among the views the list has laid out, or null when the row is not among them or no
        // header comes before it.
        android.widget.AbsListView lv = list(list);
        View itemRow = row(list, name);
        String header = null;
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView h = lv.getChildAt(i).findViewById(R.id.TextHeaderName);
            if (h != null)
                header = h.getText().toString();
            if (lv.getChildAt(i) == itemRow)
                return header;
        }
        return null;
    }
}
