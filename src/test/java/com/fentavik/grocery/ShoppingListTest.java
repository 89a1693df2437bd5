/*
 * Drives the main shopping list through taps and checks each result twice, in the rendered rows
 * and in the database through orm(). Most checks poll with waitUntil, because rows and stored
 * fields change after the action returns; a fixed idle is used only where nothing should happen.
 * isStruckOut and checkboxImage read a row's view state, with rows found by name through helpers
 * shared by these tests. Each test starts the app afresh with startWithLocalAccount and builds its
 * own items, mostly through addByLookup.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ShoppingSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.activities.SearchActivity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest extends AppHarness {
    @Test
    public void addsItemsThroughTheLookupPanelByNameAndFromTheCatalog() {
        Activity list = startWithLocalAccount();
        click(list, R.id.ButtonAddTop);
        type(list, R.id.EditItemLookup, "Kiwi fruit");
        click(list, R.id.ButtonAddItemLookup);
        assertTrue(waitUntil(() -> row(list, "Kiwi fruit") != null));
        // currentListId is cast to long so that assertEquals compares two longs, not a long with a
        // boxed value.
        assertEquals((long) orm().currentListId(), item("Kiwi fruit").getFieldLong("list_id"));

        // A partial name produces suggestions; the quantity, price and aisle checked below come
        // from the chosen suggestion, not from anything the test typed.
        type(list, R.id.EditItemLookup, "Bana");
        ListView options = list.findViewById(R.id.LookupOptionsList);
        assertTrue(waitUntil(() -> options.getChildCount() > 0));
        View first = options.getChildAt(0);
        assertEquals("Bananas", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        options.performItemClick(first, 0, options.getItemIdAtPosition(0));
        assertTrue(waitUntil(() -> "1 lb".equals(rowText(list, "Bananas", R.id.text4))));
        ItemEntity bananas = item("Bananas");
        // A tolerance is needed because the price is read back as a float.
        assertEquals(0.59f, bananas.getFieldFloat("unit_price"), 0.001f);
        assertEquals("Produce", bananas.cache().aisleName());
    }

    @Test
    public void checksAndUnchecksAnItemAndChangesItsQuantity() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Kiwi fruit");

        tapInRow(list, "Kiwi fruit", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> item("Kiwi fruit").isChecked().getBool()));
        // Checking shows in three places: the stored flag, the strike-through paint flag and the
        // checkbox drawable.
        assertTrue(waitUntil(() -> isStruckOut(list, "Kiwi fruit")));
        assertEquals(R.drawable.tdd_list_check_yes, checkboxImage(list, "Kiwi fruit"));

        tapInRow(list, "Kiwi fruit", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> !item("Kiwi fruit").isChecked().getBool()));
        assertTrue(waitUntil(() -> !isStruckOut(list, "Kiwi fruit")));
        assertEquals(R.drawable.tdd_list_check_no, checkboxImage(list, "Kiwi fruit"));

        // Edit mode shows the plus and minus buttons. From 1 ea, two increases give 3 ea and one
        // decrease gives 2 ea, which is also the stored quantity.
        click(list, R.id.ButtonEditModeTop);
        tapInRow(list, "Kiwi fruit", R.id.ButtonIncrease);
        tapInRow(list, "Kiwi fruit", R.id.ButtonIncrease);
        assertTrue(waitUntil(() -> "3 ea".equals(rowText(list, "Kiwi fruit", R.id.text4))));
        tapInRow(list, "Kiwi fruit", R.id.ButtonDecrease);
        assertTrue(waitUntil(() -> "2 ea".equals(rowText(list, "Kiwi fruit", R.id.text4))));
        assertEquals(2f, item("Kiwi fruit").getFieldFloat("quantity"), 0f);
    }

    static boolean isStruckOut(Activity list, String name) {
        View r = row(list, name);
        // A missing row gives false rather than an exception, so the poll keeps going while the
        // list rebuilds.
        return r != null && (((TextView) r.findViewById(android.R.id.text1)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    static int checkboxImage(Activity list, String name) {
        ImageButton checkbox = row(list, name).findViewById(R.id.ImageButtonCheckbox);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the check
        // compares resource ids, not images.
        return shadowOf(checkbox.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deletesAnItemThenAllItemsAndUndoBringsThemBack() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Apples");
        addByLookup(list, "Bread");
        addByLookup(list, "Cheese");
        click(list, R.id.ButtonCloseItemLookup);

        click(list, R.id.ButtonEditModeTop);
        tapInRow(list, "Cheese", R.id.ImageButtonDelete);
        // The row disappears at once, while the database delete is polled separately.
        assertNull(row(list, "Cheese"));
        assertTrue(waitUntil(() -> countItems("Cheese") == 0));
        click(list, R.id.ButtonEditModeTop);

        tapOverflow(list, "Delete all");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> orm().countOf(ItemEntity.class).get() == 0));
        assertTrue(waitUntil(() -> shows(list, R.id.empty_list)));

        // Undo reverses only the delete-all, so Apples and Bread return and Cheese, deleted on its
        // own before, stays gone.
        click(list, R.id.ButtonOverflow); // the overflow drawer's Undo button
        list.findViewById(R.id.RightDrawerWrapper).findViewById(R.id.ButtonUndo).performClick();
        assertTrue(waitUntil(() -> row(list, "Apples") != null && row(list, "Bread") != null));
        assertEquals(0, countItems("Cheese"));
    }

    @Test
    public void checksOutWithASummaryAndMovesTheCheckedItemsToHistory() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Soap");
        addByLookup(list, "Bread");
        click(list, R.id.ButtonCloseItemLookup);
        Activity edit = openEditor(list, "Soap");
        // Quantity 2 at a unit price of 2.50 gives $5.00; the cart line counts one checked item,
        // not its quantity.
        click(edit, R.id.EditQuantityWrapper);
        typeAndOk("2");
        click(edit, R.id.UnitPriceWrapper);
        typeAndOk("2.50");
        click(edit, R.id.ButtonDone);
        tapInRow(list, "Soap", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> "In cart: 1 item, $5.00".equals(text(list, R.id.CheckoutLine2))));
        idle(500);

        tapOverflow(list, "Checkout");
        AlertDialog summary = dialog();
        assertEquals(list.getString(R.string.title_checkout_summary), shadowOf(summary).getTitle().toString());
        // The summary's views are looked up under the dialog's decor view, not the activity's.
        assertEquals("1", text(summary.getWindow().getDecorView(), R.id.summary_total_items));
        assertEquals("$5.00", text(summary.getWindow().getDecorView(), R.id.summary_subtotal));
        assertEquals("$5.00", text(summary.getWindow().getDecorView(), R.id.summary_total));
        answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(waitUntil(() -> row(list, "Soap") == null));
        assertNotNull(row(list, "Bread"));
        assertEquals(list.getString(R.string.msg_checkout_items_moved_to_history), ShadowToast.getTextOfLatestToast());
        assertEquals(0, countItems("Soap"));
        // History keeps the line price, 2 × 2.50 = 5, rather than the unit price.
        HistoryItemEntity bought = orm().select(HistoryItemEntity.class).where("name = ?", "Soap").get().get(0);
        assertEquals(5f, bought.getFieldFloat("price"), 0.001f);
    }

    @Test
    public void checkoutOffersToBringBackThePostponedItems() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Coffee");
        addByLookup(list, "Candles");
        click(list, R.id.ButtonCloseItemLookup);
        // Candles is postponed, so after checkout a second dialog offers to bring it back;
        // confirming unpostpones it and shows its row, while checked Coffee leaves the list.
        contextMenu(list, "Candles", "Postpone");
        tapInRow(list, "Coffee", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> item("Coffee").isChecked().getBool()));
        idle(500);

        tapOverflow(list, "Checkout");
        answer(AlertDialog.BUTTON_POSITIVE);
        // showing() may be null between the two dialogs, so it is tested before its message is
        // read.
        assertTrue(waitUntil(() -> showing() != null && list.getString(R.string.msg_confirm_unpostpone).equals(message(showing()))));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> !item("Candles").isPostponed().getBool()));
        assertTrue(waitUntil(() -> row(list, "Candles") != null));
        assertNull(row(list, "Coffee"));
    }

    @Test
    public void postponesAndNeedsNowAndCopiesAnItemToAnotherList() {
        Activity list = startWithLocalAccount();
        // A second shopping list is created directly in the database so that it can be offered as
        // the copy target.
        long hardware = orm().newEntity(ShoppingListEntity.class, e -> {
            e.name().set("Hardware");
            e.setField("listtype", "shopping");
        }).get().getId();
        addByLookup(list, "Nails");
        click(list, R.id.ButtonCloseItemLookup);
        contextMenu(list, "Nails", "Postpone");
        assertTrue(waitUntil(() -> item("Nails").isPostponed().getBool()));
        // The default filter hides postponed items; the All filter shows them again.
        assertTrue(waitUntil(() -> row(list, "Nails") == null));
        sortAndFilter(list, R.id.RadioButtonAll);
        assertTrue(waitUntil(() -> row(list, "Nails") != null));
        longPress(list, "Nails");
        // For a postponed item the menu offers Need now in place of Postpone.
        assertFalse(popupItems().contains("Postpone"));
        choose("Need now");
        assertTrue(waitUntil(() -> !item("Nails").isPostponed().getBool()));

        contextMenu(list, "Nails", "Copy to…");
        choose("Hardware");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Nails", String.valueOf(hardware)).get() == 1));
        // Copying leaves the original in place: one Nails in each list, with the list id passed as
        // a string argument.
        assertEquals(1, orm().countOf(ItemEntity.class).where("name = ? AND list_id = ?", "Nails", String.valueOf(orm().currentListId())).get().longValue());
    }

    @Test
    public void sortsByNameAndFiltersPostponedItems() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Cherries");
        addByLookup(list, "Apples");
        addByLookup(list, "Bread");
        click(list, R.id.ButtonCloseItemLookup);
        // With aisle grouping the order differs from both entry order and name order. The three
        // ids passed to sortAndFilter switch to sorting by name without aisle groups.
        assertEquals(Arrays.asList("Bread", "Cherries", "Apples"), rowNames(list)); // by aisle
        sortAndFilter(list, R.id.CheckboxUseDefaultSettings, R.id.CheckboxGroupByAisles, R.id.CheckboxSortByName);
        assertTrue(waitUntil(() -> rowNames(list).equals(Arrays.asList("Apples", "Bread", "Cherries"))));

        contextMenu(list, "Bread", "Postpone");
        assertTrue(waitUntil(() -> rowNames(list).equals(Arrays.asList("Apples", "Cherries"))));
        // The Postponed filter shows only the postponed item.
        sortAndFilter(list, R.id.RadioButtonPostponed);
        assertTrue(waitUntil(() -> rowNames(list).equals(Arrays.asList("Bread"))));
    }

    @Test
    public void dragsAnItemToAnotherPlaceInEditMode() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Widget");
        addByLookup(list, "Gadget");
        addByLookup(list, "Gizmo");
        click(list, R.id.ButtonCloseItemLookup);
        // Before dragging, the rows are in the order they were added.
        assertEquals(Arrays.asList("Widget", "Gadget", "Gizmo"), rowNames(list));

        click(list, R.id.ButtonEditModeTop);
        // Dropping Gizmo onto Widget places it before Widget, and the stored order_idx values rise
        // strictly in the new display order.
        drag(list, "Gizmo", "Widget");
        assertTrue(waitUntil(() -> rowNames(list).equals(Arrays.asList("Gizmo", "Widget", "Gadget"))));
        assertTrue(item("Gizmo").getFieldLong("order_idx") < item("Widget").getFieldLong("order_idx"));
        assertTrue(item("Widget").getFieldLong("order_idx") < item("Gadget").getFieldLong("order_idx"));
    }

    @Test
    public void sharesTheListAndComparesAnItemsPrices() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Nails");
        addByLookup(list, "Glue");
        click(list, R.id.ButtonCloseItemLookup);

        tapOverflow(list, "Share");
        // Share's chooser is read at once, while the compare-prices intent below is polled for
        // first.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Groceries") && text.contains("Nails") && text.contains("Glue"));

        contextMenu(list, "Glue", "Compare prices");
        assertTrue(waitUntil(() -> peekNextStarted() != null));
        Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Glue", search.getStringExtra("com.fentavik.grocery.query.name"));
        // The filter extra is _priceCompareScope joined with commas; getIntExtra defaults to 0, so
        // a missing condition type fails the check.
        assertEquals(TextUtils.join(",", SearchActivity._priceCompareScope), search.getStringExtra("com.fentavik.grocery.query.filter"));
        assertEquals(1, search.getIntExtra("com.fentavik.grocery.condition_type", 0));
    }

    @Test
    public void theLookupPanelAddsNoEmptyNameAndNoSecondItemOfTheSameName() {
        Activity list = startWithLocalAccount();
        click(list, R.id.ButtonAddTop);
        // With an empty lookup field the add button is hidden and only the close button shows.
        assertFalse(shows(list, R.id.ButtonAddItemLookup));
        assertTrue(shows(list, R.id.ButtonCloseItemLookup));

        addByLookup(list, "Tea");
        type(list, R.id.EditItemLookup, "Tea");
        click(list, R.id.ButtonAddItemLookup);
        // A fixed idle, since the second add should produce nothing to wait for; the count stays 1
        // and the field is emptied.
        idle(1000);
        assertEquals(1, countItems("Tea"));
        assertEquals("", ((TextView) list.findViewById(R.id.EditItemLookup)).getText().toString());
    }

    @Test
    public void theLookupPanelsEditButtonAddsTheItemAndOpensItsEditor() {
        Activity list = startWithLocalAccount();
        click(list, R.id.ButtonAddTop);
        type(list, R.id.EditItemLookup, "Honey");
        click(list, R.id.ButtonEditItemLookup);
        Activity edit = followNextStarted();
        assertTrue(waitUntil(() -> "Honey".equals(text(edit, R.id.EditTextItemName))));
        assertEquals(1, countItems("Honey"));
        // The editor is opened for the new item, which shows as the item's uri in its intent data.
        assertEquals(item("Honey").getUri(), edit.getIntent().getData());
    }
}
