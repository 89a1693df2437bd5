package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.renvatro.main.EntityList;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps a user takes on the shopping list, for ShoppingListTest and ItemEditTest. */
public class ShoppingSteps {
    /**
     * AppHarness.startWithLocalAccount, with the per-list sort options cache (static in ListEntity, so it outlives a
     * test in the shared JVM and would give this test's lists, which have the same ids, another test's sorting) emptied
     * first, as it is in a fresh process.
     */
    public static Activity start() {
        ListEntity.clearSortOptionsCache();
        return startWithLocalAccount();
    }

    /** Opens the lookup panel with the + button, types the name and taps its add button. */
    public static void addByLookup(Activity list, String name) {
        if (visibleView(list.getWindow().getDecorView(), R.id.ItemLookupWrapper) == null)
            click(list, R.id.ButtonAddTop);
        type(list, R.id.EditItemLookup, name);
        click(list, R.id.ButtonAddItemLookup);
        waitUntil(() -> row(list, name) != null);
    }

    public static void type(Activity activity, int id, String text) {
        EditText edit = (EditText) activity.findViewById(id);
        edit.setText(text);
        idle(300);
    }

    /** The item list's row that shows this name, or null. */
    public static View row(Activity list, String name) {
        ListView lv = list.findViewById(android.R.id.list);
        if (lv.getVisibility() != View.VISIBLE)
            return null;
        for (int i = 0; i < lv.getChildCount(); i++) {
            View r = lv.getChildAt(i);
            TextView t = r.findViewById(android.R.id.text1);
            if (t != null && t.getVisibility() == View.VISIBLE && name.contentEquals(t.getText()))
                return r;
        }
        return null;
    }

    public static String rowText(Activity list, String name, int id) {
        View r = row(list, name);
        TextView t = r == null ? null : r.findViewById(id);
        return t == null || t.getVisibility() != View.VISIBLE ? null : t.getText().toString();
    }

    /** Taps the view with this id in the row that shows the name. */
    public static void tapInRow(Activity list, String name, int id) {
        View r = row(list, name);
        if (r == null)
            throw new AssertionError("no row " + name);
        View v = r.findViewById(id);
        if (v == null || v.getVisibility() != View.VISIBLE)
            throw new AssertionError("no visible " + list.getResources().getResourceEntryName(id) + " in row " + name);
        v.performClick();
        idle(300);
    }

    /** Long-presses the row, as a user does to open its context menu. */
    public static void longPressRow(Activity list, String name) {
        View r = row(list, name);
        if (r == null)
            throw new AssertionError("no row " + name);
        ListView lv = list.findViewById(android.R.id.list);
        lv.showContextMenuForChild(r);
        idle(200);
    }

    public static ItemEntity item(String name) {
        EntityList<ItemEntity> items = orm().select(ItemEntity.class).where("name = ?", name).get();
        return items.size() == 0 ? null : items.get(0);
    }

    public static long countItems(String name) {
        return orm().countOf(ItemEntity.class).where("name = ?", name).get();
    }

    /**
     * Opens the item's editor with the row's expand button, or where the row shows a price or quantity in its place,
     * with that column; then waits until the editor shows the item.
     */
    public static Activity openEditor(Activity list, String name) {
        View expand = row(list, name).findViewById(R.id.ImageButtonExpand);
        tapInRow(list, name, expand.getVisibility() == View.VISIBLE ? R.id.ImageButtonExpand : R.id.ColumnWrapper2);
        Activity edit = followNextStarted();
        waitUntil(() -> visibleView(edit.getWindow().getDecorView(), R.id.MainWrapper) != null);
        return edit;
    }

