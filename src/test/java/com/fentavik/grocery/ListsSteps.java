/*
 * Steps on All lists and the screens it opens. Each step ends on the activity it started, taken
 * with followNextStarted, and checks that activity's type where that matters.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.TodoItemEditActivity;
import com.fentavik.grocery.entities.ListEntity;

import java.util.Arrays;

/** Steps on All lists and the other list screens (lists, pantry, to-do lists, recipes, meals). */
class ListsSteps {
    /** Starts the app and opens All lists from the drawer of the shopping list. */
    static Activity openAllLists() {
        // startWithLocalAccount opens the shopping list, whose drawer holds All lists.
        tapDrawer(startWithLocalAccount(), "All lists");
        Activity all = followNextStarted();
        assertTrue(all instanceof ListOfListsActivity);
        return all;
    }

    /** On All lists: + , the list type, the name; returns the editor that opens for the new list. */
    static Activity addList(Activity all, String type, String name) {
        click(all, R.id.ButtonAddTop);
        // The + popup must offer exactly these four types, in this order.
        assertEquals(Arrays.asList("Shopping list", "Pantry", "To-do list", "Recipe"), popupItems());
        choose(type);
        typeAndOk(name);
        return followNextStarted();
    }

    /** Adds a to-do with + and returns the editor that opens for it. */
    static Activity addTodo(Activity todo, String name) {
        click(todo, R.id.ButtonAddTop);
        typeAndOk(name);
        Activity edit = followNextStarted();
        assertTrue(edit instanceof TodoItemEditActivity);
        return edit;
    }

    static long listId(String name) {
        // Returns the first list with this name. If no list has it, get(0) throws an
        // IndexOutOfBoundsException.
        return orm().select(ListEntity.class).where("name = ?", name).get().get(0).getId();
    }
}
