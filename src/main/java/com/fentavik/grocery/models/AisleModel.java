/*
 * Keeps grocery aisles in the aisles table, where each row belongs to a list through list_id and
 * may point through parent_id to an aisle of the default list, whose id and aisle id are both 1.
 * Insert, change, delete and lazy-stat hooks keep order indexes at a list's tail, repoint items,
 * products and history items away from deleted or child aisles, and drop parent links that no
 * longer lead to a default-list aisle. For sync, two queries export rows with their parent and
 * list UIDs, and two restorers map those UIDs back to local ids before writing. They sort
 * parentless rows first so that a parent exists by the time its children look it up. Customizing a
 * list copies the default list's aisles into it as children of the originals, and resetting
 * deletes that copy.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.UIHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AisleModel extends BaseModelSortable {
    static final String TABLE_NAME = "aisles";
    /**
     * Serves both as the row id of the default aisle and as the id of the default list, as in
     * openAllsortByName(OTHER_ID) and the list_id = 1 filters.
     */
    public static final long OTHER_ID = 1;
	/**
	 * Handed to insertOrUpdate by the pull restorer, so these columns may be written as null.
	 */
	public static String[] NULLABLE_FIELDS = new String[] { AisleModel.PARENT_ID, AisleModel.LIST_ID };

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    
    @Override
    public String getDefaultOrderBy() {
    	// Groups rows by parent before order index; in SQLite NULL sorts lowest, so aisles without
    	// a parent come first.
    	return "parent_id, order_idx";
    }

    public AisleModel() {
    	super();
    	// The pull restorer switches this off on its own instance before it walks all records.
    	setBackgroundQueries(true);
    }

    @Override
    protected String[] getRequiredUndoFields() {
    	return new String[] { _ID, PARENT_ID, LIST_ID };
    }
  
    @Override
    public String[] getNullableFields() {
    	return NULLABLE_FIELDS;
    }
    
    @Override
    protected void onBeforeInsert(ContentValues values) {
    	// The list must be settled first, because the tail order index below is computed within
    	// that list.
    	ensureFieldValue(values, LIST_ID, 1L);
    	long aisleConfigId = values.getAsLong(LIST_ID);
    	// Only fills a missing index, e.g. a list whose highest order_idx is 3072 gives the new
    	// aisle 4096.
    	ensureFieldValue(values, ORDER_IDX, getTailOrderIdx(aisleConfigId));
    	
    	super.onBeforeInsert(values);
    }
    
    /**
     * Returned by generateUID for aisle 1, so every device gives the default aisle this same UID.
     */
    public static final String OTHER_UID = "77485bfc-0ee3-11e0-bfcf-b264de2e49e6";
	/**
	 * Aliases for the parent's and the list's UID in the sync queries; the restorers read and
	 * strip these keys from arriving values.
	 */
	public final String PARENT_UID = "parent_uid";
	public final String LIST_UID = "list_uid";
    
    public BaseModel openAllForSync() {
    	// The self-join fetches the parent aisle's UID and the join to lists fetches the list's
    	// UID. The WHERE keeps rows of list 1 or of lists that have a UID, so rows whose list row
    	// is absent drop out. Ordering by parent_uid puts parentless rows first.
    	String sql = "SELECT A.*, PA." + UID + " AS " + PARENT_UID + ", L." + UID + " AS " + LIST_UID + 
				" FROM " + getTableName() + " A " +
				" LEFT JOIN 	" + getTableName() + " PA ON PA." + _ID + " = A." + PARENT_ID + 
				" LEFT JOIN 	lists L ON L." + _ID + " = A." + LIST_ID + 
				" WHERE L." + _ID + " = 1 OR L." + UID + " IS NOT NULL " + 
				" ORDER BY " + PARENT_UID + ", A." + _ID;
		
		final Cursor c = getDB().rawQuery(sql, null);
        return (BaseModel) internalOpen(c);
    }
    
    public BaseModel openChangesForInstantSync(long prevRevision, long newRevision, String accountUID) {
    	// Selects rows whose revision lies in (prevRevision, newRevision], e.g. 10 and 15 take
    	// revisions 11 through 15, limited to list 1 or the given account's lists.
    	String sql = "SELECT A.*, PA." + UID + " AS " + PARENT_UID + ", L." + UID + " AS " + LIST_UID + 
				" FROM " + getTableName() + " A " + 
				" LEFT JOIN		" + getTableName() + " PA ON PA." + _ID + " = A." + PARENT_ID + 
				" LEFT JOIN 	lists L ON L." + _ID + " = A." + LIST_ID + 
				" WHERE A." + REVISION_CODE + " > ? AND A." + REVISION_CODE + " <= ? " +
				" 	AND (L." + _ID + " = 1 OR L.account_uid = ?) " + 
				" ORDER BY " + PARENT_UID + ", A." + _ID;
		
		final Cursor c = getDB().rawQuery(sql, new String[] { String.valueOf(prevRevision), String.valueOf(newRevision), accountUID });
        return (BaseModel) internalOpen(c);
    }
    
    @Override
    protected String getAccountForCemeteryRecord(ContentValues values, String uid) {
		//TODO: One single place to keep default account ID.
			long listId = values.getAsLong(LIST_ID);
			// Lists 0, negative or 1 map to "any"; any other list id resolves to that list's
			// account UID.
			return listId > 0 && listId != OTHER_ID ? ListModel.getAccountUIDForList(listId) : "any";
	}

	protected long getTailOrderIdx(long aisleConfigId) {
    	// MAX over the list's order_idx, with 0 passed as the fallback; an empty list therefore
    	// yields 1024 and a list topping at 2048 yields 3072, so each new tail index sits 1024
    	// above the last.
    	long idx = queryFieldLong("MAX(" + ORDER_IDX + ")", LIST_ID + " = ?", new String[] { String.valueOf(aisleConfigId) }, 0);
    	return idx + 1024;
    }
    
    public static final String PARENT_ID = "parent_id";
    public static final String IS_VISIBLE = "is_visible";
    public static final String IS_SYSTEM = "is_system";
    public static final String LIST_ID = "list_id";
    /**
     * The CALC_ names are not columns; onFormatValue computes their text for the bound views.
     */
    public static final String CALC_DESC = "calc_desc";
    public static final String CALC_PARENT_AISLE = "calc_parent_aisle";
	public static final String CALC_STRIKEOUT_VISIBLE = "calc_strikeout_visible";
	public static final String CALC_IS_VISIBLE_RESOURCE = "calc_is_visible_resid";
    
    @Override
    public void onPopulateBindings(DataSetBinding b) {
    	super.onPopulateBindings(b);
        b.addBinding(CALC_DESC, android.R.id.text2);
        b.addBinding(NAME, R.id.EditName);
        b.addBinding(CALC_PARENT_AISLE, R.id.EditParentAisle);
        b.addBinding(CALC_STRIKEOUT_VISIBLE, android.R.id.text1);
        b.addBinding(CALC_IS_VISIBLE_RESOURCE, R.id.ImageButtonCheckbox);
        b.addBinding(AisleModel.LIST_ID, R.id.LookupList);
        // Ties the checkbox image to IS_VISIBLE, so a change to visibility also refreshes the
        // derived resource field.
        addFieldDependency(AisleModel.IS_VISIBLE, AisleModel.CALC_IS_VISIBLE_RESOURCE);
    }

    @Override
    public void bindView(DataSetBinding b, View v, boolean isEditMode) {
		super.bindView(b, v, isEditMode);
		// The expand button appears only for editable bindings outside edit mode.
		UIHelper.showView(v, R.id.ImageButtonExpand, _bindingParams.isEditable && !isEditMode);
    }

	@Override
	public void bindEditActivity(DataSetBinding b, Activity a) {
		super.bindEditActivity(b, a);
		// The parent picker is hidden for aisles of the default list, since those are the aisles
		// others use as parents.
		UIHelper.showView(a, R.id.ParentAisleWrapper, !canBeParent());
		if (SettingsWrapper.isDebug()) {
			UIHelper.showView(a, R.id.DebugWrapper, true);
			// In debug builds the raw field values are dumped into the edit screen.
			UIHelper.bindView(getContentValues().toString(), a, R.id.DebugRecordFields);
		}
	}
    
    public boolean isSystem() {
    	return getFieldLong(IS_SYSTEM) == 1;
    }

	@Override
	public String onFormatValue(DataSet ds, String field, String value) {
		// Visibility-derived fields read from the passed data set, whereas CALC_PARENT_AISLE and
		// CALC_DESC read this model's current record.
		if (CALC_IS_VISIBLE_RESOURCE.equalsIgnoreCase(field)) {
            return UIHelperMG.getCheckResourceString(ds.getFieldLong(IS_VISIBLE) == 1);
        } else if (CALC_PARENT_AISLE.equalsIgnoreCase(field)) {
            return stringOrDash(getParentName());
        } else if (CALC_DESC.equalsIgnoreCase(field)) {
        	// The system aisle gets a fixed title; any other aisle shows its parent's name.
        	return isSystem() ? getString(R.string.title_system_default_aisle) : getParentName();
        } else if (CALC_STRIKEOUT_VISIBLE.equalsIgnoreCase(field)) {
        	// Inverted flag: a visible aisle gives "0" (no strikeout), a hidden one "1".
        	return ds.getFieldLong(IS_VISIBLE) == 1 ? "0" : "1";
        } else if (LIST_ID.equals(field)) {
        	long listId = getFieldLong(LIST_ID);
        	// Unlike the branches above, the list name replaces the value and still passes through
        	// the base formatter.
        	value = ListModel.getListName(listId);
        }
        
        return super.onFormatValue(ds, field, value);
    }
	
	/**
	 * Opens a separate model for every call, so each formatted row costs one query for its parent.
	 */
	private String getParentName() {
		long parentId = getFieldLong(PARENT_ID);
		
		AisleModel parentAisle = new AisleModel();
		parentAisle.open(parentId);
		String result = parentAisle.getNameForUI();
		parentAisle.close();
			
		return result;
	}

	public boolean getIsVisible() {
	    return getFieldLong(IS_VISIBLE) == 1;
	}
	
	public void setIsVisible(boolean isVisibe) {
	    // Stored as 1 or 0, matching the == 1 checks in getIsVisible and onFormatValue.
	    setField(IS_VISIBLE, isVisibe ? 1 : 0);
	}
	
	@Override
	protected boolean onFieldChanged(DataSet ds, String field, String oldValue, String newValue) {
		boolean handled = false;
		// Moving an aisle to another list places it at that list's tail, e.g. a newValue of "5"
		// takes list 5's MAX(order_idx) + 1024; returning true skips the base handling.
		if (LIST_ID.equals(field)) {
			long listId = FormatHelper.parseLong(newValue);
			long idx = getTailOrderIdx(listId);
			setField(ORDER_IDX, idx);
			handled = true;
		} else {
			handled = super.onFieldChanged(ds, field, oldValue, newValue);
		}
		return handled;
	}
	
	public DataSet openAllsortByName() {
		// The no-argument forms read the default list.
		return openAllsortByName(OTHER_ID);
	}
	
	public DataSet openAllsortByName(long listId) {
		// Sorts by name rather than order_idx; sortByName relies on this order.
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), LIST_ID + " = ?", new String[] { String.valueOf(listId) }, null, null, NAME);
		return internalOpen(c);
	}
	
	public DataSet openAllsortByIdx(long listId) {
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), LIST_ID + " = ?", new String[] { String.valueOf(listId) }, null, null, ORDER_IDX);
		return internalOpen(c);
	}

	public DataSet openAllsortByIdx() {
		return openAllsortByIdx(OTHER_ID);
	}
	
	public DataSet openAllforAisleFieldSelector(long listId) {
		return open(getUri(), new AisleModelSelector.AisleModelforAisleFieldSelector(this, getUri(), getDefaultProjection(), listId));
	}
	
	public DataSet openAllsortByIdxVisibleOnly(long listId) {
	    return open(getUri(), new AisleModelSelector.PickListAislesVisibleSelector(this, getUri(), getDefaultProjection(), listId));
	}
	
	public DataSet openAllsortByIdxVisibleOnlyForEditing(long listId) {
	    return open(getUri(), new AisleModelSelector.PickListAislesEditingSelector(this, getUri(), getDefaultProjection(), listId));
	}
	
	/**
	 * A null where selects every row; the pull restorer uses this to find rows without a UID.
	 */
	public DataSet openRaw(String where, String[] params) {
		Cursor c = getDB().query(getTableName(), getDefaultProjection(), where, params, null, null, null);
        return open(c, getUri());
	}

	public Cursor queryParentAisles() {
		// Returns the default list's aisles behind one leading row with null id and name, since
		// its priority 1 sorts before the aisles' priority 2.
		return DatabaseHelper.getDB().rawQuery(
				"SELECT _id, name, 2 AS priority, order_idx FROM aisles WHERE list_id = 1" +
				" UNION SELECT NULL, NULL, 1, 1 ORDER BY priority, order_idx", null);
	}
	
	public static void sortByName(long listId) {
		final AisleModel aisle = new AisleModel();
		aisle.openAllsortByName(listId);
		try {
			// Runs over the rows in name order; close happens even if normalizing throws.
			aisle.normalizeOrderIdx();
		} finally {
			aisle.close();
		}
	}
	
	public static boolean isCustomizedList(long listId) {
		return ListModel.isCustomizedList(listId);
	}
	
	public void resetAislesForList(long listId) {
	    // The default list is never reset. The list's flag reset and the deletion of its aisles
	    // form one undo batch, and the batch is ended even when either step throws.
	    if (listId != OTHER_ID) {
	        UndoManager.startUndoBatch("Reset aisles for list");
	        try {
	            ListModel.resetListAisles(listId);
	            delete(getUri(), LIST_ID + " = ?", new String[] { String.valueOf(listId) });
	        } finally {
	            UndoManager.endUndoBatch();
	        }
	    }
	}
	
	public static void customizeAislesForList(long listId) {
		customizeAislesForList(listId, true);
	}
	
	public static void customizeAislesForList(long listId, boolean copyAnyListAisles) {
	    // Acts only on a non-default list that is not yet customized, so calling it twice copies
	    // nothing the second time.
	    if (listId != OTHER_ID && !isCustomizedList(listId)) {
	    	UndoManager.startUndoBatch("Customize aisles");
	    	try {
	    		ListModel.customizeListAisles(listId);
	    		
	    		if (copyAnyListAisles) {
		    		// copy all aisles from default
		    		DataSet ds = new AisleModel().openAllsortByIdx();
		    		while (ds.moveToNext()) {
		    			AisleModel newAisle = new AisleModel();
		    			newAisle.setField(AisleModel.PARENT_ID, ds.getId());
		    			newAisle.setField(AisleModel.LIST_ID, listId);
		    			newAisle.setName(ds.getName());
		    			// ORDER_IDX is set after LIST_ID, so it overrides any tail index the list
		    			// change may have produced.
		    			newAisle.setField(AisleModel.ORDER_IDX, ds.getFieldLong(AisleModel.ORDER_IDX));
		    			newAisle.setField(AisleModel.IS_VISIBLE, ds.getFieldLong(AisleModel.IS_VISIBLE));
		    			newAisle.commit();
		    			newAisle.close();
		    		}
		    		ds.close();
	    		}
	    	}
	    	finally {
	    		UndoManager.endUndoBatch();
	    	}
	    }
	}

	@Override
	protected void onAfterDelete(UndoStep undo, Uri uri) {
		super.onAfterDelete(undo, uri);
		
		// The keys of the saved undo values are the deleted ids, e.g. "4,7", whose items, history
		// items and products then move to aisle 1.
		String ids = TextUtils.join(",", undo.getSavedValues().keySet());
		moveDependentItemsToOtherAisle(ids);
	}

	@Override
	protected void onAfterChange(UndoStep undo, Uri uri, ContentValues values) {
		super.onAfterChange(undo, uri, values);
		
		// Only when rows really changed: a lazy stat update is queued and list views are told
		// their data changed.
		if (undo.getSavedValues().size() > 0) {
			registerLazyStatUpdate(getUri(), null);
			// new aisle or changed aisle favorites list stats
			notifyDataChanges(new ListModel().getUri());
			
			// When a non-null parent is assigned, any other aisle in the same list with that
			// parent loses it, so each parent keeps at most one child per list. The list id comes
			// from the new values if they carry one, else from the row's saved values. Example:
			// aisle 12 of list 5 gets parent 3, so aisle 9 of list 5 with parent 3 is set to NULL.
			if (values != null && values.containsKey(PARENT_ID)) {
				String parentId = values.getAsString(PARENT_ID);
				if (parentId != null) {
					for (Long id : undo.getSavedValues().keySet()) {
						ContentValues v = undo.getSavedValues().get(id);
						String listId = values.containsKey(LIST_ID) ? values.getAsString(LIST_ID) : v.getAsString(LIST_ID);
						
						if (listId != null) {
							ContentValues clearParent = new ContentValues();
							clearParent.putNull(AisleModel.PARENT_ID);
							update(clearParent, AisleModel.LIST_ID + " = ? AND " + AisleModel.PARENT_ID + " = ? AND " + _ID + " <> ?", new String[] { listId, parentId, String.valueOf(id) });
						}
					}
				}
			}
		}		
	}

	@Override
	public void onLazyStatUpdates(List<Long> ids) {
		super.onLazyStatUpdates(ids);
		
		// Dangling parent links are cleared first, so the move below only sends items to parents
		// that are default-list aisles.
		cleanReferenceToParent();
		moveItemsFromChildrenToParent();
	}

	public boolean isCustomAisle() {
		// True for every aisle except id 1.
		return getId() != OTHER_ID;
	}
	
	private boolean canBeParent() {
		return getFieldLong(LIST_ID) == OTHER_ID;
	}

	public void deleteCustomAisle(long aisleId) {
		AisleModel aisle = new AisleModel();
		aisle.open(aisleId);
		// Aisle 1 is refused with a toast; any other aisle is closed and then deleted by id.
		if (!aisle.isCustomAisle()) {
			TaltaLioCommands.toastMessage(R.string.msg_cannot_delete_standard_aisle);
			aisle.close();
		} else {
			aisle.close();
			aisle.delete(aisleId);
		}
	}
	
	/**
	 * Items, history items and products in any of the given aisles are moved to aisle 1 inside one
	 * undo batch that is ended in finally.
	 */
	private void moveDependentItemsToOtherAisle(String aisleIds) {
		UndoManager.startUndoBatch("Move dependent aisles to other aisle");
		try {
			ContentValues values = new ContentValues();
			values.put("aisle_id", AisleModel.OTHER_ID);
			final String where = String.format("aisle_id IN (%s)", aisleIds);
			final String[] params = null;
			new ItemModel().update(values, where, params);
			new HistoryItemModel().update(values, where, params);
			new ProductModel().update(values, where, params);
		} finally {
			UndoManager.endUndoBatch();
		}
	}
	
	private void cleanReferenceToParent() {
		ContentValues updateValues = new ContentValues();
		updateValues.putNull(PARENT_ID);
		// Sets parent_id to NULL where it names no default-list aisle; rows whose parent is
		// already NULL do not match NOT IN and stay as they are.
		update(updateValues, AisleModel.PARENT_ID + " NOT IN (SELECT " + AisleModel._ID + " FROM " + TABLE_NAME + " WHERE " + AisleModel.LIST_ID + " = ?)", new String[] { String.valueOf(AisleModel.OTHER_ID) });
	}

	private void moveItemsFromChildrenToParent() {
		UndoManager.startUndoBatch("Move items from child aisles to parent");
		try {
			// Selects child aisles that items, products or history items still reference. Each
			// one's references are moved to its parent, e.g. items in aisle 12 with parent 3 end
			// up in aisle 3.
			Cursor c = getDB().rawQuery("SELECT * FROM " + TABLE_NAME + " " +
					" WHERE " + PARENT_ID + " IS NOT NULL  AND " + _ID + " IN ( " +
					"	SELECT aisle_id FROM items " +
					"	UNION " +
					"	SELECT aisle_id FROM products " +
					"	UNION " +
					"	SELECT aisle_id FROM history_items" + 
					" ) ", null);

			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				String aisleId = DataSet.getField(c, _ID);
				String parentId = DataSet.getField(c, PARENT_ID);
				values.put("aisle_id", parentId);
				final String where = "aisle_id = ?";
				final String[] params = new String[] { aisleId };
				new ItemModel().update(values, where, params);
				new HistoryItemModel().update(values, where, params);
				new ProductModel().update(values, where, params);
			}
			c.close();

		} finally {
			UndoManager.endUndoBatch();
		}
	}
	
	public DataSet openChildren(long aisleId) {
		// Children of the given aisle, newest id first.
		return internalOpen(query(getUri(), getDefaultProjection(), PARENT_ID + " = ?", new String[] { String.valueOf(aisleId) }, _ID + " DESC"));
	}
	
	public static long getCustomizedListCount() {
		// Counts list 1 plus every non-system list whose aislesconfig_id is not 1; e.g. lists 1, 4
		// (config 4) and 6 (config 1) give 2.
		String sql = "SELECT COUNT(*) AS count_lists " +
				" FROM lists" + 
				" WHERE _id = 1 " +
					" OR (" +
						"aislesconfig_id <> 1" + 
						" AND " +
						"is_system = 0" +
						" ) ";
		return DatabaseHelper.queryLong(sql, null, 0);
	}
	
	public BackupRestorer getPullItemsRestorer(long listId, String customizedListsEnum) {
		return new AisleModelPullRestorer(listId, customizedListsEnum);
	}
	
	public BackupRestorer getIncrementalSyncRestorer(String accountUID, String customizedListsEnum) {
		return new AisleModelIncrementalRestorer(accountUID, customizedListsEnum);
	}
	
	@Override
	public String generateUID(DataSet dataset) {
		// the default aisle always has the same UID on every device
		return dataset.getId() == OTHER_ID ? OTHER_UID : super.generateUID(dataset);
	}

	/**
	 * Restores aisles pulled for one list. UIDs seen in the arrived records decide which local
	 * rows survive, and the lists they cover decide where local rows may be dropped.
	 */
	protected class AisleModelPullRestorer extends BackupRestorer {
	
	protected HashSet<String> arrivedUIDs = new HashSet<String>();
	protected HashSet<String> arrivedCustomizedListUIDs = new HashSet<String>();
	protected HashSet<Long> arrivedCustomizedListIds = new HashSet<Long>();
	private String _customizedListsEnum;
	private long _listId;

	
	public AisleModelPullRestorer(long listId, String customizedListsEnum) {
		super();
		_listId = listId;
		_customizedListsEnum = customizedListsEnum;
	}
	
	
	@Override
	public void startRestoring() {
		super.startRestoring();
		
		ListModel list = new ListModel();
		// The list's account is needed to apply the customization enumeration before any aisle
		// rows are written.
		list.open(_listId);
		String accountUID = list.getAccountUID();
		ListModel.ensureListCustomization(accountUID, _customizedListsEnum);
		list.close();
	}


	@Override
	public void beforeRestoreValues(SQLiteDatabase db) {
	}
	
	@Override
	public ArrayList<ContentValues> preprocess(HashMap<String, ContentValues> records) {
		AisleModel aisleModel = new AisleModel();
		
		ArrayList<ContentValues> list = super.preprocess(records);
		// Parentless rows go first, so restoreFromValues can resolve a child's parent UID against
		// a parent that has already been restored.
		Collections.sort(list, new RevisionAndParentComparator());
		
		//NOTE: different from Restorer: here we have a special logic to delete aisles, because they were replaced with UIDs in @records
		for (ContentValues v : records.values()) {
			arrivedUIDs.add(v.getAsString(UID));
			// Rows without a list UID add null here; the loop below skips that entry.
			arrivedCustomizedListUIDs.add(v.getAsString(LIST_UID));
		}
		
		ListModel lists = new ListModel();
		for (String uid : arrivedCustomizedListUIDs)
			if (uid != null)
				arrivedCustomizedListIds.add(lists.getIdFromUID(uid));
		
		// Arrived data treats the list as customized while the local copy is not, so the list is
		// flagged customized without copying default aisles, since the arrived rows supply them.
		if (arrivedCustomizedListIds.contains(_listId) && !isCustomizedList(_listId))
			customizeAislesForList(_listId, false);
		
		// list is customized locally but arrived with default aisles
		if (!arrivedCustomizedListIds.contains(_listId) && isCustomizedList(_listId)) {
			aisleModel.resetAislesForList(_listId);
			// After the reset the list counts as covered, so its remaining local rows face the UID
			// check below.
			arrivedCustomizedListIds.add(_listId);
		}
		
		// NOTE: always keep OTHER list even if it was deleted on second device!
		arrivedCustomizedListIds.add(OTHER_ID);
		
	    aisleModel.setBackgroundQueries(false);
	    aisleModel.openAllRecords();
	    // UIDs are assigned first so every row can be compared; a local aisle whose UID did not
	    // arrive, in a covered list, then has its UID cleared.
	    aisleModel.ensureUIDs();
	    aisleModel.requery();
	    while(aisleModel.moveToNext()) {
	        if (!arrivedUIDs.contains(aisleModel.getUID())) {
	        	long listId = aisleModel.getFieldLong(LIST_ID);
	        	if (arrivedCustomizedListIds.contains(listId)) 
	        		aisleModel.setField(UID, null);
	        }
	    }
	    aisleModel.close();
	    
	    // NOTE: assign UIDs for all records inserted locally
	    aisleModel.openRaw("(" + UID + " IS NULL OR " + UID + " = '')", null);
	    while(aisleModel.moveToNext()) {
	    	String uid = findUID(records.values(), aisleModel.getName(), aisleModel.getFieldLong(LIST_ID));
	    	if (!TextUtils.isEmpty(uid)) {
	    		aisleModel.setField(UID, uid);
	    	}
	    }
	    aisleModel.close();
	    // Rows still lacking a UID are deleted, except aisle 1.
	    aisleModel.delete("(" + UID + " IS NULL OR " + UID + " = '') AND " + _ID + " <> ?" , new String[] { String.valueOf(OTHER_ID) });

		return list;
	}
	
	/**
	 * Returns the UID of the first arrived record whose name and mapped list match; a record
	 * without LIST_UID counts as list 1, and null means no match.
	 */
	private String findUID(Collection<ContentValues> records, String name, long listId) {
		String result = null;
		
		for (ContentValues v : records) {
			if (result != null) break;

			long arrivedListId = OTHER_ID;

			if (v.containsKey(LIST_UID))
				arrivedListId = new ListModel().getIdFromUID(v.getAsString(LIST_UID));
			
			String compareWith = v.getAsString(NAME);
			
			if (TextUtils.equals(name, compareWith) && arrivedListId == listId)
				result = v.getAsString(UID);
		}
		
		return result;
	}

	@Override
	public void restoreFromValues(SQLiteDatabase db, ContentValues v) {
		// The incoming local id is dropped; insertOrUpdate matches rows by UID instead.
		v.remove(_ID);
	
		String parentUID = v.getAsString(PARENT_UID);
		v.remove(PARENT_UID);
		String listUID = v.getAsString(LIST_UID);
		v.remove(LIST_UID);
		
		// An empty or absent UID maps to null; otherwise the local _id of the row holding that
		// UID, or null if none holds it.
		String parentId = TextUtils.isEmpty(parentUID) ? null : DatabaseHelper.queryField(_ID, AisleModel.this.getTableName(), UID + " = ?", new String[] { parentUID }, null);
		String listId = TextUtils.isEmpty(listUID) ? null : DatabaseHelper.queryField(_ID, new ListModel().getTableName(), UID + " = ?", new String[] { listUID }, null);
		
		if (!TextUtils.isEmpty(parentId))
			v.put(PARENT_ID, parentId);
		if (!TextUtils.isEmpty(listId))
			v.put(LIST_ID, listId);
		else {
			// NOTE: this may occur in case of unregistered changes
			//TODO: some error log could be added
			v.put(LIST_ID, OTHER_ID);
		}
		
		// NOTE: skip records whose list or parent aisle is referenced by UID but not found locally
		boolean canInsert = true;
		// Example: a row with a parent UID that matches no local aisle is dropped even though its
		// list resolved.
		canInsert &= TextUtils.isEmpty(listId) && !TextUtils.isEmpty(listUID) ? false : true;
		canInsert &= !TextUtils.isEmpty(parentId) || TextUtils.isEmpty(parentUID) ? true : false;
		if (canInsert)
			AisleModel.this.insertOrUpdate (v, UID, AisleModel.this.getNullableFields());
	}

}

