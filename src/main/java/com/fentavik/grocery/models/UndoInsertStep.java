/*
 * Undoes an insert by deleting the one row with the recorded _id, using the "_id = ?" selection
 * passed to the base class.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;

import com.fentavik.grocery.GroceryProvider;

class UndoInsertStep extends UndoStep {

	protected long _id;

	public UndoInsertStep (BaseModel model, long id, Uri uri, String tableName, ContentValues values) {
		super(model, uri, tableName, values, "_id = ?", new String[] {String.valueOf(id)});
		this._id = id;
	}

	@Override
	public void internalApply() {
		// Observers of the URI are notified both before the model hook and after the delete.
		GroceryProvider.notifyNestedDataChanges(_uri);
		_model.onBeforeUndo(this, null);
		getDB().delete(_tableName, _selection, _selectionArgs);
		GroceryProvider.notifyNestedDataChanges(_uri);
	}

}