    /** Types the value into the open one-field editor (SimpleTextEditor) and taps OK. */
    public static void answerTextEditor(String value) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextField) != null);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.EditTextField)).setText(value);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /** Picks the option with this text in the open list dialog (a menu, a single or multiple choice). */
    public static void pickInDialog(String option) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = dlg.getListView();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            all.append(o).append("|");
            if (option.contentEquals(String.valueOf(o))) {
                shadowOf(lv).performItemClick(i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no option " + option + " in the dialog: " + all);
    }

    public static String text(Activity activity, int id) {
        TextView t = (TextView) visibleView(activity.getWindow().getDecorView(), id);
        return t == null ? null : t.getText().toString();
    }

    /** Opens the overflow menu (the right drawer) and taps the entry with this title. */
    public static void overflowCommand(Activity activity, int titleRes) {
        String title = activity.getString(titleRes);
        openOverflow(activity);
        ListView drawer = activity.findViewById(R.id.RightDrawer);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View v = drawer.getAdapter().getView(i, null, drawer);
            TextView t = v.findViewById(android.R.id.text1);
            String s = t == null ? "" : t.getText().toString();
            all.append(s).append("|");
            if (title.equals(s)) {
                drawer.performItemClick(v, i, drawer.getAdapter().getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("no overflow entry " + title + ": " + all);
    }

    /** Taps the positive button of the open dialog (a question, a multiple choice). */
    public static void answerYes() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    /**
     * Opens the right drawer (the overflow menu) with its button. The drawer's slide is not animated under Robolectric,
     * so its views are used while it is still sliding in.
     */
    public static void openOverflow(Activity activity) {
        click(activity, R.id.ButtonOverflow);
        idle(200);
    }

    /** Taps the button with this id in the overflow drawer (Undo, Settings, Help, Close). */
    public static void overflowButton(Activity activity, int id) {
        openOverflow(activity);
        activity.findViewById(R.id.RightDrawerWrapper).findViewById(id).performClick();
        idle(300);
    }

    /** Types the start of a name in the lookup panel and picks the catalog product with this name. */
    public static void addFromCatalog(Activity list, String typed, String product) {
        if (visibleView(list.getWindow().getDecorView(), R.id.ItemLookupWrapper) == null)
            click(list, R.id.ButtonAddTop);
        type(list, R.id.EditItemLookup, typed);
        ListView options = list.findViewById(R.id.LookupOptionsList);
        waitUntil(() -> optionRow(options, product) != null);
        View v = optionRow(options, product);
        if (v == null)
            throw new AssertionError("no product " + product + " offered for " + typed);
        int pos = options.getPositionForView(v);
        options.performItemClick(v, pos, options.getItemIdAtPosition(pos));
        waitUntil(() -> row(list, product) != null);
    }

    static View optionRow(ListView options, String product) {
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView t = options.getChildAt(i).findViewById(android.R.id.text1);
            if (t != null && product.contentEquals(t.getText()))
                return options.getChildAt(i);
        }
        return null;
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    public static void contextCommand(Activity list, String name, int titleRes) {
        longPressRow(list, name);
        pickInDialog(list.getString(titleRes));
    }

    /** Opens Sort and filter from the overflow menu, taps these views of the dialog in order and taps OK. */
    public static void sortAndFilter(Activity list, int... tapIds) {
        overflowCommand(list, R.string.title_sort_and_filter);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        for (int id : tapIds)
            dlg.findViewById(id).performClick();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    /** The names in the item rows, top to bottom. */
    public static java.util.List<String> rowNames(Activity list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        ListView lv = list.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(android.R.id.text1);
            if (t != null && t.getVisibility() == View.VISIBLE)
                names.add(t.getText().toString());
        }
        return names;
    }

    /** Drags the row by its handle (edit mode) up to the top of the list and lets it go. */
    public static void dragRowToTop(Activity list, String name) {
        ListView lv = list.findViewById(android.R.id.list);
        View r = row(list, name);
        View handle = r.findViewById(android.R.id.icon2);
        if (handle.getVisibility() != View.VISIBLE)
            throw new AssertionError("no drag handle on " + name);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = r.getTop() + r.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (float yy = y; yy > 0; yy -= 10)
            lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x, yy, 0));
        lv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x, 1, 0));
        idle(500);
    }
}
