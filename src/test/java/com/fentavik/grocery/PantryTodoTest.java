/*
 * Drives three special lists opened from the shopping list's drawer, each on a local account.
 * Checking a favorite copies it into Groceries. Checking a pantry item puts a copy on Groceries,
 * and the pantry editor saves target and reorder quantities. A to-do gets a due date, is checked,
 * and is then removed by Delete completed. Each test checks both the screen and the stored rows,
 * reading the rows through itemsIn by list id and name.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ListsSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;

import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.PantryActivity;
import com.fentavik.grocery.activities.PantryItemEditActivity;
import com.fentavik.grocery.activities.TodoActivity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.TodoItemEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.renvatro.main.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Favorites, the pantry with its item editor, and to-do lists with theirs. */
@RunWith(RobolectricTestRunner.class)
public class PantryTodoTest extends AppHarness {
    /** The items of one list with this name. */
    static <T extends Entity> List<T> itemsIn(Class<T> cls, long listId, String name) {
        // Returns every matching row, possibly none. The tests use its size to show that a copy
        // exists in exactly one list, or in none.
        return orm().select(cls).where("list_id = ? AND name = ?", listId, name).get();
    }

    @Test
    public void aCheckedFavoriteGoesToTheCurrentList() {
        Activity list = startWithLocalAccount();
        tapDrawer(list, "Favorites");
        Activity favorites = followNextStarted();
        assertTrue(favorites instanceof FavoritesActivity);
        assertEquals("Groceries", text(favorites, R.id.TitleText2));
        addByLookup(favorites, "Coffee");
        assertEquals(1, itemsIn(ItemEntity.class, orm().favoritesListId(), "Coffee").size());
        // Before the check, Coffee exists only in the favorites list and not in Groceries.
        assertTrue(itemsIn(ItemEntity.class, listId("Groceries"), "Coffee").isEmpty());

        tapInRow(favorites, "Coffee", R.id.ImageButtonCheckbox);
        // Checking a favorite copies it rather than moving it: one row appears in Groceries while
        // the favorites row stays.
        assertTrue(waitUntil(() -> itemsIn(ItemEntity.class, listId("Groceries"), "Coffee").size() == 1));
        assertEquals("the favorite stays", 1, itemsIn(ItemEntity.class, orm().favoritesListId(), "Coffee").size());
        favorites.finish();
        // Once favorites closes, the shopping list's rows must include Coffee.
        assertTrue(waitUntil(() -> rowNames(list).contains("Coffee")));
    }

    @Test
    public void aPantryItemIsDistributedToTheListAndItsTargetAndReorderAreEdited() {
        Activity list = startWithLocalAccount();
        tapDrawer(list, "My pantry");
        Activity pantry = followNextStarted();
        assertTrue(pantry instanceof PantryActivity);
        addByLookup(pantry, "Rice");
        long pantryId = listId("My pantry");
        assertEquals(1, itemsIn(PantryItemEntity.class, pantryId, "Rice").size());

        // The check sends the pantry item to the current list.
        tapInRow(pantry, "Rice", R.id.ImageButtonCheckbox);
        assertTrue(waitUntil(() -> itemsIn(ItemEntity.class, listId("Groceries"), "Rice").size() == 1));

        // A tap opens the item's menu; Edit offers each copy of the item, the pantry's among them.
        tapRow(pantry, "Rice");
        choose("Edit");
        // The chooser lists each copy of the item by name and quantity. Picking the one under My
        // pantry is what opens the pantry editor rather than an editor for the Groceries copy.
        choose("Rice, 1 ea", "My pantry");
        Activity edit = followNextStarted();
        assertTrue(edit instanceof PantryItemEditActivity);
        assertEquals("Rice", text(edit, R.id.EditTextItemName));
        click(edit, R.id.TargetQtyWrapper);
        // Each quantity is typed into a dialog. The fields show the value with its ea unit, and
        // the row stores plain floats: 4 in target_qty and 1 in reorder_qty.
        typeAndOk("4");
        click(edit, R.id.ReorderQtyWrapper);
        typeAndOk("1");
        assertEquals("4 ea", text(edit, R.id.EditTextTargetQty));
        assertEquals("1 ea", text(edit, R.id.EditTextReorderQty));
        PantryItemEntity rice = itemsIn(PantryItemEntity.class, pantryId, "Rice").get(0);
        assertEquals(4f, rice.getFieldFloat("target_qty"), 0f);
        assertEquals(1f, rice.getFieldFloat("reorder_qty"), 0f);
    }

    @Test
    public void aTodoIsAddedGetsADueDateIsCheckedAndDeletedWithTheCompletedOnes() {
        Activity list = startWithLocalAccount();
        tapDrawer(list, "My to-do list");
        Activity todo = followNextStarted();
        assertTrue(todo instanceof TodoActivity);
        long todoId = listId("My to-do list");
        Activity edit = addTodo(todo, "Call plumber");
        assertEquals("Call plumber", text(edit, R.id.EditTextItemName));

        click(edit, R.id.ReminderDateWrapper);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March, and the stored due_date therefore
        // begins with 2031-03-14.
        picker.updateDate(2031, 2, 14);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        TodoItemEntity item = itemsIn(TodoItemEntity.class, todoId, "Call plumber").get(0);
        assertTrue(item.getField("due_date"), item.getField("due_date").startsWith("2031-03-14"));
        assertTrue(text(edit, R.id.EditTextDueDate), text(edit, R.id.EditTextDueDate).contains("2031"));
        edit.finish();
        idle(300);

        assertTrue(rowNames(todo).contains("Call plumber"));
        tapInRow(todo, "Call plumber", R.id.ImageButtonCheckbox);
        // A checked to-do is stored with is_checked equal to 1.
        assertTrue(waitUntil(() -> itemsIn(TodoItemEntity.class, todoId, "Call plumber").get(0).getFieldLong("is_checked") == 1));

        addTodo(todo, "Buy stamps").finish();
        assertTrue(waitUntil(() -> rowNames(todo).contains("Buy stamps")));
        // Buy stamps is left unchecked, so Delete completed must remove only Call plumber, both
        // from the screen's rows and from the table.
        tapOverflow(todo, "Delete completed");
        assertTrue(waitUntil(() -> !rowNames(todo).contains("Call plumber")));
        assertTrue(rowNames(todo).contains("Buy stamps"));
        assertEquals(0, itemsIn(TodoItemEntity.class, todoId, "Call plumber").size());
    }
}
