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
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.HistoryEditActivity;
import com.fentavik.grocery.activities.HistoryReceiptEditActivity;
import com.fentavik.grocery.activities.MyPicksActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ReceiptEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickHistoryTest {
    @Test
    public void pickListPutsACatalogProductIntoTheListAndTakesItOut() {
        Activity groceries = startGroceries();
        long listId = orm().currentListId();
        tapDrawer(groceries, null, "Pick list");
        PickActivity pick = followNextStarted();
        ExpandableListView tree = pick.findViewById(android.R.id.list);

        int dairy = group(tree, "Dairy");
        expand(tree, dairy);
        tapChild(tree, dairy, child(tree, dairy, "Milk"));
        waitUntil(() -> orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Milk", listId).get() == 1);
        assertEquals(1L, (long) orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Milk", listId).get());
        assertEquals(R.drawable.ic_list_plus_filled, checkIcon(tree, dairy, "Milk"));

        tapChild(tree, dairy, child(tree, dairy, "Milk"));
        waitUntil(() -> orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Milk", listId).get() == 0);
        assertEquals(0L, (long) orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Milk", listId).get());
        assertEquals(R.drawable.ic_list_plus, checkIcon(tree, dairy, "Milk"));
    }

    static int checkIcon(ExpandableListView tree, int g, String name) {
        ImageButton check = rowView(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, child(tree, g, name))))
                .findViewById(R.id.ImageButtonCheckbox);
        return shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void myPicksImportsABundledCatalogAndExportsTheCatalogAsCsv() {
        MyPicksActivity picks = openMyPicks();

        tapOverflow(picks, "Import");
        choose("German");
        waitUntil(() -> orm().countOf(ProductEntity.class).where("name = ?", "Äpfel").get() == 1);
        assertEquals(1L, (long) orm().countOf(AisleEntity.class).where("name = ?", "Milchprodukte").get());
        ListView list = picks.findViewById(android.R.id.list);
        waitUntil(() -> rowOrMinusOne(list, "Äpfel") >= 0);
        assertTrue(rowOrMinusOne(list, "Äpfel") >= 0);

        tapOverflow(picks, "Share");
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = peekNextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String csv = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(csv, csv.startsWith("Aisle,Name,Details,Comments,Quantity,Units,Unit price,Price\n"));
        assertTrue(csv, csv.contains("\n\"Milchprodukte\",\"Milch\",\"1.5%\",\"\",\"1\",\"l\",\"1.09\","));
        assertTrue(csv, csv.contains("\n\"Dairy\",\"Milk\",\"2%\","));
    }

    @Test
    public void myPicksMovesCheckedProductsToAnotherAisleAndDeletesThem() {
        MyPicksActivity picks = openMyPicks();
        ListView list = picks.findViewById(android.R.id.list);
        rowView(list, row(list, "Rice")).findViewById(R.id.ImageButtonCheckbox).performClick();
        idle(300);
        rowView(list, row(list, "Pasta")).findViewById(R.id.ImageButtonCheckbox).performClick();
        idle(300);

        tapOverflow(picks, "Change aisle\u2026");
        choose("Bakery");
        long bakery = orm().select(AisleEntity.class).where("name = ?", "Bakery").get().get(0).getId();
        waitUntil(() -> orm().countOf(ProductEntity.class).where("aisle_id = ?", bakery).get() == 3);
        assertEquals(3L, (long) orm().countOf(ProductEntity.class).where("aisle_id = ?", bakery).get());
        assertEquals(bakery, product("Pasta").aisleId().getLong(0));
        assertEquals(0L, (long) orm().countOf(ProductEntity.class).where("is_checked = 1").get());

        rowView(list, row(list, "Rice")).findViewById(R.id.ImageButtonCheckbox).performClick();
        idle(300);
        tapOverflow(picks, "Delete");
        waitUntil(() -> orm().countOf(ProductEntity.class).where("name = ?", "Rice").get() == 0);
        assertEquals(0L, (long) orm().countOf(ProductEntity.class).where("name = ?", "Rice").get());
        assertEquals(11L, (long) orm().countOf(ProductEntity.class).get());
    }

    @Test
    public void historyShowsTheCheckedOutReceiptAndAddsItBackToTheList() {
        Activity groceries = startGroceries();
        long listId = orm().currentListId();
        checkOut("Milk", "Eggs");
        assertEquals(0L, (long) orm().countOf(ItemEntity.class).where("list_id = ?", listId).get());

        tapDrawer(groceries, null, "History");
        HistoryActivity history = followNextStarted();
        ExpandableListView tree = history.findViewById(android.R.id.list);
        assertEquals("All history", ((ReceiptEntity) tree.getExpandableListAdapter().getGroup(0)).name().get());
        int receipt = group(tree, "Groceries");
        expand(tree, receipt);
        assertEquals(2, tree.getExpandableListAdapter().getChildrenCount(receipt));
        child(tree, receipt, "Eggs");
        child(tree, receipt, "Milk");

        contextMenu(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(receipt)), "Add to list");
        assertEquals(2L, (long) orm().countOf(ItemEntity.class).where("list_id = ? AND name IN (?, ?)", listId, "Milk", "Eggs").get());
        assertEquals(ShoppingListActivity.class.getName(), peekNextStarted().getComponent().getClassName());
    }

    @Test
    public void historyEditsAReceiptAndAHistoryItem() {
        Activity groceries = startGroceries();
        checkOut("Milk");
        tapDrawer(groceries, null, "History");
        HistoryActivity history = followNextStarted();
        ExpandableListView tree = history.findViewById(android.R.id.list);
        int receipt = group(tree, "Groceries");

        rowView(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(receipt))).findViewById(R.id.ImageButtonExpand).performClick();
        HistoryReceiptEditActivity receiptEditor = followNextStarted();
        waitUntil(() -> "Groceries".contentEquals(((TextView) receiptEditor.findViewById(R.id.EditName)).getText()));
        click(receiptEditor, R.id.EditNameWrapper);
        type("Weekly shop");
        waitUntil(() -> "Weekly shop".contentEquals(((TextView) receiptEditor.findViewById(R.id.EditName)).getText()));
        assertEquals("Weekly shop", ((TextView) receiptEditor.findViewById(R.id.EditName)).getText().toString());
        assertEquals(1L, (long) orm().countOf(ReceiptEntity.class).where("name = ?", "Weekly shop").get());

        receiptEditor.finish();
        idle(300);
        receipt = group(tree, "Weekly shop");
        expand(tree, receipt);
        contextMenu(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(receipt, child(tree, receipt, "Milk"))), "Edit");
        HistoryEditActivity itemEditor = followNextStarted();
        click(itemEditor, R.id.EditQuantityWrapper);
        type("3");
        waitUntil(() -> orm().countOf(HistoryItemEntity.class).where("name = ? AND quantity = 3", "Milk").get() == 1);
        assertEquals(1L, (long) orm().countOf(HistoryItemEntity.class).where("name = ? AND quantity = 3", "Milk").get());
    }

    @Test
    public void historyDeletesAllReceiptsAndItems() {
        Activity groceries = startGroceries();
        checkOut("Milk");
        checkOut("Eggs");
        tapDrawer(groceries, null, "History");
        HistoryActivity history = followNextStarted();
        ExpandableListView tree = history.findViewById(android.R.id.list);
        assertEquals(4, tree.getExpandableListAdapter().getGroupCount());

        tapOverflow(history, "Delete all");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> orm().countOf(ReceiptEntity.class).get() == 0);
        assertEquals(0L, (long) orm().countOf(ReceiptEntity.class).get());
        assertEquals(0L, (long) orm().countOf(HistoryItemEntity.class).get());
        waitUntil(() -> tree.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
    }

    /** The edit button of the "All history" summary row is a harmless tap: the code opens no editor for a summary. */
    @Test
    public void historySummaryRowsOpenNoReceiptEditor() {
        Activity groceries = startGroceries();
        checkOut("Milk");
        tapDrawer(groceries, null, "History");
        HistoryActivity history = followNextStarted();
        ExpandableListView tree = history.findViewById(android.R.id.list);
        int all = group(tree, "All history");

        rowView(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(all))).findViewById(R.id.ImageButtonExpand).performClick();
        idle(300);
        assertNull(peekNextStarted());
        expand(tree, all);
        assertEquals("Milk", ((HistoryItemEntity) tree.getExpandableListAdapter().getChild(all, 0)).name().get());
    }

    /** A checkout of these items from the current list, through the app's own list service. */
    static void checkOut(String... names) {
        long listId = orm().currentListId();
        for (String name : names) {
            AbsItemEntity item = orm().itemService().createNewItem(name, listId, ItemEntity.class).get();
            item.uiUpdate("Check", () -> item.isChecked().set("1")).get();
        }
        orm().listService().doCheckout(listId).get();
        idle(300);
    }

    static MyPicksActivity openMyPicks() {
        Activity groceries = startGroceries();
        tapDrawer(groceries, null, "Pick list");
        PickActivity pick = followNextStarted();
        tapOverflow(pick, "Pick list settings");
        return followNextStarted();
    }

    static ProductEntity product(String name) {
        return orm().select(ProductEntity.class).where("name = ?", name).get().get(0);
    }

    static int rowOrMinusOne(ListView list, String name) {
        try {
            return row(list, name);
        } catch (AssertionError e) {
            return -1;
        }
    }
}
