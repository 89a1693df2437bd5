/*
 * Model for the list_links table, which links a parent list to a child list. Adding or deleting a
 * link, and undoing either change, notifies observers of both linked lists and schedules a
 * deferred stats update for them.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ListLinkModel extends BaseModel {
	public static final String CHILD_ID = "child_id";
	public static final String PARENT_ID = "parent_id";
	
	static final String TABLE_NAME = "list_links";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}	
	
	@Override
	protected String[] getRequiredUndoFields() {	
		// Each undo step must keep the link's endpoints, because notifyDataChangesInLists reads
		// parent_id and child_id from the saved values.
		return new String[] {	// primary key
				"_id",
				// needed to notify in onAfterUndo
				PARENT_ID, CHILD_ID};
	}	
	
	@Override
	protected void onAfterChange(UndoStep undo, Uri uri,
			ContentValues values) {
		super.onAfterChange(undo, uri, values);
		notifyDataChangesInLists(undo);
	}

	@Override
	public void onAfterUndo(UndoStep undo, ContentValues values) {
		super.onAfterUndo(undo, values);
		notifyDataChangesInLists(undo);
	}	
	
	private void notifyDataChangesInLists(UndoStep undo) {
		// prepare
		ListModel listModel = new ListModel();
		List<Long> touchedParentIds = new ArrayList<Long>();
		// notify
		for (ContentValues v : undo.getSavedValues().values()) {
			long parentId = v.getAsLong(PARENT_ID);
			long childId = v.getAsLong(CHILD_ID);
			// the parent list
			notifyDataChanges(listModel.getUri(parentId));
			// the child list could have receive a new item
			notifyDataChanges(listModel.getUri(childId));
			// let lazy update stats upon parents
			touchedParentIds.add(parentId);
			// The child id is added too, since either side's stats can change through the link.
			touchedParentIds.add(childId);
		}
		// lazy update stats upon parents
		registerLazyStatUpdate(listModel.getUri(), touchedParentIds);
	}

	/**
	 * Removes every link in which the list takes part on either side, e.g. before the list itself
	 * is deleted.
	 */
	public void deleteFor(long listId) {
		delete(getUri(), String.format("%s = ? OR %s = ?", 
				PARENT_ID, CHILD_ID), 
				new String[] { 
					String.valueOf(listId), String.valueOf(listId) });
	}	
	
	public void deleteFor(long parentId, long childId) {
		delete(getUri(), String.format("%s = ? AND %s = ?", 
				PARENT_ID, CHILD_ID), 
				new String[] { 
					String.valueOf(parentId), String.valueOf(childId) });
	}
	
	/**
	 * Opens a new record, writes both ids, commits and closes in that order; no check is made for
	 * an existing identical link.
	 */
	public void addChild(long parentId, long childId) {
		create();
		setField(PARENT_ID, parentId);
		setField(CHILD_ID, childId);
		commit();
		close();
	}
	
	@Override
	public boolean isRevisionTracking() {
		return true;
	}		
}
