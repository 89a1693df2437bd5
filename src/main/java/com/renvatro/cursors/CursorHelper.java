/*
 * Reads single column values from cursors as strings, with numeric parsing and defaults, and lists
 * a cursor's column names. A Record pins a position and moves its cursor there on every field
 * read, so it shares and moves the cursor it was built from.
 */
package com.renvatro.cursors;

import android.database.Cursor;

import java.util.LinkedHashSet;

public class CursorHelper {

	public static class Value {
		private String mValue;
		
		protected Value(String value) {
			this.mValue = value;
		}

		public Long getLong() { return getLong(null); }
		public Long getLong(Long def) { 
			try {
				// Long.parseLong throws for null or non-numeric text, so such values return def.
				def = Long.parseLong(mValue);
			} catch (Exception e) {
				// not a number: keep the default
			}
			return def;
		}
		
		public String get() { return mValue; }
	}
	
	public static class Record {
		MutableCursor mCursor;
		int mPosition;

		protected Record(MutableCursor mc, int position) {
			this.mCursor = mc;
			this.mPosition = position;
		}

		protected Record(Cursor c, int position) {
			this.mCursor = new MutableCursor(c);
			this.mPosition = position;
		}
		
		public Value field(String columnName) {
			mCursor.moveToPosition(mPosition);
			// The position goes through the MutableCursor mapping, then the value is read from the
			// underlying cursor's current row.
			String value = CursorHelper.getField(mCursor.original(), columnName);
			return new Value(value);
		}
		
		public long getId() { return field("_id").getLong(0L); }
	}
	
	public static LinkedHashSet<String> extractColumns(Cursor c) {
		LinkedHashSet<String> columns = new LinkedHashSet<String>();
		// LinkedHashSet keeps column order and drops repeated names.
		for (int i = 0; i < c.getColumnCount(); i++) { columns.add(c.getColumnName(i)); };
		return columns;
	}

	public static String getField(Cursor c, String columnName) {
		final String NULL_VALUE = null;
		
		String result = NULL_VALUE;
		int columnIndex = c.getColumnIndex(columnName);
		// getColumnIndex returns -1 for an unknown column, which gives null just as an SQL NULL
		// does.
		if(columnIndex >= 0) {
			String value = c.getString(columnIndex);
			if(value != null) {
				result = value;
			}
		}
		return result;
	}


}
