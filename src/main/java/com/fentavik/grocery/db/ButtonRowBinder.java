/*
 * A SimpleCursorAdapter view binder for one view id. For that view it stores the column's value as
 * a Long tag instead of displaying it. For every other view it returns false, so the adapter binds
 * those views itself.
 */
package com.fentavik.grocery.db;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

final class ButtonRowBinder implements SimpleCursorAdapter.ViewBinder {
	private final int buttonId;

	public ButtonRowBinder(int buttonId) {
		this.buttonId = buttonId;
	}

	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		
		if (view.getId() == this.buttonId) {
			
			// The column is read with getLong, so it must hold an integer value such as a row id.
			view.setTag(cursor.getLong(columnIndex));
			
			return true;
		}
		
		return false;
	}
}
