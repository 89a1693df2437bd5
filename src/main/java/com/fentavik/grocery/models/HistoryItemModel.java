/*
 * Models rows of history_items, each tied to a receipt through receipt_id. queryReceiptItems
 * treats system receipt types 0, 1 and 2 as views over the whole history, deduplicated by name and
 * details. It treats any other type as a plain receipt_id filter. Items are copied to a shopping
 * list one at a time, or all items of a receipt inside one undo batch, and favorites and linking
 * are turned off for this model.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.lib.Analytics;

public class HistoryItemModel extends AbsItemModel {
	public static final String TABLE_NAME = "history_items";
	public static final String RECEIPT_ID = "receipt_id";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getParentFieldName() {
		return RECEIPT_ID;
	}
	
	@Override
	protected Uri getParentUri() {
		return new ReceiptModel().getUri();
	}
	
	@Override
	protected String[] getRequiredUndoFields() {
		return new String[] { "_id", RECEIPT_ID, "fullname" };
	}

	@Override
	public ItemModelFeatures features() {
		ItemModelFeatures basic = super.features();
		basic.isPriceCompare = false;
		basic.isLinkingSupported = false;
		basic.isShowLinkButton = false;
		return basic;
	}
	
	public DataSet openReceiptItems(long receiptId) {
		Cursor cursor = queryReceiptItems(receiptId);
		return internalOpen(cursor, getUri());
	}
	
	public Cursor queryReceiptItems(long receiptId) {
		Cursor cursor;
		// For types 0 to 2 the query methods ignore receiptId and read the whole table. Any other
		// return value selects only this receipt's rows, sorted by name.
		switch (ReceiptModel.getSystemReceiptType(receiptId)) {
		case 0: // all history
			cursor = queryAllHistoryItems(receiptId);
			break;
		case 1: // recent history
			cursor = queryRecentHistoryItems(receiptId);
			break;
		case 2: // top history
			cursor = queryTopHistoryItems(receiptId);
			break;
		default:
			cursor = query(getUri(), DEFAULT_PROJECTION,
					RECEIPT_ID + " = ?", new String[] { String.valueOf(receiptId) }, "name");
			break;
		}
		return cursor;
	}
	
	/**
	 * Only the highest _id of each name and details group is kept. For example, "milk"/"2%" rows
	 * with ids 4, 9 and 12 yield just row 12. Under SQL grouping, rows with NULL details form a
	 * single group.
	 */
	public Cursor queryAllHistoryItems(long receiptId) {
		// remove duplicates
		return query(getUri(), DEFAULT_PROJECTION,
				"_id IN (SELECT MAX(_id) FROM history_items GROUP BY name, details)", null, "name");
	}
	
	/**
	 * created is compared as text with datetime('now', '-30 days'), which is in UTC. This works
	 * only when created is stored in the same text format.
	 */
	public Cursor queryRecentHistoryItems(long receiptId) {
		// for items added in the last 30 days, remove duplicates
		return query(getUri(), DEFAULT_PROJECTION,
				"_id IN (SELECT MAX(_id) FROM history_items \r\n" + 
					"WHERE created > datetime('now', '-30 days') \r\n" + 
					"GROUP BY name, details)", null, "name");
	}
	
	/**
	 * The inner ORDER BY and LIMIT only decide which 20 groups survive. The outer query sorts the
	 * result by name, so a group seen 5 times and one seen 3 times come back in alphabetical
	 * order, and a group seen twice is dropped.
	 */
	public Cursor queryTopHistoryItems(long receiptId) {
		// for items added in the last 30 days
		// only display items added 3+ times
		// sort by occurrence, limit by 20
		return query(getUri(), DEFAULT_PROJECTION,
				"_id IN (SELECT MAX(_id) FROM history_items \r\n" + 
					"WHERE created > datetime('now', '-30 days') \r\n" + 
					"GROUP BY name, details \r\n" + 
					"HAVING COUNT(*) >= 3 \r\n" + 
					"ORDER BY COUNT(*) DESC \r\n" + 
					"LIMIT 20)", null, "name");
	}
	
	@Override
	public int deleteAll() {
		// The "1=1" selection matches every row, so the whole history is cleared through the
		// model's own delete.
		return delete(getUri(), "1=1", null);
	}
	
	@Override
	public boolean isItemInFavorites(long itemId) {
		// you can't add history items to favorites
		return false;
	}

	public void removeFromShoppingList(long srcItemId, long listId) {
		// The history row is opened only to read its fullname. Rows with that fullname are then
		// removed from listId, and change notification is sent for the history item's id.
		DataSet srcItem = this.newInstance().open(srcItemId);
		new ItemModel().removeByFullname(srcItem.getField("fullname"), listId);
		srcItem.close();
		notifyDataChanges(srcItemId);
	}

	@Override
	public void removeFavoriteFor(long itemId) {
		// you can't remove favorite for history items
	}
	
	public boolean addReceiptItemsToCurrentList(long receiptId, long listId) {
		// All copies form one undo batch. The finally block ends the batch even when a copy
		// throws. The method returns true whenever no exception escapes.
		UndoManager.startUndoBatch("Add history item");
		try {
			HistoryItemModel items = new HistoryItemModel();
			DataSet receiptItems = items.openReceiptItems(receiptId);
			while (receiptItems.moveToNext()) {
				this.copyToShoppingList(receiptItems.getId(), listId);
			}
			receiptItems.close();
		} finally {
			UndoManager.endUndoBatch();
		}
		
		// This is tracked once per receipt, not once per copied item.
		Analytics.trackAction("UI Action", "Add item", "History");

		return true;
	}

	@Override
	public long copyItemToShoppingList(DataSet srcItem, long dstListId, boolean force) {
		Analytics.trackAction("UI Action", "Add item", "History");
		return super.copyItemToShoppingList(srcItem, dstListId, force);
	}
	
	public void deleteSimilar(long historyItemId) {
		DataSet srcItem = this.newInstance().open(historyItemId);
		String name = srcItem.getField("name");
		String details = srcItem.getField("details");
		srcItem.close();
		
		// details is matched through IFNULL, so a null details value on the source row binds as
		// an empty string and matches rows with null or empty details.
		delete(getUri(), "_id IN (SELECT _id FROM history_items WHERE name = ? AND IFNULL(details, '') = ?)", new String[] { name, details == null ? "" : details });
	}
	
	// statics
	
	public static boolean isThereAnyHistory() {
		// This counts every row in history_items, whatever its receipt.
		long count = DatabaseHelper.queryLong("SELECT COUNT(*) FROM " + TABLE_NAME, null, 0);
		return count > 0;
	}

}
