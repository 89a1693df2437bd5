/*
 * Base for undo steps. The constructor snapshots the rows matched by the selection, keyed by _id,
 * as they are at construction time, so the step must be built before the change runs. For an
 * update, only the model's required fields plus the changed columns are read; a null values set
 * reads every column. apply runs the subclass restore and then the model's onAfterUndo hook.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fentavik.lib.MightyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class UndoStep extends DatabaseGuest {

	protected HashMap<Long, ContentValues> _savedValues = new HashMap<Long, ContentValues>();//this is to re-create an item in case of update or delete removal
	protected Uri _uri;
	protected String _tableName;
	protected ContentValues _values;
	protected BaseModel _model = null;
	protected String _selection;
	protected String[] _selectionArgs;
	/**
	 * Set by UndoManager.addUndo, not by the constructor.
	 */
	protected int _batchId;
	
	/**
	 * Stack caps that UndoManager.startUndoBatch passes to removeStepsByThreshold; tests use the
	 * larger one.
	 */
	public static final int MAX_STEPS = 500;
	public static final int MAX_STEPS_FOR_TEST = 1500;

	
	public UndoStep(BaseModel model, Uri uri, String tableName, ContentValues values, String selection, String[] selectionArgs){

		this._uri = uri;
		this._tableName = tableName;
		this._values = values;
		this._selection = selection;
		this._selectionArgs = selectionArgs;

		this._model = model;

		savePreviousValues();

		MightyLog.d("undo", "Create undo step: " + tableName + ", " + this.getClass().getSimpleName());
	}

	public ContentValues getValues() {
		return _values;
	}

	public HashMap<Long, ContentValues> getSavedValues() {
		return _savedValues;
	}

	protected void savePreviousValues(){
		//_save old values. if it's a delete then values = null and all columns are saved

		//build names column string

		ArrayList<String> columns = new ArrayList<String>();

		if (_values != null) {

			//save fields required by model always
			if (_model != null) {
				for (String field : _model.getRequiredUndoFields()) {
					columns.add(field); 
				}
			}

			for (Map.Entry<String, Object> value : _values.valueSet()) {
				if (!columns.contains(value.getKey())){//so not to duplicate required fields
    				columns.add(value.getKey());
				}
			}
		} else {
			// UndoDeleteStep passes null values, so its snapshot holds whole rows.
			columns.add("*");
		}

		int j=0;
		String[] columnsArray = new String[columns.size()];
		for (String col : columns) {
			columnsArray[j] = col;
			j++;
		}

		//query

		Cursor c = getDB().query(_tableName, columnsArray,  _selection, _selectionArgs, null, null, null);

		while(c.moveToNext()) {
			Long id = null;
			ContentValues row = new ContentValues();

			for (int i=0; i<c.getColumnCount(); i++) {
				if (!"_id".equals(c.getColumnName(i))){
					// Every value is stored as a string through getString, whatever the column
					// type.
					row.put(c.getColumnName(i), c.getString(i));
				} else {
					id = c.getLong(i);
				}
			}

			// A row is saved only if _id appears among the queried columns.
			if (id != null)
			_savedValues.put(id, row);
		}
		c.close();
	}

	public void apply(){
		internalApply();
		_model.onAfterUndo(this, _values);
	}

	@Override
	public String toString () {
		String result = this.getClass().getSimpleName();
		result += ",id="+BaseModel.getIdFromUri(_uri);
		return result;
	}

	protected abstract void internalApply();

}
