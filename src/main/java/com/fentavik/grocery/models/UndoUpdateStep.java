/*
 * Undoes an update by writing each saved row's pre-change columns back by _id, after the model
 * adjusts them, and then notifying the URI itself.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;

import com.fentavik.grocery.GroceryProvider;

class UndoUpdateStep extends UndoStep {

	public UndoUpdateStep(BaseModel model, Uri uri, String tableName, ContentValues values, String selection,
			String[] selectionArgs) {
		super(model, uri, tableName, values, selection, selectionArgs);
	}

	@Override
	public void internalApply() {
			
		for (Long id : _savedValues.keySet()) {
			ContentValues values = new ContentValues(_savedValues.get(id));

			_model.onBeforeUndo(this, values);

			// Each row is matched by its own _id instead of the original selection, which may no
			// longer match once the update has changed the columns it tests.
			getDB().update(_tableName, values, "_id = ?", new String[] {String.valueOf(id)});
		}
		//NEED TO FORCE NOTIFICATION AS WE DO NOT CALL SUPER UPDATE
		GroceryProvider.notifyNestedDataChanges(_uri);
	}
}
