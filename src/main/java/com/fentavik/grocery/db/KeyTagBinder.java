/*
 * View binder for SimpleCursorAdapter that returns false for every view, so the adapter's default
 * binding always applies.
 */
package com.fentavik.grocery.db;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

public class KeyTagBinder implements SimpleCursorAdapter.ViewBinder {
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        return false;
    }
}
