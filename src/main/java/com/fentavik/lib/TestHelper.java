/*
 * Keeps process-wide flags for instrumented tests: a nesting counter showing tests are running, a
 * flag asking for posts to run on the calling thread, and a teardown flag. enterTests and
 * exitTests must be paired: enterTests waits for app initialization, then sets the flags and calls
 * the application's test hook, and exitTests undoes this in reverse order. compare logs the
 * differences between two EntityValues maps.
 */
package com.fentavik.lib;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.renvatro.main.EntityValues;

public class TestHelper {
	/**
	 * Counts enterTests calls not yet matched by exitTests; isInTests is true while it is above
	 * zero.
	 */
	private static int _isInTests = 0;
	private static boolean _isCallPostOnCurrentThread;
	private static boolean _isTearDownTests;

	public static boolean isInTests() {
		return _isInTests > 0;
	}
	
	/**
	 * True when the test utilities class is present on the classpath.
	 */
	public static boolean isUnderTests() {
		boolean result = false;
		try {
			Class.forName("com.fentavik.test.lib.MightyTestUtils");
			result = true;
		} catch (Exception e) {}
		
		return result;
	}
	
	public static void enterTests() {
		_isInTests++;
		// Only one level is allowed, so a second enterTests before exitTests throws.
		if (_isInTests > 1)
			throw new RuntimeException("Multiple enterTests detected!");
		
		TaltaLioApp.app().promiseAppInitializationFinish().awaitSafe();
		MightyLog.i("TestHelper.enterTests");
		isToStringFull = false;
		setIsCallPostOnCurrentThread(true);
		ThisApp.instance().onEnterTests();
	}
	
	public static void exitTests() {
		ThisApp.instance().onExitTests();
		setIsCallPostOnCurrentThread(false);
		
		_isInTests--;

		MightyLog.i("TestHelper.exitTests");
	}
	
	/**
	 * These adjust only the counter, skipping the initialization wait, the post flag and the
	 * application hooks.
	 */
	public static void exitTestsFlagOnly() { _isInTests--; }
	public static void enterTestsFlagOnly() { _isInTests++; }	
		
	public static boolean isCallPostOnCurrentThread() { return _isCallPostOnCurrentThread;	}
	
	public static void setIsCallPostOnCurrentThread(boolean value) { _isCallPostOnCurrentThread = value; }
	
	public static boolean isTearDownTests() {
		return _isTearDownTests;
	}

	public static void setIsTearDownTests(boolean _isTearDownTests) {
		TestHelper._isTearDownTests = _isTearDownTests;
	}
		
	public static void compare(EntityValues v1, EntityValues v2) {
		for (String key1 : v1.keySet()) {
			if (!v2.containsKey(key1)) {
				MightyLog.e("Missing field: %s", key1);
			} else {
				String field1 = v1.get(key1);
				String field2 = v2.get(key1);
				if (!TextUtils.equals(field1, field2)) {
					MightyLog.e("Not equal [%s]: %s vs. %s", key1, field1, field2);
				}
			}
		}

		for (String key2 : v2.keySet()) {
			if (!v1.containsKey(key2)) {
				MightyLog.e("Extra field: %s", key2);
			}
		}
	}

	public static boolean isToStringFull=false;
	public static boolean isAllowGCMRegistrationInTests=false;
}
