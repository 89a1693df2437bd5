/*
 * Base ContentObserver whose notifications go through a Handler on the constructing thread's
 * Looper, or, when DatabaseHelper reports tests, are delivered without any Handler.
 */
package com.fentavik.lib;

import android.database.ContentObserver;
import android.os.Handler;

import com.fentavik.grocery.db.DatabaseHelper;

public class SimpleContentObserver extends ContentObserver {
	
	public SimpleContentObserver() {
		super(getHandler());
	}
	
	private static Handler getHandler() {
		return DatabaseHelper.isInTests() ? null : createHandler();
	}

	private static Handler createHandler() {
		return new Handler();
	}
}