/**
 * Orders records without PARENT_UID before those with one; within each group the base revision
 * ordering decides.
 */
protected class RevisionAndParentComparator extends RevisionCodeComparator {
@Override
public int compare(ContentValues o1, ContentValues o2) {
	if (!o1.containsKey(PARENT_UID) && !o2.containsKey(PARENT_UID))
		return super.compare(o1, o2);
	else if (!o1.containsKey(PARENT_UID)) return -1;
	else if (!o2.containsKey(PARENT_UID)) return 1;
	else return super.compare(o1, o2);
}
}

/**
 * Applies per-record incremental sync for one account, mapping parent and list UIDs to local ids
 * like the pull restorer does.
 */
protected class AisleModelIncrementalRestorer extends IncrementalBackupRestorer {

	private String _customizedListsEnum;
	
	public AisleModelIncrementalRestorer(String accountUID, String customizedListsEnum) {
		super(accountUID);
		_customizedListsEnum = customizedListsEnum;
	}
	
	@Override
	public void startRestoring() {
		super.startRestoring();
		
		// The account given at construction decides which lists' customization is ensured.
		ListModel.ensureListCustomization(_accountUID, _customizedListsEnum);
	}

	@Override
	protected Comparator<ContentValues> getValuesComparator() {
		return new RevisionAndParentComparator();
	}

