/*
 * Declares the storage operations the ORM relies on (column lookup, parameterized query, insert,
 * update, delete, transaction control and raw SQL), plus an optional query interceptor;
 * SQLiteStorage implements them over SQLite.
 */
package com.renvatro.main;

import android.database.Cursor;

import java.util.Set;

public interface StorageDatabaseAdapter {
		Set<String> columnsOfTable(String tablename);
		
		Cursor query(String table, String[] columns, String selection, Object[] selectionArgs, String orderBy);

		Long insert(String tableName, EntityValues values);

		void update(String table, EntityValues values, String where, Object[] whereArgs);

		void delete(String table, String where, Object... whereArgs);

		void startTransaction();

		void commit();
		
		void rollback();
		
		void execSQL(String sql);

		void execSQL(String sql, Object[] bindArgs);

		boolean isInMemory();
		
		void setSQLInterceptor(SQLiteStorage.QueryInterceptor interceptor);
		
	}
