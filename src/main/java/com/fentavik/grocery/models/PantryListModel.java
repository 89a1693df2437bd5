/*
 * Links shopping-list items to the pantry list, which is a row of the shared "lists" table tagged
 * with listtype "pantry" and flagged is_system. copyItemsFromList first indexes every pantry item
 * by full name, then walks the cart of a shopping list. For each cart item it either refreshes the
 * matching pantry item or adds a new one, as the pantry mode chosen in SettingsWrapper allows. The
 * three static mode checks read that setting on every call, so a change takes effect at once.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.ui.SettingsWrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PantryListModel extends AbsListingModel {

	/**
	 * Written into the listtype column on insert and used as the filter value in every pantry
	 * query here, so all of them must stay in step.
	 */
	private static final String TYPE_NAME = "pantry";
	
    /**
     * Values compared with SettingsWrapper.getPantryMode(): 0 means neither update nor add, 1
     * means only update existing pantry items, and 2 means update and also add missing ones.
     */
    public static final long PANTRY_MODE_DONT_UPDATE = 0;
    public static final long PANTRY_MODE_UPDATE = 1;
    public static final long PANTRY_MODE_UPDATE_FULL = 2;
	
	@Override
	protected String getTypeName() {
		return TYPE_NAME;
	}

	@Override
	public int getChildrenCount(long listId) {
		return 0;
	}
	
	@Override
	public String getTableName() {
		return "lists";
	}
	
	@Override
	protected void onBeforeInsert(ContentValues values) {
		super.onBeforeInsert(values);
		// Tags every row inserted through this model so that systemPantryListId and the list_id
		// subquery in copyItemsFromList can find it.
		values.put("listtype", TYPE_NAME);
	}
	
	/**
	 * A positive override wins; otherwise this reads the id of the is_system pantry row, and
	 * queryLong's last argument (0) is what comes back when there is no such row.
	 */
	public static long systemPantryListId() {
        if (_overrideSystemPantryListId > 0)
            return _overrideSystemPantryListId;
        return DatabaseHelper.queryLong("SELECT _id FROM lists WHERE listtype = ? AND is_system = 1 ", new String[] {TYPE_NAME}, 0);
    }
    
    /**
     * Only values above 0 take effect; 0 or a negative value falls back to the database lookup.
     */
    public static long _overrideSystemPantryListId = 0;
    	
    public boolean copyItemsFromList(long listId) {
        return copyItemsFromList(listId, systemPantryListId());
    }
    
    /**
     * The pantry cursor is opened once and stays open for the whole walk, because matches are
     * found again by their remembered cursor positions rather than by id; pantryListId is used
     * only for newly added items.
     */
    public boolean copyItemsFromList(long listId, long pantryListId) {
        Map<String, Integer> itemsMap = new HashMap<String, Integer>();

        // Matches are searched across items of every pantry-type list, not only pantryListId.
        final String where = "list_id IN (SELECT _id FROM lists WHERE listtype = ?)";
        final PantryItemModel pantry = new PantryItemModel();
        // Ordering by order_idx means the position kept for a repeated full name is that of the
        // entry with the lowest order_idx.
        pantry.open(where, new String[] {PantryListModel.TYPE_NAME}, "order_idx");
        try {
            // Remember the cursor position of the first pantry item for each full name
            while (pantry.moveToNext()) {
                String pantryItemFullName = pantry.getFullName();
                Integer position = pantry.getPosition();
                if (!itemsMap.containsKey(pantryItemFullName)) {
                    itemsMap.put(pantryItemFullName, position);
                }
            }

            final ItemModel itemsIterator = new ItemModel();
            itemsIterator.openCartList(listId);

            try {
                while (itemsIterator.moveToNext()) {
                    String fullName = itemsIterator.getFullName();
                    if (itemsMap.containsKey(fullName)) {
                        // In mode 1 or 2 a match is refreshed; in mode 0 a matching item is left
                        // untouched.
                        if (isUpdatePantry()) {
                            Integer pantryTempItemId = itemsMap.get(fullName);
                            //Calculate new qty
                            pantry.moveToPosition(pantryTempItemId);
                            pantry.startTransaction();
                            try {

                                if (pantry.isEstimateQuantity()) {
                                    Float newRate = pantry.calcEstimatedConsumptionRate();
                                    if (newRate != null) {
                                        pantry.setField("consumption_rate", newRate.floatValue());
                                    }
                                    pantry.setField("start_date", new Date());
                                }
                                // Restocks the item to its target, e.g. target_qty 4 sets quantity
                                // to 4 whatever it was before.
                                pantry.setField("quantity", pantry.getField("target_qty"));
                            } finally {
                                // Commit sits in finally, so the writes are committed even if the
                                // rate calculation throws.
                                pantry.commit();                        
                            }
                        }
                    } else if (isAddToPantry()) {

                        final PantryItemModel itemPantry = new PantryItemModel();
                        // The flag is static and shared, so it is cleared in finally; otherwise an
                        // exception in commit would leave it set for later inserts.
                        PantryItemModel._isCopyingExistingItem = true;
                        try {
                            itemPantry.setField("list_id", pantryListId);
                            itemPantry.copyFieldsUnsafe(itemsIterator, PantryItemModel.PANTRY_COPY_FIELDS);
                            itemPantry.setField("start_date", new Date());                                
                            // The amount bought becomes the new item's target quantity.
                            itemPantry.setField("target_qty", itemsIterator.getField("quantity"));
                            itemPantry.commit();
                        } finally {
                            PantryItemModel._isCopyingExistingItem = false;
                            itemPantry.close();
                        }
                    }
                }
            } finally {
                itemsIterator.close();
            }
        } finally {
            pantry.close();
        }
        // Returns true on every path that does not throw.
        return true;
	}
    
    public static boolean isDontUpdatePantry() {
        return SettingsWrapper.getPantryMode() == PANTRY_MODE_DONT_UPDATE;
    }
    public static boolean isUpdatePantry() {
        // Example: mode 2 makes both isUpdatePantry and isAddToPantry true, while mode 1 makes
        // only isUpdatePantry true.
        return SettingsWrapper.getPantryMode() == PANTRY_MODE_UPDATE || SettingsWrapper.getPantryMode() == PANTRY_MODE_UPDATE_FULL;
    }
    public static boolean isAddToPantry() {
        return SettingsWrapper.getPantryMode() == PANTRY_MODE_UPDATE_FULL;
    }
}
