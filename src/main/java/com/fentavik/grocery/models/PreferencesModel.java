/*
 * Presents application settings as a model of the "preferences" table. Both query methods ignore
 * their arguments and return a cursor built by SettingsWrapperSerialize. On backup restore, each
 * restored row is handed to saveSettings instead of being written to a table, so settings travel
 * through the same backup path as the other models.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fentavik.grocery.ui.SettingsWrapperSerialize;

public class PreferencesModel extends BaseModel {
	
	public static final String TABLE_NAME = "preferences";
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
 
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return SettingsWrapperSerialize.asCursor();
	}
	
	@Override
	public Cursor queryAllRecords(SQLiteDatabase db, String sortOrder) {
		return SettingsWrapperSerialize.asCursor();
	}
	
	
	@Override
	public BackupRestorer getBackupRestorer() {
		return new PreferenceBackupRestorer();
	}
	
	protected class PreferenceBackupRestorer extends BaseModel.BackupRestorer {
		protected PreferenceBackupRestorer() {
		}
		
		@Override
		public void beforeRestoreValues(SQLiteDatabase db) {
		}
		
		@Override
		public void restoreFromValues(SQLiteDatabase db, ContentValues values) {
			SettingsWrapperSerialize.saveSettings(values);
		}
	}

}
