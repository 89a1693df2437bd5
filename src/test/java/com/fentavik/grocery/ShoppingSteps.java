/*
 * Helpers the tests share to read items by name through orm() and to drive the list screen. item
 * and countItems query ItemEntity rows by exact name. openEditor must see the row before it reads
 * the row's expand button, so it waits for the row first. It returns the editor only after the
 * editor's main wrapper shows, so callers can use its views at once. sortAndFilter taps the given
 * dialog views in the order passed.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.fentavik.grocery.entities.ItemEntity;
import com.renvatro.main.EntityList;

/** Steps a user takes on the shopping list and in the item editor, and the items they leave in the database. */
class ShoppingSteps {
    static ItemEntity item(String name) {
        EntityList<ItemEntity> items = orm().select(ItemEntity.class).where("name = ?", name).get();
        // Gives null when no item has the name; when several share it, gives the first row the
        // query returns.
        return items.size() == 0 ? null : items.get(0);
    }

    static long countItems(String name) {
        return orm().countOf(ItemEntity.class).where("name = ?", name).get();
    }

    /**
     * Opens the item's editor with the row's expand button, or where the row shows a price or quantity in its place,
     * with that column; then waits until the editor shows the item.
     */
    static Activity openEditor(Activity list, String name) {
        waitUntil(() -> row(list, name) != null);
        boolean expand = row(list, name).findViewById(R.id.ImageButtonExpand).getVisibility() == View.VISIBLE;
        tapInRow(list, name, expand ? R.id.ImageButtonExpand : R.id.ColumnWrapper2);
        Activity edit = followNextStarted();
        // Returns only once MainWrapper is shown, so a caller's next tap lands on a ready editor.
        waitUntil(() -> shows(edit, R.id.MainWrapper));
        return edit;
    }

    /** Opens Sort and filter from the overflow menu, taps these views of the dialog in order and taps OK. */
    static void sortAndFilter(Activity list, int... tapIds) {
        tapOverflow(list, "Sort and filter");
        AlertDialog dialog = dialog();
        for (int id : tapIds)
            dialog.findViewById(id).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        idle(200);
    }
}
