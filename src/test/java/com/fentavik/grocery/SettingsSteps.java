package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.lib.MightyMenuItems;
import com.renvatro.main.Entity;

import org.robolectric.shadows.ShadowAlertDialog;

/** The user's taps on the settings, help, aisles, units, barcodes and accounts screens: drawers, rows, popups. */
class SettingsSteps {
    /**
     * AppHarness.startWithLocalAccount, then the provider's URI table filled on the provider this test created.
     * Robolectric keeps GroceryProvider's static instance between the tests of one run, so the app, opening its
     * database before the test creates the provider, may fill the previous test's provider (MightyORM:371) and leave
     * this one's table unfilled, and every edit screen then waits on it. On a device the provider exists before
     * the app starts.
     */
    static Activity start() {
        Activity list = startWithLocalAccount();
        GroceryProvider.getInstance().init(orm());
        return list;
    }

    /** The Back key, pressed and released. */
    static void pressBack(Activity a) {
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        idle(300);
    }

    /** Slides a drawer open, as a swipe or the drawer button does (without the animation, which needs frames drawn). */
    static void openDrawer(Activity a, int gravity) {
        DrawerLayout drawers = a.findViewById(R.id.DrawerLayout);
        drawers.openDrawer(gravity, false);
        idle(200);
    }

    /** Slides a drawer shut (as its close animation ends). */
    static void closeDrawer(Activity a, int gravity) {
        DrawerLayout drawers = a.findViewById(R.id.DrawerLayout);
        drawers.closeDrawer(gravity, false);
        idle(100);
    }

    /** Taps the left drawer's entry with this title (a top entry). */
    static void tapDrawer(Activity a, String title) {
        openDrawer(a, Gravity.LEFT);
        ExpandableListView tree = a.findViewById(R.id.LeftDrawerTree);
        waitUntil(() -> tree.getExpandableListAdapter() != null && tree.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (title.equals(((MightyMenuItems.MenuItem) adapter.getGroup(g)).title())) {
                tree.performItemClick(tree, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), adapter.getGroupId(g));
                idle(200);
                closeDrawer(a, Gravity.LEFT);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + title + " in " + drawerTitles(a));
    }

    /** The titles of the left drawer's top entries. */
    static java.util.List<String> drawerTitles(Activity a) {
        ExpandableListView tree = a.findViewById(R.id.LeftDrawerTree);
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
            titles.add(((MightyMenuItems.MenuItem) adapter.getGroup(g)).title());
        return titles;
    }

    /** Opens the overflow drawer and taps the entry with this title. */
    static void tapOverflow(Activity a, String title) {
        openDrawer(a, Gravity.RIGHT);
        ListView list = a.findViewById(R.id.RightDrawer);
        tapMenuRow(list, title);
        closeDrawer(a, Gravity.RIGHT);
    }

    /** Taps the row of a menu list (Settings, Help, the overflow) with this title. */
    static void tapMenuRow(ListView list, String title) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            String t = ((MightyMenuItems.MenuItem) adapter.getItem(i)).title();
            seen.append(t).append("; ");
            if (title.equals(t)) {
                list.performItemClick(list, i, adapter.getItemId(i));
                idle(200);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + seen);
    }

    /** Taps the row with this title on a Settings-like screen (its list of rows). */
    static void tapRow(Activity a, String title) {
        tapMenuRow(a.findViewById(android.R.id.list), title);
    }

    /** The latest dialog, which must be showing. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            throw new AssertionError("no dialog showing");
        return dialog;
    }

    /** The entries of the plain or multiple-choice list the dialog that shows now offers. */
    static java.util.List<String> popupItems() {
        java.util.List<String> items = new java.util.ArrayList<>();
        for (CharSequence item : shadowOf(dialog()).getItems())
            items.add(String.valueOf(item));
        return items;
    }

    /** Taps the entry with this text in the popup list that shows now (plain or menu-item lists). */
    static void choose(String text) {
        AlertDialog dialog = dialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String t = item instanceof MightyMenuItems.MenuItem ? ((MightyMenuItems.MenuItem) item).title()
                    : item instanceof android.view.MenuItem ? String.valueOf(((android.view.MenuItem) item).getTitle())
                    : String.valueOf(item);
            seen.append(t).append("; ");
            if (text.equals(t)) {
                shadowOf(dialog).clickOnItem(i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no popup entry " + text + " in " + seen);
    }

    /** Taps the button of the dialog that shows now (AlertDialog.BUTTON_POSITIVE, ...). */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle(300);
    }

    /** Types into the one-field editor that shows now and taps OK. */
    static void typeAndOk(String text) {
        AlertDialog dialog = dialog();
        EditText field = dialog.findViewById(R.id.EditTextField);
        field.setText(text);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** The names of the entities the list shows, top to bottom (all rows, not only those on screen). */
    static java.util.List<String> rowNames(Activity a) {
        AbsListView list = a.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Entity)
                names.add(((Entity) adapter.getItem(i)).field("name").get());
        return names;
    }

    /** The row of an entity list whose entity has this name, scrolled onto the screen. */
    static View rowOf(Activity a, String name) {
        AbsListView list = a.findViewById(android.R.id.list);
        int position = rowNames(a).indexOf(name);
        if (position < 0)
            throw new AssertionError("no row " + name + " in " + rowNames(a));
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle(200);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps a list row as a finger does (the list's item click). */
    static void tapListRow(Activity a, String name) {
        AbsListView list = a.findViewById(android.R.id.list);
        View row = rowOf(a, name);
        int position = rowNames(a).indexOf(name);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(300);
    }

    /** Taps the list row at this position. */
    static void tapRowAt(Activity a, int position) {
        AbsListView list = a.findViewById(android.R.id.list);
        list.setSelection(position);
        idle(200);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle(300);
    }

    /** Taps a view inside the row of this entity (its checkbox, its delete button, ...). */
    static void tapInRow(Activity a, String name, int id) {
        rowOf(a, name).findViewById(id).performClick();
        idle(300);
    }

    /** Long-presses the row of this entity and taps the context menu entry with this title. */
    static void contextMenu(Activity a, String name, String title) {
        AbsListView list = a.findViewById(android.R.id.list);
        list.showContextMenuForChild(rowOf(a, name));
        idle(200);
        choose(title);
    }

    /** Adds an item to the shopping list the way a user does: the + button, the name, the lookup's add button. */
    static void addByLookup(Activity list, String name) {
        if (visibleView(list.getWindow().getDecorView(), R.id.ItemLookupWrapper) == null)
            click(list, R.id.ButtonAddTop);
        ((EditText) list.findViewById(R.id.EditItemLookup)).setText(name);
        idle(300);
        click(list, R.id.ButtonAddItemLookup);
        waitUntil(() -> rowNames(list).contains(name));
    }

    /** Drags a row by its handle (edit mode) and drops it on the row that shows another name. */
    static void drag(Activity a, String name, String onto) {
        AbsListView list = a.findViewById(android.R.id.list);
        View target = rowOf(a, onto);
        View row = rowOf(a, name);
        if (target != rowOf(a, onto))
            throw new AssertionError("rows " + name + " and " + onto + " are not on screen together");
        View handle = row.findViewById(android.R.id.icon2);
        int[] listAt = new int[2], handleAt = new int[2];
        list.getLocationOnScreen(listAt);
        handle.getLocationOnScreen(handleAt);
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float toY = target.getTop() + target.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 5, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, toY, 0));
        idle(300);
    }

    /** Taps the field whose value shows in the view with this id (its row), as a user taps a field to edit it. */
    static void tapField(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
        idle(200);
    }

    static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }
}
