/*
 * Implements StorageDatabaseAdapter over the SQLiteDatabase that the RenvaTro instance supplies,
 * fetched on every call. Column lookup and queries go to a QueryInterceptor when one is set and it
 * claims the table; inserts, updates, deletes and raw SQL always go to SQLite. Each selection or
 * where clause and its arguments pass through ParameterProcessor, which yields the SQL and
 * String[] parameters handed to SQLiteDatabase. Transaction methods map directly onto
 * beginTransaction, setTransactionSuccessful and endTransaction, so calls must pair up on the same
 * thread.
 */
package com.renvatro.main;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentavik.lib.MightyLog;
import com.renvatro.cursors.CursorHelper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/***
 * SQLiteStorage
 * 
 * The class contains basic methods for reading and modifying database data.
 */
public class SQLiteStorage implements StorageDatabaseAdapter {

    private RenvaTro _orm;
    private QueryInterceptor _sqlInterceptor;


    public SQLiteStorage(RenvaTro orm) {
        this._orm = orm;
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    public SQLiteDatabase db() {
        return orm().db();
    }

    public RenvaTro orm() {
        return _orm;
    }

    public Set<String> columnsOfTable(String tablename) {
        Set<String> result;
        if(_sqlInterceptor != null && _sqlInterceptor.isApplicable(tablename)) {
            result = _sqlInterceptor.columnsOfTable(tablename);
        } else {
            // "WHERE 1 = 0" returns no rows, but the cursor still carries the column names. The
            // table name is formatted into the SQL unquoted, and the finally block closes the
            // cursor even if extraction throws.
            String sql = String.format("SELECT * FROM %s WHERE 1 = 0", tablename);
            Cursor cursor = db().rawQuery(sql, null);
            try {
                result = CursorHelper.extractColumns(cursor);
            } finally {
                cursor.close();
            }            
        }
        return result;
    }


    public Cursor query(String table, String[] columns, String selection, Object[] selectionArgs, String orderBy) {
        ParameterProcessor prepared = new ParameterProcessor(selection, selectionArgs);
        Cursor result;
        if(_sqlInterceptor != null && _sqlInterceptor.isApplicable(table)) {
            result = _sqlInterceptor.query(table, columns, prepared.sql(), prepared.params(), orderBy);
        } else {
            result = db().query(table, columns, prepared.sql(), prepared.params(), null, null, orderBy);    
        }
        return result;
    }

    public Long insert(String tableName, EntityValues changes) {
        // Keys used as flags are removed before the row is written; SQLiteDatabase.insert reports
        // failure as -1 rather than throwing.
        ContentValues values = getCleanValues(changes.asContentValues());
        long id = db().insert(tableName, null, values);
        return id;
    }

    public void update(String table, EntityValues changes, String where, Object[] whereArgs) {
        ContentValues values = changes.asContentValues();
        try {
            ParameterProcessor prepared = new ParameterProcessor(where, whereArgs);
            db().update(table, values, prepared.sql(), prepared.params());
        } catch(RuntimeException ex) {
            // Logs the full call context before rethrowing so the caller still sees the failure.
            MightyLog.i("SQLiteStorage.update exception: ["+table+"], ["+values+"], ["+where+"], "+Arrays.toString(whereArgs));
            throw ex;
        }
    }


    public void delete(String table, String where, Object... whereArgs) {
        ParameterProcessor prepared = new ParameterProcessor(where, whereArgs);
        db().delete(table, prepared.sql(), prepared.params());
    }



    public void startTransaction() {
        db().beginTransaction();
    }


    /**
     * Marks the transaction successful before ending it, which is what lets the changes persist.
     */
    public void commit() {
        db().setTransactionSuccessful();
        db().endTransaction();
    }

    public void rollback() {
        // Ends the transaction without marking it successful, so its changes are discarded.
        db().endTransaction();
    }

    public void execSQL(String sql) {
        db().execSQL(sql);
    }


    public void execSQL(String sql, Object[] bindArgs) {
        // With null or empty arguments the SQL is executed as is, bypassing ParameterProcessor.
        if (bindArgs != null && bindArgs.length != 0) {
            ParameterProcessor prepared = new ParameterProcessor(sql, bindArgs);
            String processedSQL = prepared.sql();
            String[] processedBindArgs = prepared.params();
            db().execSQL(processedSQL, processedBindArgs);
        } else {
            db().execSQL(sql);
        }
    }

    /**
     * Works on a copy and iterates the original, so removing entries does not disturb the
     * iteration and the caller's values stay unchanged; every key starting with "!_flag_" is
     * dropped.
     */
    public static ContentValues getCleanValues(ContentValues values) {
        ContentValues result = new ContentValues(values);
        for (Map.Entry<String, Object> val : values.valueSet()) {
            if (val.getKey().startsWith("!_flag_")) {
                result.remove(val.getKey());
            }
        }
        return result;
    }



    public static String[] defaultProjection = new String[] {
        "*"
    };



    /**
     * isApplicable decides per table whether query and columnsOfTable are served by the
     * interceptor instead of SQLite.
     */
    public interface QueryInterceptor {
        boolean isApplicable(String table);
        Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy);
        Set<String> columnsOfTable(String table);
    }

    public void setSQLInterceptor(QueryInterceptor interceptor) {
        this._sqlInterceptor = interceptor;
    }


}
