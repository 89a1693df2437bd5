/*
 * Base for query objects tied to a DataSet: the constructor keeps the dataset, and subclasses
 * implement query() against the shared database that DataSet.getDB() returns.
 */
package com.fentavik.grocery.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DataSetSelector {
    protected DataSet _dataset;
    
    public DataSetSelector(DataSet dataset) {
        _dataset = dataset;
    }
    
    protected SQLiteDatabase getDB() {
        return DataSet.getDB();
    }

    public abstract Cursor query();
    
}
