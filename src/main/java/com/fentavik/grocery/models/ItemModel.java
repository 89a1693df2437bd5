/*
 * Models shopping-list rows of the items table, whose parent is a list. Before an update, a linked
 * row moving to another list gets a fresh UID, and its old UID is written as a cemetery record.
 * Two restorers turn incoming records into rows: the pull restorer replaces one list's contents,
 * and the incremental restorer maps aisle and list UIDs to local ids. openListForSync and
 * openListForInstantSync produce records carrying the aisle_uid and list_uid columns those
 * restorers read. Updates are pushed by fullname to linked favorite and product rows.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.db.CemeteryRecord;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;

public class ItemModel extends AbsItemModel {
	/** field that contains UID for an aisle */
	public final static String AISLE_UID = "aisle_uid";

	@Override
	public String getParentFieldName() {
		return "list_id";
	}
	
	@Override
	protected Uri getParentUri() {
		return new ListModel().getUri();
	}

	@Override
	public ItemModelFeatures features() {
		ItemModelFeatures result = super.features();
		result.hasUID = true;
		result.isShowInCartCheckboxOnEditActivity = true;
		result.canBePostponed = true;
		
		return result;
	}
	
	@Override
	protected void onBeforeUpdate(UndoStep step, ContentValues cv) {
		super.onBeforeUpdate(step, cv);
		
		// cv holds the new values shared by all updated rows, and any key cv lacks falls back to
		// that row's saved old value. Those saved values must then contain list_id and is_linked,
		// or unboxing throws. For example, cv {list_id: 7} with old {fullname: "Milk", list_id: 3,
		// is_linked: 1} runs the trick, while is_linked 0 skips it.
		for (long itemId : step.getSavedValues().keySet()) {
			ContentValues oldValues = step.getSavedValues().get(itemId);
		
			String fullname = cv.containsKey("fullname") ? cv.getAsString("fullname") : oldValues.getAsString("fullname");
			long listId = cv.containsKey("list_id") ? cv.getAsLong("list_id") : oldValues.getAsLong("list_id");
			long isLinked = cv.containsKey("is_linked") ? cv.getAsLong("is_linked") : oldValues.getAsLong("is_linked");
			
			if (fullname != null && isLinked != 0 && listId != 0) {
				// item is linked
				listChangeCemeteryTrick(itemId, oldValues, cv);
			}
		}
	}

	private void listChangeCemeteryTrick(long itemId, ContentValues oldValues, ContentValues cv) {
		// The trick runs only when list_id is present and differs from the old value as Long. A
		// move from 3 to 7 fires it, and 3 to 3 does not.
		if (cv.containsKey("list_id") && !cv.getAsLong("list_id").equals(oldValues.getAsLong("list_id"))) {
			//  generate new uid and write it to this row alone, as cv is shared by every row
			String oldUID = oldValues.getAsString("uid");
			String newUID = generateUID(this);
			ContentValues uidValues = new ContentValues();
			uidValues.put("uid", newUID);
			getDB().update(getTableName(), uidValues, "_id = ?", new String[] {String.valueOf(itemId)});
			
			// add to cemetery
			CemeteryRecord.create(getTableName(), oldUID, "any");
			
			MightyLog.d("sync", "Changing UID for item from " + oldUID + " to " + newUID);
		}
	}
	
	@Override
	protected void onBeforeInsert(ContentValues cv) {
		super.onBeforeInsert(cv);
	}
	
	@Override
	public String onFormatValue(DataSet dataSet, String fieldName, String fieldValue) {
		// List id 1 is shown as the value_my_picks string. The check reads list_id from
		// getDataSet(), not from the dataSet argument.
		if ("list_id".equals(fieldName) && getDataSet().getFieldLong("list_id") == 1L)
			return this.getContext().getString(R.string.value_my_picks);
		else
			return super.onFormatValue(dataSet, fieldName, fieldValue);
	}

	@Override
	protected boolean isShowCheckbox(boolean itemRowLayout) {
		// Checkboxes appear only when both the base rule and the user setting allow them.
		boolean isShow = SettingsWrapper.isShowCheckboxes();
		return super.isShowCheckbox(itemRowLayout) && isShow;
	}

	public BackupRestorer getPullItemsRestorer(long listId) {
		return new ItemModelPullRestorer(listId);
	}

	/**
	 * Replaces the contents of a single list. beforeRestoreValues deletes all of that list's
	 * items, and each record is then inserted into it, so clearing must come before the records.
	 */
	protected class ItemModelPullRestorer extends BackupRestorer {
		private long _listId;

		public ItemModelPullRestorer(long listId) {
			_listId = listId;
		}
		
		@Override
		public void beforeRestoreValues(SQLiteDatabase db) {
			// clear current content
			delete(getUri(), "list_id = ?", new String[] { String.valueOf(_listId) });
		}
		
		@Override
		public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
			// Records carrying is_deleted are skipped entirely, since the list was already
			// emptied.
			if (!v.containsKey("is_deleted")) {
				// restore item
				// handle aisle UID to id conversion
				String aisleUID = v.getAsString(AISLE_UID);
				v.remove(AISLE_UID);
				// An empty UID, or one that resolves to an id not above 0, falls back to aisle 1.
				// The aisle_uid key is removed first, so only aisle_id reaches insert.
				long aisleId = TextUtils.isEmpty(aisleUID) ? 0 : new AisleModel().getIdFromUID(aisleUID);
				if (aisleId > 0)
					v.put("aisle_id", aisleId);
				else
					v.put("aisle_id", 1L);
				
				// Dropping _id and list_uid and forcing list_id makes every record land as a new
				// row in _listId, wherever it came from.
				v.remove("_id"); // let system set field _id itself
				v.remove("list_uid");
				
				v.put("list_id", _listId);

				v.put("!_flag_ensure_fields_from_pick_list", 0L); // don't add missing fields from the pick list
				
				insert(v);
			}
		}
	}

	public BackupRestorer getIncrementalSyncRestorer(String accountUID) {
		return new ItemModelIncrementalSyncRestorer(accountUID);
	}
	
	protected class ItemModelIncrementalSyncRestorer extends IncrementalBackupRestorer {
		public ItemModelIncrementalSyncRestorer(String accountUID) {
			super(accountUID);
		}
	
		@Override
		protected void onPrepareValues(ContentValues v) {
			// handle aisle UID to id conversion
			String aisleUID = v.getAsString(AISLE_UID);
			v.remove(AISLE_UID);
			// This uses the same aisle mapping as the pull restorer: an unknown or empty UID
			// becomes aisle 1.
			long aisleId = TextUtils.isEmpty(aisleUID) ? 0 : new AisleModel().getIdFromUID(aisleUID);
			if (aisleId > 0)
				v.put("aisle_id", aisleId);
			else
				v.put("aisle_id", 1L);
			
			// handle list UID to id conversion
			String listUID = v.getAsString("list_uid");
			v.remove("list_uid");
			// Unlike aisles, a list has no fallback, so an unresolved list UID clears the record.
			long listId = TextUtils.isEmpty(listUID) ? 0 : new ListModel().getIdFromUID(listUID);
			if (listId > 0)
				v.put("list_id", listId);
			else {
				// we have no _id for the list - skip adding this record
				v.clear();
				// This returns before super.onPrepareValues, so the base preparation never sees
				// the cleared record.
				return;
			}
	
			v.put("!_flag_ensure_fields_from_pick_list", 0L); // don't add missing fields from the pick list
			
			super.onPrepareValues(v);
		}
	}

	public ItemModel openListForSync(long listId) {
		// The LEFT JOINs keep items whose aisle or list row is missing, with a null aisle_uid or
		// list_uid. The restorers map a null aisle_uid to aisle 1. Rows are ordered by _id.
		Cursor c = getDB().rawQuery(
				"SELECT I.*, A.uid AS aisle_uid, L.uid AS list_uid \r\n" + 
				"FROM items I LEFT JOIN \r\n" + 
				"	aisles A ON A._id = I.aisle_id LEFT JOIN \r\n" + 
				"	lists L ON L._id = I.list_id \r\n" + 
				"WHERE I.list_id = ? \r\n" + 
				"ORDER BY I._id \r\n",
				new String[] {
					String.valueOf(listId),
				});
		
		return (ItemModel)internalOpen(c);
	}
	
	public ItemModel openListForInstantSync(long syncRevision, long currentRevision, String accountUID) {
		// The revision window is (syncRevision, currentRevision]. With 10 and 15, revisions 11 to
		// 15 are returned. The equality on L.account_uid drops items with no matching list row,
		// since NULL never equals the argument.
		Cursor c = getDB().rawQuery(
				"SELECT I.*, A.uid AS aisle_uid, L.uid AS list_uid \r\n" + 
				"FROM items I LEFT JOIN \r\n" + 
				"	aisles A ON A._id = I.aisle_id LEFT JOIN \r\n" + 
				"	lists L ON L._id = I.list_id \r\n" + 
				"WHERE I.revision_code > ? AND I.revision_code <= ? \r\n" + 
				"	AND L.account_uid = ? \r\n" + 
				"ORDER BY I._id \r\n",
				new String[] {
					String.valueOf(syncRevision),
					String.valueOf(currentRevision),
					accountUID,
				});
		
		return (ItemModel)internalOpen(c);
	}

	@Override
	protected String getAccountForCemeteryRecord(ContentValues values, String id) {
		// values must contain list_id, because getAsLong returns a Long that is unboxed here.
		long listId = values.getAsLong("list_id");
		String accountId = ListModel.getAccountUIDForList(listId);
		return accountId;
	}

	@Override
	protected void internalUpdateLinkedItems(String fullname, ContentValues cv, long changedListItemId) {
		// propagate updates to linked favorite and product items
		
		MightyLog.d("propagate", "Enter internalUpdateLinkedItems for " + this.getClass().getSimpleName() + ", id = " + changedListItemId + ", fullname = " + fullname);
		
		// Favorites receive the changed item's id as the source, so the favorites lists chosen
		// follow that item's list. Products receive 0.
		AbsItemModel linkedItem = new FavoriteItemModel();
		DataSet linkedItems = linkedItem.openPropagateToItems(fullname, changedListItemId);
		internalUpdateLinkedItems(linkedItems, linkedItem, fullname, cv);

		linkedItem = new ProductModel();
		linkedItems = linkedItem.openPropagateToItems(fullname, 0);
		internalUpdateLinkedItems(linkedItems, linkedItem, fullname, cv);
		
		MightyLog.d("propagate", "Exit internalUpdateLinkedItems for " + this.getClass().getSimpleName() + ", id = " + changedListItemId + ", fullname = " + fullname);
	}
	
	@Override
	protected String getPriceCompareSelector() {
		// Price comparison covers only rows in lists of type master or shopping.
		return String.format("AND list_id IN (SELECT _id FROM lists WHERE listtype = '%s' OR listtype = '%s')", "master", "shopping");
	}

}
