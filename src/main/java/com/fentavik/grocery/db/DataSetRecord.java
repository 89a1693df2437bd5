/*
 * Wraps one row's ContentValues and reads any field as a string, returning an empty string when
 * the key is absent.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;

public class DataSetRecord {
	
	protected ContentValues _values = new ContentValues();
	
	public DataSetRecord(ContentValues values) {
		_values = values;
	}
	
	public String getField(String fieldName) { 
		return _values.containsKey(fieldName) ? _values.getAsString(fieldName) : "";
	}

}
