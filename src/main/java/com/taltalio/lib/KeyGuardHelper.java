/*
 * Controls the lock screen in two ways: a process-wide KeyguardLock taken and released through
 * disableLock() and reenableLock(), and per-activity window flags that dismiss the keyguard and
 * show the activity over it. isDisableScreenLock is true only when both the user setting and the
 * feature switch are on.
 */
package com.taltalio.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;

public class KeyGuardHelper {
	private static final String KEYGUARD_TAG = "com.fentavik.grocery";
	private static KeyguardLock mLock = null;

	public static void disableLock(){
		try{
			KeyguardManager mKeyguardManager = (KeyguardManager) ThisApp.context()
					.getSystemService(Context.KEYGUARD_SERVICE);
			if(mKeyguardManager != null) {
			    // The lock is kept in mLock so reenableLock can release it; calling disableLock
			    // again replaces the stored lock with a new one.
			    mLock = mKeyguardManager.newKeyguardLock(KEYGUARD_TAG);
			    mLock.disableKeyguard();
			}
		}catch(Exception e){
			MightyLog.g("Could not disable keyguard: %s", e.getMessage());
		}
	}

	public static void reenableLock(){
		if(mLock != null) {
		    try{
		    	mLock.reenableKeyguard();
		    	// Cleared only after a successful reenable, so a failed attempt can be retried.
		    	mLock = null;
		    }catch(Exception e){
		    	MightyLog.g("Could not reenable keyguard: %s", e.getMessage());
		    }
		}
	}
	
	@SuppressLint("InlinedApi")
	public static void disableLock(Activity activity, boolean isDisableScreenLock){
		if (GenericUtils.isCompatibleWithApi(Build.VERSION_CODES.ECLAIR)) {
            Window win = activity.getWindow();
            // Both flags are set or cleared together, so a call with false undoes an earlier call
            // with true on the same window.
            if (isDisableScreenLock) {
                win.addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
                win.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {
                win.clearFlags(LayoutParams.FLAG_DISMISS_KEYGUARD);
                win.clearFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
	}
	
	public static boolean isDisableScreenLock() {
        return SettingsWrapper.isDisableScreenLock() && Features.disableScreenLockAndRotation().enabled();
    }
}
