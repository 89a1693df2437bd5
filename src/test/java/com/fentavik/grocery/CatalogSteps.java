/*
 * Finds rows in an ExpandableListView by their entity's "name" field, turns group and child
 * positions into flat list positions, taps those rows, and checks items out through the app's
 * services. group and child give the positions that flat converts. expand and tapChild pass these,
 * along with the row view from rowAt, to performItemClick, the path a user's tap takes. A caller
 * usually finds and expands a group, then finds and taps a child under it.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.renvatro.main.Entity;

/** The trees of the pick list and history screens (groups and the rows under them), and checkouts. */
class CatalogSteps {
    /** The group position of the tree row whose name is this one. */
    static int group(ExpandableListView tree, String name) {
        // Linear scan over the adapter's groups. Each group object is cast to Entity, so an
        // adapter holding anything else fails with a ClassCastException. When names repeat, the
        // first match wins.
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            if (name.equals(((Entity) adapter.getGroup(g)).field("name").get()))
                return g;
        // Throwing instead of returning -1 makes a missing row fail the test with its name.
        throw new AssertionError("no group " + name);
    }

    /** The child position, under this group, of the row whose name is this one. */
    static int child(ExpandableListView tree, int g, String name) {
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        // Same scan as group, but only over the children of group g.
        for (int c = 0; c < adapter.getChildrenCount(g); c++)
            if (name.equals(((Entity) adapter.getChild(g, c)).field("name").get()))
                return c;
        throw new AssertionError("no row " + name);
    }

    /** The flat (list) position of a group row. */
    static int flat(ExpandableListView tree, int g) {
        // Packs the group index, then asks the view for that row's place among the rows it lists,
        // which include the children of open groups.
        return tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
    }

    /** The flat (list) position of a child row. */
    static int flat(ExpandableListView tree, int g, int c) {
        return tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
    }

    /** Opens a group row with a tap, unless it shows open already. */
    static void expand(ExpandableListView tree, int g) {
        if (!tree.isGroupExpanded(g)) {
            // The row view, flat position and group id are what the list's click handling receives
            // from a real tap. The idle gives the app time to react.
            tree.performItemClick(rowAt(tree, flat(tree, g)), flat(tree, g), tree.getExpandableListAdapter().getGroupId(g));
            idle(200);
        }
        // Checked again after the tap, so a group that will not open fails here rather than in a
        // later child lookup.
        if (!tree.isGroupExpanded(g))
            throw new AssertionError("group did not open");
    }

    /** Taps a child row. */
    static void tapChild(ExpandableListView tree, int g, int c) {
        tree.performItemClick(rowAt(tree, flat(tree, g, c)), flat(tree, g, c), tree.getExpandableListAdapter().getChildId(g, c));
        idle(200);
    }

    /** A checkout of these items from the current list, through the app's own list service. */
    static void checkOut(String... names) {
        // All items go into the list that is current when the checkout starts.
        long listId = orm().currentListId();
        for (String name : names) {
            // Each get() waits for that step to finish before the next one starts. The item is
            // checked by setting its checked flag to "1".
            AbsItemEntity item = orm().itemService().createNewItem(name, listId, ItemEntity.class).get();
            item.uiUpdate("Check", () -> item.isChecked().set("1")).get();
        }
        // The checkout runs only after every named item has been added and checked. The idle lets
        // the screens catch up.
        orm().listService().doCheckout(listId).get();
        idle(300);
    }
}
