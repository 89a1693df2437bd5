/*
 * Undoes a delete by reinserting every row that the base class saved with all its columns when the
 * step was built, then notifying observers of the URI.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;

import com.fentavik.grocery.GroceryProvider;

class UndoDeleteStep extends UndoStep {

	public UndoDeleteStep(BaseModel model, Uri uri, String tableName, String selection,
			String[] selectionArgs) {
		super(model, uri, tableName, null, selection, selectionArgs);
	}

	@Override
	public void internalApply() {

		for (Long id : _savedValues.keySet()) {

			ContentValues values = new ContentValues(_savedValues.get(id));
			// Saved rows leave out _id, so it is put back here to keep each row's original key.
			values.put("_id", id);
			_model.onBeforeUndo(this, values);

			getDB().insert(_tableName, null, values);
		}
		GroceryProvider.notifyNestedDataChanges(_uri);
	}

}
