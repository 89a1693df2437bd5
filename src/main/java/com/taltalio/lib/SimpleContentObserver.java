/*
 * ContentObserver whose callbacks go to a Handler on the constructing thread, or to no handler
 * when TestHelper reports tests.
 */
package com.taltalio.lib;

import android.database.ContentObserver;
import android.os.Handler;

import com.fentavik.lib.TestHelper;

public class SimpleContentObserver extends ContentObserver
{
	public SimpleContentObserver()
	{
		super(getHandler());
	}

	// No handler while running in tests
	private static Handler getHandler()
	{
	    return TestHelper.isInTests() ? null : createHandler();
	}

	private static Handler createHandler()
	{
		return new Handler();
	}
}
