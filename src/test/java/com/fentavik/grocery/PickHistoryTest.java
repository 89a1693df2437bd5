/*
 * Covers the catalog screens and the purchase history, each on a local account. The pick list puts
 * a catalog product on the current list and takes it off again. My picks, opened through the pick
 * list's settings, imports a bundled German catalog and CSV text, shares the catalog as CSV, and
 * moves or deletes checked products. History shows checked-out receipts under an All history
 * summary, adds a receipt back to the list, edits a receipt and an item, and deletes everything.
 * The tree helpers group, child and flat locate rows by their labels.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CatalogSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.HistoryEditActivity;
import com.fentavik.grocery.activities.HistoryReceiptEditActivity;
import com.fentavik.grocery.activities.MyPicksActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ReceiptEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickHistoryTest extends AppHarness {
    @Test
    public void pickListPutsACatalogProductIntoTheListAndTakesItOut() {
        Activity groceries = startWithLocalAccount();
        long listId = orm().currentListId();
        tapDrawer(groceries, "Pick list");
        PickActivity pick = followNextStarted();
        ExpandableListView tree = pick.findViewById(android.R.id.list);

        // Tapping the Milk child once adds exactly one Milk item to the current list and shows the
        // filled plus icon. Tapping it a second time removes the item and restores the plain icon.
        int dairy = group(tree, "Dairy");
        expand(tree, dairy);
        tapChild(tree, dairy, child(tree, dairy, "Milk"));
        assertTrue(waitUntil(() -> orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Milk", listId).get() == 1));
        assertTrue(waitUntil(() -> checkIcon(tree, dairy, "Milk") == R.drawable.ic_list_plus_filled));

        tapChild(tree, dairy, child(tree, dairy, "Milk"));
        assertTrue(waitUntil(() -> orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Milk", listId).get() == 0));
        assertTrue(waitUntil(() -> checkIcon(tree, dairy, "Milk") == R.drawable.ic_list_plus));
    }

    /**
     * Reads, through the Robolectric shadow, the drawable resource the row's check button was
     * created from, which tells the filled icon from the plain one. The row is found by flattening
     * the group and child positions into a list position.
     */
    static int checkIcon(ExpandableListView tree, int g, String name) {
        ImageButton check = rowAt(tree, flat(tree, g, child(tree, g, name))).findViewById(R.id.ImageButtonCheckbox);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void myPicksImportsABundledCatalogAndExportsTheCatalogAsCsv() {
        MyPicksActivity picks = openMyPicks();

        tapOverflow(picks, "Import");
        choose("German");
        // Importing German adds exactly one Äpfel product and one Milchprodukte aisle.
        assertTrue(waitUntil(() -> orm().countOf(ProductEntity.class).where("name = ?", "Äpfel").get() == 1));
        assertEquals(1L, (long) orm().countOf(AisleEntity.class).where("name = ?", "Milchprodukte").get());
        assertTrue(waitUntil(() -> rowNames(picks).contains("Äpfel")));

        tapOverflow(picks, "Import");
        choose("Import from CSV text");
        String instructions = text(dialog().getWindow().getDecorView(), R.id.LabelDetails);
        // The typed line follows the field order in the instructions, so Spices becomes the aisle,
        // Sumac the name and ground the details.
        assertTrue(instructions, instructions.contains(": aisle, name, details,"));
        typeAndOk("Spices,Sumac,ground"); // a line as the instructions say
        answer(AlertDialog.BUTTON_NEGATIVE); // keep the products already there
        assertTrue(waitUntil(() -> orm().countOf(ProductEntity.class).where("name = ?", "Sumac").get() == 1));
        assertEquals("ground", product("Sumac").getField("details"));
        // Sumac's aisleId must be the id of the aisle named Spices.
        assertEquals(orm().select(AisleEntity.class).where("name = ?", "Spices").get().get(0).getId(), product("Sumac").aisleId().getLong(0));

        tapOverflow(picks, "Share");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Share is confirmed with the positive button and then starts a chooser that wraps the
        // send intent. The CSV is that send intent's text extra.
        Intent chooser = peekNextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String csv = send.getStringExtra(Intent.EXTRA_TEXT);
        // The header row is unquoted, while data rows quote every field. For example, Milch
        // appears under Milchprodukte with details 1.5%, quantity 1, unit l and unit price 1.09.
        // Each data row is matched after a newline.
        assertTrue(csv, csv.startsWith("Aisle,Name,Details,Comments,Quantity,Units,Unit price,Price\n"));
        assertTrue(csv, csv.contains("\n\"Milchprodukte\",\"Milch\",\"1.5%\",\"\",\"1\",\"l\",\"1.09\","));
        assertTrue(csv, csv.contains("\n\"Dairy\",\"Milk\",\"2%\","));
    }

    @Test
    public void myPicksMovesCheckedProductsToAnotherAisleAndDeletesThem() {
        MyPicksActivity picks = openMyPicks();
        tapInRow(picks, "Rice", R.id.ImageButtonCheckbox);
        tapInRow(picks, "Pasta", R.id.ImageButtonCheckbox);

        tapOverflow(picks, "Change aisle\u2026");
        choose("Bakery");
        long bakery = orm().select(AisleEntity.class).where("name = ?", "Bakery").get().get(0).getId();
        // Rice and Pasta move into Bakery, which then holds three products, so one product was
        // already there. Moving also leaves no product with is_checked set.
        assertTrue(waitUntil(() -> orm().countOf(ProductEntity.class).where("aisle_id = ?", bakery).get() == 3));
        assertEquals(bakery, product("Pasta").aisleId().getLong(0));
        assertEquals(0L, (long) orm().countOf(ProductEntity.class).where("is_checked = 1").get());

        tapInRow(picks, "Rice", R.id.ImageButtonCheckbox);
        tapOverflow(picks, "Delete");
        assertTrue(waitUntil(() -> orm().countOf(ProductEntity.class).where("name = ?", "Rice").get() == 0));
        // After the checked Rice is deleted, 11 products remain in the catalog.
        assertEquals(11L, (long) orm().countOf(ProductEntity.class).get());
    }

    @Test
    public void historyShowsTheCheckedOutReceiptAndAddsItBackToTheList() {
        Activity groceries = startWithLocalAccount();
        long listId = orm().currentListId();
        // Checking out Milk and Eggs empties the current list and creates a receipt, labelled
        // Groceries in the tree, that holds both items.
        checkOut("Milk", "Eggs");
        assertEquals(0L, (long) orm().countOf(ItemEntity.class).where("list_id = ?", listId).get());

        ExpandableListView tree = (ExpandableListView) list(openHistory(groceries));
        // The first group is the All history summary, placed ahead of the receipts.
        assertEquals("All history", ((ReceiptEntity) tree.getExpandableListAdapter().getGroup(0)).name().get());
        int receipt = group(tree, "Groceries");
        expand(tree, receipt);
        assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(receipt));
        child(tree, receipt, "Eggs");
        child(tree, receipt, "Milk");

        // Long-pressing the receipt's own row, not one of its children, offers Add to list. That
        // puts both items back on the list and starts the shopping list screen.
        longPress(tree, flat(tree, receipt));
        choose("Add to list");
        assertEquals(2L, (long) orm().countOf(ItemEntity.class).where("list_id = ? AND name IN (?, ?)", listId, "Milk", "Eggs").get());
        assertEquals(ShoppingListActivity.class.getName(), peekNextStarted().getComponent().getClassName());
    }

    @Test
    public void historyEditsAReceiptAndAHistoryItemButNotTheSummary() {
        Activity groceries = startWithLocalAccount();
        checkOut("Milk");
        ExpandableListView tree = (ExpandableListView) list(openHistory(groceries));

        // The edit button of the "All history" summary row is a harmless tap: the code opens no editor for a summary.
        int all = group(tree, "All history");
        rowAt(tree, flat(tree, all)).findViewById(R.id.ImageButtonExpand).performClick();
        idle(300);
        assertNull(peekNextStarted());
        expand(tree, all);
        // The summary's children are history items; here its first child is Milk.
        assertEquals("Milk", ((HistoryItemEntity) tree.getExpandableListAdapter().getChild(all, 0)).name().get());

        int receipt = group(tree, "Groceries");
        rowAt(tree, flat(tree, receipt)).findViewById(R.id.ImageButtonExpand).performClick();
        HistoryReceiptEditActivity receiptEditor = followNextStarted();
        // The name field is waited for before renaming, and the rename must reach the stored
        // receipt as well as the field.
        assertTrue(waitUntil(() -> "Groceries".equals(text(receiptEditor, R.id.EditName))));
        click(receiptEditor, R.id.EditNameWrapper);
        typeAndOk("Weekly shop");
        assertTrue(waitUntil(() -> "Weekly shop".equals(text(receiptEditor, R.id.EditName))));
        assertEquals(1L, (long) orm().countOf(ReceiptEntity.class).where("name = ?", "Weekly shop").get());

        receiptEditor.finish();
        idle(300);
        // After the editor closes, the group is looked up again by its new name, since its label
        // has changed.
        int renamed = group(tree, "Weekly shop");
        expand(tree, renamed);
        longPress(tree, flat(tree, renamed, child(tree, renamed, "Milk")));
        choose("Edit");
        HistoryEditActivity itemEditor = followNextStarted();
        click(itemEditor, R.id.EditQuantityWrapper);
        typeAndOk("3");
        assertTrue(waitUntil(() -> orm().countOf(HistoryItemEntity.class).where("name = ? AND quantity = 3", "Milk").get() == 1));
    }

    @Test
    public void historyDeletesAllReceiptsAndItems() {
        Activity groceries = startWithLocalAccount();
        checkOut("Milk");
        checkOut("Eggs");
        HistoryActivity history = openHistory(groceries);
        ExpandableListView tree = (ExpandableListView) list(history);
        // Two checkouts give four groups, and two groups remain after Delete all, so two groups
        // are not receipts, the All history summary among them.
        assertEquals(4, tree.getExpandableListAdapter().getGroupCount());

        tapOverflow(history, "Delete all");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> orm().countOf(ReceiptEntity.class).get() == 0));
        assertEquals(0L, (long) orm().countOf(HistoryItemEntity.class).get());
        assertTrue(waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 2));
    }

    static HistoryActivity openHistory(Activity list) {
        tapDrawer(list, "History");
        return followNextStarted();
    }

    /**
     * Starts a fresh local account, opens the pick list from the drawer, then opens the settings
     * entry in its overflow, which starts My picks.
     */
    static MyPicksActivity openMyPicks() {
        tapDrawer(startWithLocalAccount(), "Pick list");
        PickActivity pick = followNextStarted();
        tapOverflow(pick, "Pick list settings");
        return followNextStarted();
    }

    /**
     * Takes the first product with this name and expects at least one to exist.
     */
    static ProductEntity product(String name) {
        return orm().select(ProductEntity.class).where("name = ?", name).get().get(0);
    }
}
