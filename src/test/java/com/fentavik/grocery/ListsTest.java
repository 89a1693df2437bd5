package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.ListsSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.RecipeEntity;

import org.junit.Before;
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
public class ListsTest {
    @Before
    public void setUp() {
        freshProcess();
    }

    /** Starts the app and opens All lists from the drawer of the shopping list. */
    static Activity openAllLists() {
        Activity list = startWithLocalAccount();
        tapDrawer(list, null, "All lists");
        Activity all = followNextStarted();
        assertTrue(all instanceof ListOfListsActivity);
        return all;
    }

    /** On All lists: + , the list type, the name; returns the editor that opens for the new list. */
    static Activity addList(Activity all, String type, String name) {
        click(all, R.id.ButtonAddTop);
        assertEquals(Arrays.asList("Shopping list", "Pantry", "To-do list", "Recipe"), popupItems());
        choose(type);
        type(name);
        return followNextStarted();
    }

    static ListEntity listNamed(String name) {
        List<ListEntity> found = orm().select(ListEntity.class).where("name = ?", name).get();
        assertEquals("lists named " + name, 1, found.size());
        return found.get(0);
    }

    @Test
    public void aListOfEachTypeIsAddedRenamedAndEdited() {
        Activity all = openAllLists();
        assertEquals("All lists", text(all, R.id.TitleText1));
        assertTrue(names(all).containsAll(Arrays.asList("Groceries", "My pantry", "My to-do list")));

        Activity edit = addList(all, "Shopping list", "Weekend");
        assertTrue(edit instanceof ListEditActivity);
        assertEquals("Weekend", text(edit, R.id.EditName));
        assertTrue(shows(edit, R.id.MasterListWrapper));
        click(edit, R.id.EditNameWrapper);
        type("Weekend trip");
        assertEquals("Weekend trip", text(edit, R.id.EditName));
        ((android.view.View) edit.findViewById(R.id.CommentsTitle).getParent()).performClick(); // the comments block
        idle(200);
        type("for Saturday");
        assertEquals("for Saturday", text(edit, R.id.EditComments));
        edit.finish();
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
        assertTrue(recipeEdit instanceof RecipeEditActivity);
        assertEquals("Soup", text(recipeEdit, R.id.EditName));
        assertEquals("Ingredients", text(recipeEdit, R.id.ButtonOpenText));
        recipeEdit.finish();
        idle(300);

        assertEquals("pantry", listNamed("Cellar").getField("listtype"));
        assertEquals("todo", listNamed("Chores").getField("listtype"));
        assertEquals(1, orm().countOf(RecipeEntity.class).where("name = ? AND listtype = ?", "Soup", "recipe").get().intValue());
        assertTrue(names(all).containsAll(Arrays.asList("Weekend trip", "Cellar", "Chores")));
    }

    @Test
    public void aListIsMadeCurrentFilteredSortedAndDeleted() {
        Activity all = openAllLists();
        addList(all, "Shopping list", "Apples run").finish();
        addList(all, "To-do list", "Chores").finish();
        idle(300);

        // The current list is drawn bold; a tap on a list opens it, and the list opened becomes the current one.
        assertTrue(bold(rowText(all, "Groceries", android.R.id.text1)));
        assertFalse(bold(rowText(all, "Apples run", android.R.id.text1)));
        tapRow(all, "Apples run");
        Activity opened = followNextStarted();
        assertTrue(opened instanceof ShoppingListActivity);
        assertEquals("Apples run", text(opened, R.id.TitleText1));
        assertEquals(listNamed("Apples run").getId(), orm().currentListId().longValue());
        opened.finish();
        idle(300);

        tapOverflow(all, "Filter");
        choose("To-do list");
        idle(300);
        assertEquals(Arrays.asList("My to-do list", "Chores"), names(all));
        assertEquals("To-do list", text(all, R.id.TitleText1));
        assertEquals("Filter", text(all, R.id.TitleText2));
        tapOverflow(all, "Filter");
        choose("All lists");
        idle(300);
        assertTrue(names(all).contains("Groceries"));

        tapOverflow(all, "Sort by name");
        List<String> sorted = new ArrayList<>(names(all));
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, names(all));
        assertEquals("Apples run", names(all).get(0));

        contextMenu(all, "Chores", "Delete");
        assertFalse(names(all).contains("Chores"));
        waitUntil(() -> orm().countOf(ListEntity.class).where("name = ?", "Chores").get() == 0);
        assertEquals(0, orm().countOf(ListEntity.class).where("name = ?", "Chores").get().intValue());
    }

    static boolean bold(TextView t) {
        Typeface f = t.getTypeface();
        return f != null && (f.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void theFavoritesListCannotBeDeletedAndAnEmptyNameAddsNoList() {
        Activity all = openAllLists();
        long lists = orm().countOf(ListEntity.class).get();

        // Edit mode shows a delete button on every row; the favorites list (a system list) refuses it.
        click(all, R.id.ButtonEditTop);
        String favorites = names(all).get(1);
        assertEquals(orm().favoritesListId(), ((ListEntity) list(all).getAdapter().getItem(1)).getId());
        tapInRow(all, favorites, R.id.ImageButtonDelete);
        assertEquals("This record is part of the app and cannot be deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(names(all).contains(favorites));
        assertEquals(lists, orm().countOf(ListEntity.class).get().longValue());
        click(all, R.id.ButtonEditTop);

        click(all, R.id.ButtonAddTop);
        choose("Shopping list");
        type("");
        assertNull(peekNextStarted());
        assertEquals(lists, orm().countOf(ListEntity.class).get().longValue());
    }
}
