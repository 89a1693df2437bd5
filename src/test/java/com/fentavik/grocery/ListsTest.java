/*
 * Tests of All lists and the list editor. The first adds one list of each type and checks its
 * editor, its stored listtype and its row. The second makes a list current, then filters, sorts
 * and deletes lists. The third checks that the favorites list refuses deletion and that an empty
 * name adds nothing. listNamed reads the database, and bold reads a row's typeface.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ListsSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.RecipeEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** All lists (ListOfListsActivity) and the list editor (ListEditActivity). */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppHarness {
    static ListEntity listNamed(String name) {
        List<ListEntity> found = orm().select(ListEntity.class).where("name = ?", name).get();
        // Exactly one list must carry the name, so a duplicate fails here as well as a missing
        // one.
        assertEquals("lists named " + name, 1, found.size());
        return found.get(0);
    }

    @Test
    public void aListOfEachTypeIsAddedRenamedAndEdited() {
        Activity all = openAllLists();
        assertEquals("All lists", text(all, R.id.TitleText1));
        assertTrue(rowNames(all).containsAll(Arrays.asList("Groceries", "My pantry", "My to-do list")));

        Activity edit = addList(all, "Shopping list", "Weekend");
        assertTrue(edit instanceof ListEditActivity);
        assertEquals("Weekend", text(edit, R.id.EditName));
        // A shopping list's editor shows the master-list option, and a pantry's does not.
        assertTrue(shows(edit, R.id.MasterListWrapper));
        click(edit, R.id.EditNameWrapper);
        typeAndOk("Weekend trip");
        assertEquals("Weekend trip", text(edit, R.id.EditName));
        tapField(edit, R.id.CommentsTitle); // the comments block
        typeAndOk("for Saturday");
        assertEquals("for Saturday", text(edit, R.id.EditComments));
        edit.finish();
        // The idle gives the app time after the editor closes, before the database is read.
        idle(300);
        ListEntity weekend = listNamed("Weekend trip");
        assertEquals("shopping", weekend.getField("listtype"));
        assertEquals("for Saturday", weekend.getField("comments"));

        Activity pantryEdit = addList(all, "Pantry", "Cellar");
        assertTrue(pantryEdit instanceof ListEditActivity);
        assertFalse("a pantry is no master list", shows(pantryEdit, R.id.MasterListWrapper));
        pantryEdit.finish();
        Activity todoEdit = addList(all, "To-do list", "Chores");
        assertTrue(todoEdit instanceof ListEditActivity);
        todoEdit.finish();
        Activity recipeEdit = addList(all, "Recipe", "Soup");
        // A recipe opens its own editor and is stored as a RecipeEntity with listtype "recipe".
        assertTrue(recipeEdit instanceof RecipeEditActivity);
        assertEquals("Soup", text(recipeEdit, R.id.EditName));
        assertEquals("Ingredients", text(recipeEdit, R.id.ButtonOpenText));
        recipeEdit.finish();
        idle(300);

        assertEquals("pantry", listNamed("Cellar").getField("listtype"));
        assertEquals("todo", listNamed("Chores").getField("listtype"));
        assertEquals(1, orm().countOf(RecipeEntity.class).where("name = ? AND listtype = ?", "Soup", "recipe").get().intValue());
        assertTrue(rowNames(all).containsAll(Arrays.asList("Weekend trip", "Cellar", "Chores")));
    }

    @Test
    public void aListIsMadeCurrentFilteredSortedAndDeleted() {
        Activity all = openAllLists();
        // Each editor is closed at once, because only the new lists are needed.
        addList(all, "Shopping list", "Apples run").finish();
        addList(all, "To-do list", "Chores").finish();
        idle(300);

        // The current list is drawn bold; a tap on a list opens it, and the list opened becomes the current one.
        assertTrue(bold(all, "Groceries"));
        assertFalse(bold(all, "Apples run"));
        tapRow(all, "Apples run");
        Activity opened = followNextStarted();
        assertTrue(opened instanceof ShoppingListActivity);
        assertEquals("Apples run", text(opened, R.id.TitleText1));
        // Opening a list from All lists makes it the current list.
        assertEquals(listNamed("Apples run").getId(), orm().currentListId().longValue());
        opened.finish();
        idle(300);

        tapOverflow(all, "Filter");
        choose("To-do list");
        // The filter leaves only to-do lists, with the default one first and the new one after it.
        assertTrue(waitUntil(() -> rowNames(all).equals(Arrays.asList("My to-do list", "Chores"))));
        assertEquals("To-do list", text(all, R.id.TitleText1));
        assertEquals("Filter", text(all, R.id.TitleText2));
        tapOverflow(all, "Filter");
        choose("All lists");
        assertTrue(waitUntil(() -> rowNames(all).contains("Groceries")));

        tapOverflow(all, "Sort by name");
        // The wait ends when "Apples run" comes first. The lines below then check the whole order
        // against a case-insensitive sort of the same names.
        assertTrue(waitUntil(() -> rowNames(all).get(0).equals("Apples run")));
        List<String> sorted = new ArrayList<>(rowNames(all));
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, rowNames(all));

        contextMenu(all, "Chores", "Delete");
        assertTrue(waitUntil(() -> !rowNames(all).contains("Chores")));
        assertTrue(waitUntil(() -> orm().countOf(ListEntity.class).where("name = ?", "Chores").get() == 0));
    }

    static boolean bold(Activity all, String name) {
        Typeface f = ((TextView) row(all, name).findViewById(android.R.id.text1)).getTypeface();
        // A null typeface reads as not bold. Testing the BOLD bit also counts BOLD_ITALIC as bold.
        return f != null && (f.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void theFavoritesListCannotBeDeletedAndAnEmptyNameAddsNoList() {
        Activity all = openAllLists();
        long lists = orm().countOf(ListEntity.class).get();

        // Edit mode shows a delete button on every row; the favorites list (a system list) refuses it.
        click(all, R.id.ButtonEditTop);
        // The favorites list is the second row, which the next line confirms by its id.
        String favorites = rowNames(all).get(1);
        assertEquals(orm().favoritesListId(), ((ListEntity) list(all).getAdapter().getItem(1)).getId());
        tapInRow(all, favorites, R.id.ImageButtonDelete);
        // The refusal is a toast. The row and the list count stay the same.
        assertEquals("This record is part of the app and cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(rowNames(all).contains(favorites));
        assertEquals(lists, orm().countOf(ListEntity.class).get().longValue());
        click(all, R.id.ButtonEditTop);

        click(all, R.id.ButtonAddTop);
        choose("Shopping list");
        // An empty name opens no editor and adds no list.
        typeAndOk("");
        assertNull(peekNextStarted());
        assertEquals(lists, orm().countOf(ListEntity.class).get().longValue());
    }
}
