/*
 * Turns off the device keyguard through KeyguardManager, using the context from DatabaseGuest, and
 * turns it back on later. The lock handle is kept in a static field between the two calls.
 */
package com.fentavik.lib;

import android.app.KeyguardManager;
import android.content.Context;

import com.fentavik.grocery.models.DatabaseGuest;

public class KeyGuardHelper extends DatabaseGuest {
	private static final String KEYGUARD_TAG = "com.fentavik.grocery";
	private static KeyguardManager.KeyguardLock _lock = null;
						
	public static void disableLock() {
		KeyguardManager km = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE); 
		if (km!=null) {
			_lock = km.newKeyguardLock(KEYGUARD_TAG);  
			_lock.disableKeyguard();
		}
	}

	/**
	 * Does nothing if no lock was taken. Clearing the field makes a repeated call harmless.
	 */
	public static void reenableLock() {
		if (_lock!=null) {
			_lock.reenableKeyguard();
			_lock = null;
		}
	}

	
}
