package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.lib.MightyMenuItems;
import com.renvatro.main.Entity;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The user's taps on the lists, recipes and meals screens: drawer, overflow, popups, the one-field editor, list rows. */
class ListsSteps {
    /**
     * Forgets what these screens keep in static fields (last recipe, last to-do list, meals week, plan days, "Recipes
     * opens the ingredients"), as a new process of the app would; Robolectric keeps static fields from test to test.
     */
    static void freshProcess() {
        TaltaLioDispatcher.mLastScreenIngredients = false;
        com.fentavik.grocery.activities.TodoActivity._lastTodoId = 0;
        setStatic(com.fentavik.grocery.activities.RecipeIngredientsActivity.class, "_lastRecipeId", null);
        setStatic(com.fentavik.grocery.activities.MealsActivity.class, "mCurrentRange", null);
        setStatic(com.fentavik.grocery.activities.MealPlanActivity.class, "mDefaultPlanForDays", 7);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the drawer entry with this title (a top entry, or an entry under the given parent entry). */
    static void tapDrawer(Activity a, String parent, String title) {
        ExpandableListView tree = a.findViewById(R.id.LeftDrawerTree);
        waitUntil(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            MightyMenuItems.MenuItem group = (MightyMenuItems.MenuItem) adapter.getGroup(g);
            if (parent == null && title.equals(group.title())) {
                tree.performItemClick(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), adapter.getGroupId(g));
                idle(200);
                return;
            }
            if (parent != null && parent.equals(group.title())) {
                tree.expandGroup(g);
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    if (title.equals(((MightyMenuItems.MenuItem) adapter.getChild(g, c)).title())) {
                        tree.performItemClick(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), adapter.getChildId(g, c));
                        idle(200);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    /** Opens the overflow drawer and taps the entry with this title. */
    static void tapOverflow(Activity a, String title) {
        click(a, R.id.ButtonOverflow);
        idle(300);
        ListView list = a.findViewById(R.id.RightDrawer);
        ListAdapter adapter = list.getAdapter();
        List<String> seen = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            String t = ((MightyMenuItems.MenuItem) adapter.getItem(i)).title();
            seen.add(t);
            if (title.equals(t)) {
                list.performItemClick(list, i, adapter.getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("no overflow entry " + title + " in " + seen);
    }

    static AlertDialog showingDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no dialog showing");
        return dialog;
    }

    static String title(Object item) {
        if (item instanceof MightyMenuItems.MenuItem)
            return ((MightyMenuItems.MenuItem) item).title();
        if (item instanceof android.view.MenuItem)
            return String.valueOf(((android.view.MenuItem) item).getTitle());
        return String.valueOf(item);
    }

    /** The entries of the popup list that shows now. */
    static List<String> popupItems() {
        ListView lv = showingDialog().getListView();
        List<String> result = new ArrayList<>();
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++)
            result.add(title(lv.getAdapter().getItem(i)));
        return result;
    }

    /** Taps the entry with this text in the popup list that shows now (a multi-choice entry toggles). */
    static void choose(String text) {
        AlertDialog dialog = showingDialog();
        List<String> items = popupItems();
        int i = items.indexOf(text);
        if (i < 0)
            throw new AssertionError("no popup entry " + text + " in " + items);
        shadowOf(dialog).clickOnItem(i);
        idle(300);
    }

    /** Taps the entry with this title and this comment (the grey second line) in the popup list that shows now. */
    static void choose(String text, String comment) {
        AlertDialog dialog = showingDialog();
        ListView lv = dialog.getListView();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            MightyMenuItems.MenuItem item = (MightyMenuItems.MenuItem) lv.getAdapter().getItem(i);
            seen.add(item.title() + " / " + item.comment());
            if (text.equals(item.title()) && comment.equals(item.comment())) {
                shadowOf(dialog).clickOnItem(i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no popup entry " + text + " / " + comment + " in " + seen);
    }

    /** Taps a button of the dialog that shows now (AlertDialog.BUTTON_POSITIVE, ...). */
    static void answer(int button) {
        showingDialog().getButton(button).performClick();
        idle(300);
    }

    /** Types this text into the one-field editor that shows now and taps OK. */
    static void type(String text) {
        idle(200);
        AlertDialog dialog = showingDialog();
        EditText field = dialog.findViewById(R.id.EditTextField);
        if (field == null)
            throw new AssertionError("the dialog that shows is no one-field editor");
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(400);
    }

    /** Adds an item on an item list (shopping list, favorites, pantry): the + button, the name, the panel's add. */
    static void addByLookup(Activity a, String name) {
        if (visibleView(a.getWindow().getDecorView(), R.id.ItemLookupWrapper) == null)
            click(a, R.id.ButtonAddTop);
        ((EditText) a.findViewById(R.id.EditItemLookup)).setText(name);
        idle(300);
        click(a, R.id.ButtonAddItemLookup);
        waitUntil(() -> names(a).contains(name));
        if (visibleView(a.getWindow().getDecorView(), R.id.ButtonCloseItemLookup) != null)
            click(a, R.id.ButtonCloseItemLookup);
    }

    /** The list of the screen, once it has finished loading. */
    static ListView list(Activity a) {
        ListView list = a.findViewById(android.R.id.list);
        idle(300);
        return list;
    }

    /** The names of the rows the list shows (as the rows format them), top to bottom. */
    static List<String> names(Activity a) {
        ListView list = list(a);
        List<String> result = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Entity && ((Entity) item).hasField("name"))
                result.add(((Entity) item).formatField("name"));
        }
        return result;
    }

    /** The flat position of the row whose entity shows this name. */
    static int row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Entity && ((Entity) item).hasField("name") && name.equals(((Entity) item).formatField("name")))
                return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** The view of the row whose entity has this name, scrolled onto the screen. */
    static View rowView(Activity a, String name) {
        ListView list = list(a);
        int flat = row(list, name);
        list.setSelection(flat);
        idle(200);
        View v = list.getChildAt(flat - list.getFirstVisiblePosition());
        if (v == null)
            throw new AssertionError("row not on screen: " + name);
        return v;
    }

    /** Taps the row with this name. */
    static void tapRow(Activity a, String name) {
        ListView list = list(a);
        int flat = row(list, name);
        View v = rowView(a, name);
        list.performItemClick(v, flat, list.getAdapter().getItemId(flat));
        idle(300);
    }

    /** Taps the view with this id inside the row with this name. */
    static void tapInRow(Activity a, String name, int id) {
        View v = visibleView(rowView(a, name), id);
        if (v == null)
            throw new AssertionError("no visible " + a.getResources().getResourceEntryName(id) + " in row " + name);
        v.performClick();
        idle(300);
    }

    /** Long-presses the row with this name and taps the context menu entry with this title. */
    static void contextMenu(Activity a, String name, String title) {
        ListView list = list(a);
        View v = rowView(a, name);
        list.showContextMenuForChild(v);
        idle(200);
        AlertDialog dialog = showingDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence t = ((android.view.MenuItem) adapter.getItem(i)).getTitle();
            seen.append(t).append("; ");
            if (title.contentEquals(t)) {
                shadowOf(dialog).clickOnItem(i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title + " in " + seen);
    }

    /** The text of the visible view with this id, or null. */
    static String text(Activity a, int id) {
        View v = visibleView(a.getWindow().getDecorView(), id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** The text of the view with this id inside the row with this name. */
    static TextView rowText(Activity a, String name, int id) {
        return (TextView) rowView(a, name).findViewById(id);
    }

    static boolean shows(Activity a, int id) {
        return visibleView(a.getWindow().getDecorView(), id) != null;
    }
}