	@Override
	protected void onPrepareValues(ContentValues v) {
		String parentUID = v.getAsString(PARENT_UID);
		v.remove(PARENT_UID);
		String listUID = v.getAsString(LIST_UID);
		v.remove(LIST_UID);
		
		String parentId = TextUtils.isEmpty(parentUID) ? null : DatabaseHelper.queryField(_ID, AisleModel.this.getTableName(), UID + " = ?", new String[] { parentUID }, null);
		String listId = TextUtils.isEmpty(listUID) ? null : DatabaseHelper.queryField(_ID, new ListModel().getTableName(), UID + " = ?", new String[] { listUID }, null);
		
		if (!TextUtils.isEmpty(parentId))
			v.put(PARENT_ID, parentId);
		if (!TextUtils.isEmpty(listId))
			v.put(LIST_ID, listId);
		else
			v.put(LIST_ID, OTHER_ID);
			
		String arrivedUID = v.getAsString(UID);
		// If the arriving UID is unknown locally, a local aisle with the same name in the
		// already-mapped list takes that UID, but only when exactly one such aisle exists.
		int existingUIDcount = AisleModel.this.recordCount(UID + " = ?", new String[] { arrivedUID });
		if (existingUIDcount == 0 && !TextUtils.isEmpty(arrivedUID)) {
			AisleModel existing = new AisleModel();
			existing.open(NAME + " = ? AND " + LIST_ID + " = ?", new String[] { v.getAsString(NAME), v.getAsString(LIST_ID) });
			UndoManager.startUndoBatch("Update aisle uid");
			try {
				if (existing.getCount() == 1 && existing.moveToFirst()) {
					existing.setField(UID, arrivedUID);
					existing.commit();
				}
			} finally {
				UndoManager.endUndoBatch();
				existing.close();
			}
		}
		
		// The base preparation runs after the UID adoption above.
		super.onPrepareValues(v);
		
		// NOTE: skip records whose list or parent aisle is referenced by UID but not found locally
		boolean canInsert = true;
		canInsert &= TextUtils.isEmpty(listId) && !TextUtils.isEmpty(listUID) ? false : true;
		canInsert &= !TextUtils.isEmpty(parentId) || TextUtils.isEmpty(parentUID) ? true : false;
		// Emptied values replace the record when its list or parent UID cannot be resolved
		// locally.
		if (!canInsert)
			v.clear();
	}
}

	@Override
	public boolean isRevisionTracking() {
		return true;
	}
	
	/**
	 * Opens every aisle so ensureUIDs can give each row lacking a UID one.
	 */
	public static void ensureAllRecordsHaveUIDs() {
		final AisleModel allAisles = new AisleModel();
		allAisles.openAllRecords();
		allAisles.ensureUIDs();
		allAisles.close();
	}

	public static boolean listHasAisle(long listId, long aisleId) {
		final AisleModel aisle = new AisleModel();
		// True if the list holds the aisle itself or a child of it, e.g. list 5 has aisle 3 when
		// one of its aisles has parent_id 3.
		final int recCount = aisle.recordCount(AisleModel.LIST_ID + " = ? AND (" + AisleModel._ID + " = ? OR " + AisleModel.PARENT_ID + " = ?)", new String[] { String.valueOf(listId), String.valueOf(aisleId), String.valueOf(aisleId) });
		return recCount > 0;
	}
	
	public long ensureAisleExists(long listId, String aisleName, boolean ifExistsReturnParent) {
		// Looks up the name within the list, with 0 as the fallback. A missing aisle is created
		// and gets its order index from onBeforeInsert. An existing aisle with a parent yields the
		// parent's id instead, e.g. a child 12 of 3 returns 3.
		long result = queryFieldLong(_ID, AisleModel.LIST_ID + " = ? AND " + AisleModel.NAME + " = ?", new String[] { String.valueOf(listId), aisleName }, 0);
		if (result <= 0) {
			final AisleModel newAisle = new AisleModel();
			newAisle.setName(aisleName);
			newAisle.setField(AisleModel.LIST_ID, listId);
			newAisle.commit();
			result = newAisle.getId();
			newAisle.close();
		} else {
			final AisleModel aisle = new AisleModel();
			aisle.open(result);
			final long parentId = aisle.getFieldLong(AisleModel.PARENT_ID);
			if (parentId > 0)
				result = parentId;
			aisle.close();
		}
		return result;
	}
	
	public void deleteAll(long listId) {
		// Aisle 1 is excluded from every bulk delete here.
		final String where = AisleModel.LIST_ID + " = ? AND " + AisleModel._ID + " <> ?";
		final String[] params = new String[] { String.valueOf(listId), String.valueOf(OTHER_ID) };
		delete(where, params);
	}
	
	public void deleteAllHidden(long listId) {
		// Only aisles with is_visible = 0 are removed.
		final String where = AisleModel.LIST_ID + " = ? AND " + AisleModel.IS_VISIBLE +  "= 0 AND " + AisleModel._ID + " <> ?";
		final String[] params = new String[] { String.valueOf(listId), String.valueOf(OTHER_ID) };
		delete(where, params);
	}
	
	public void deleteAllEmpty(long listId) {
		// Ids of aisles referenced by items, products, history items or recipe items.
		final String idList =
			"SELECT DISTINCT aisle_id FROM items " +
			"UNION SELECT DISTINCT aisle_id FROM products " +
			"UNION SELECT DISTINCT aisle_id FROM history_items " +
			"UNION SELECT DISTINCT aisle_id FROM recipe_items ";
		// Deletes list aisles that nothing references and whose parent is either absent or
		// unreferenced, e.g. an unused child of a referenced parent is kept.
		final String where =
			AisleModel._ID + " <> ? AND " + 
			AisleModel.LIST_ID + " = ? AND " +
			AisleModel._ID + " NOT IN (" + idList + 
			") AND (" + AisleModel.PARENT_ID + " IS NULL OR " +  AisleModel.PARENT_ID + " NOT IN (" + idList + "))"; 
		final String[] params = new String[] { String.valueOf(OTHER_ID), String.valueOf(listId) }; 
		delete(where, params);
	}
	
}
