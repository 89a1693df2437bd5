package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fentavik.lib.MightyMenuItems;
import com.renvatro.main.Entity;

import org.robolectric.shadows.ShadowAlertDialog;

/** The user's taps on the pick list, history and search screens: drawer, overflow, popups, tree rows. */
class CatalogSteps {
    /**
     * AppHarness.startWithLocalAccount, then the host's part that a shared JVM leaves undone: GroceryProvider keeps its
     * instance in a static, so the ORM of this test (opened in the background as the Application starts) may have
     * initialized the provider left over from an earlier test instead of the one this test's host created, which then
     * blocks forever on its first URI lookup. Android creates the provider before the Application, so this never
     * happens there; here the current provider is initialized once more, as the ORM does when it opens.
     */
    static Activity startGroceries() {
        Activity list = startWithLocalAccount();
        com.fentavik.grocery.GroceryProvider.getInstance().init(orm());
        return list;
    }

    /** Taps the drawer entry with this title (a top entry, or an entry of the given parent entry when parent is not null). */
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
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((MightyMenuItems.MenuItem) adapter.getItem(i)).title())) {
                list.performItemClick(list, i, adapter.getItemId(i));
                idle(200);
                return;
            }
        }
        throw new AssertionError("no overflow entry " + title);
    }

    /** Taps the entry with this text in the popup list that shows now. */
    static void choose(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no popup showing");
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            if (text.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                idle(200);
                return;
            }
        }
        throw new AssertionError("no popup entry " + text + " in " + java.util.Arrays.toString(items));
    }

    /** Taps the button of the dialog that shows now (AlertDialog.BUTTON_POSITIVE, ...). */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no dialog showing");
        dialog.getButton(button).performClick();
        idle(200);
    }

    /** The group position of the tree row whose name is this one. */
    static int group(ExpandableListView tree, String name) {
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            if (name.equals(((Entity) adapter.getGroup(g)).field("name").get()))
                return g;
        throw new AssertionError("no group " + name);
    }

    /** The child position, under this group, of the row whose name is this one. */
    static int child(ExpandableListView tree, int g, String name) {
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int c = 0; c < adapter.getChildrenCount(g); c++)
            if (name.equals(((Entity) adapter.getChild(g, c)).field("name").get()))
                return c;
        throw new AssertionError("no row " + name);
    }

    /** Opens a group row with a tap, unless it shows open already. */
    static void expand(ExpandableListView tree, int g) {
        if (!tree.isGroupExpanded(g))
            tapGroup(tree, g);
        if (!tree.isGroupExpanded(g))
            throw new AssertionError("group did not open");
    }

    /** Taps a group row (expands or collapses it). */
    static void tapGroup(ExpandableListView tree, int g) {
        tree.performItemClick(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), tree.getExpandableListAdapter().getGroupId(g));
        idle(200);
    }

    /** Taps a child row. */
    static void tapChild(ExpandableListView tree, int g, int c) {
        tree.performItemClick(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), tree.getExpandableListAdapter().getChildId(g, c));
        idle(200);
    }

    /** Long-presses a list row (flat position) and taps the context menu entry with this title. */
    static void contextMenu(android.widget.AbsListView list, int flat, String title) {
        list.setSelection(flat);
        idle(200);
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        if (row == null)
            throw new AssertionError("row not on screen");
        list.showContextMenuForChild(row);
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no context menu");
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

    /** The flat position of the list row whose entity has this name. */
    static int row(android.widget.AbsListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Entity && ((Entity) item).hasField("name") && name.equals(((Entity) item).field("name").get()))
                return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** The view of the list row at this flat position, scrolled onto the screen. */
    static View rowView(android.widget.AbsListView list, int flat) {
        list.setSelection(flat);
        idle(200);
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        if (row == null)
            throw new AssertionError("row not on screen");
        return row;
    }

    /** Types this text into the one-field editor that shows now and taps OK. */
    static void type(String text) {
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no editor showing");
        android.widget.EditText field = dialog.findViewById(R.id.EditTextField);
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
    }
}
