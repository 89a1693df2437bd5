/*
 * A DataSet without a table name that is opened over a cursor supplied by the caller.
 */
package com.fentavik.grocery.db;

import android.database.Cursor;

public class DataQuery extends DataSet {

	@Override
	public String getTableName() {
		return null;
	}
	
	public DataSet open(Cursor cursor) {
		return super.internalOpen(cursor);
	}

}
