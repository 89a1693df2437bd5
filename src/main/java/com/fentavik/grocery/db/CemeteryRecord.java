/*
 * Inserts one row into the record_cemetery table of the app database. The row holds a table name,
 * a record uid, an account uid and the revision that is current at the time of insertion.
 */
package com.fentavik.grocery.db;

import android.content.ContentValues;

public class CemeteryRecord {

	public static final String TABLE_NAME = "record_cemetery";
	public static final String TABLE_NAME_FIELD = "table_name";
	public static final String ACCOUNT_UID = "account_uid";
	public static final String ANY = "any";

	public static void create(String tableName, String uid, String accountUID) {
		ContentValues values = new ContentValues();
		values.put(TABLE_NAME_FIELD, tableName);
		values.put(ACCOUNT_UID, accountUID);
		values.put("uid", uid); 
		values.put("revision_code", RevisionManager.getCurrentRevision());
		// The row id returned by insert is not used.
		DatabaseHelper.getDB().insert( TABLE_NAME, null, values );
	}
	
}
