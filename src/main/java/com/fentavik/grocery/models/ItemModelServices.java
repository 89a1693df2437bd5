/*
 * Remaps one list's items onto aisle copies owned by that list, inside a single undo batch. After
 * aisles are customized for the list, each item whose aisle is not one of the list's own is
 * pointed at the copy whose parent_id is the old aisle, and a missing copy is created first. Once
 * every item is mapped, parent_id is cleared on all of the list's aisles, so those links serve
 * only as a lookup during this method.
 */
package com.fentavik.grocery.models;

import com.fentavik.lib.MightyLog;

public class ItemModelServices extends ItemModel {
	public static void setListAsPickList(long listId) {
		UndoManager.startUndoBatch("Set list as Pick list");
		try {
			AisleModel.customizeAislesForList(listId, false); //create items aisle customization in the list
			
			AisleModel newAisles = new AisleModel();
			newAisles.open("list_id = ?", new String[] { String.valueOf(listId) });
			
			ItemModel items = new ItemModel();
			items.open("list_id = ?", new String[] { String.valueOf(listId) });
			items._isNoDatabaseCommits = false;
			items.setBackgroundQueries(false);
			
			while (items.moveToNext()) {
				long oldAisleId = items.getFieldLong("aisle_id");
				// If the item's aisle_id is already one of the list's aisles, the item is left
				// unchanged.
				if (!newAisles.find("_id", oldAisleId)) {
					// the item's aisle is not one of the list's customized aisles, map it to its customization
					long foundAisleId = 0;
					if (!newAisles.find("parent_id", oldAisleId)) {
						// no customization for the aisle, let's create it
						AisleModel srcAisle = new AisleModel();
						srcAisle.open(oldAisleId);
						AisleModel dstAisle = new AisleModel();
						dstAisle.setName(srcAisle.getName());
						dstAisle.setField("parent_id", oldAisleId);
						dstAisle.setField("list_id", listId);
						dstAisle.commit();
						
						foundAisleId = dstAisle.getId();
						MightyLog.d("debug", "Created aisle: " + srcAisle.getName() + ", parent=" + oldAisleId);
						dstAisle.close();
						srcAisle.close();
						// Reopening the aisles lets later items in the same old aisle find the new
						// copy by parent_id. For example, two items in aisle 4 create one copy,
						// not two.
						newAisles.open("list_id = ?", new String[] { String.valueOf(listId) });
					} else
						foundAisleId = newAisles.getId();
					
					// The assignment happens only when a positive id was found or created.
					if (foundAisleId > 0)
						items.setField("aisle_id", foundAisleId);
				}
			}
			
			items.close();
			newAisles.close();
			
			// Clearing parent_id comes last, because the loop above needs it to find each copy.
			newAisles.update("parent_id", null, "list_id = ?", new String[] { String.valueOf(listId) });
		} finally {
			UndoManager.endUndoBatch();
		}
	}
}
