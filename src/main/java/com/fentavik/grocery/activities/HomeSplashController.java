/*
 * First home screen, shown while waiting for the database. On resume it either goes back to the
 * progress of a task still held in HomeActivity.mCurrentTask or, after a short delay, asks the ORM
 * to become ready and runs onDatabaseOpened once it is.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;

import com.fentavik.grocery.R;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.RenvaTro;

public class HomeSplashController extends HomeActivity.AbsHomeController {

	public HomeSplashController(RenvaTro orm, Activity act) {
		super(orm, act);
	}

	public int getLayoutResId() {
		return R.layout.home_splash;
	}

	@Override
	public void onResume() {
		super.onResume();
		MightyLog.g("HomeSplash: Resumed splash screen.");

        // A task left over from an earlier activity instance takes priority, and the database
        // check is skipped.
        if (HomeActivity.mCurrentTask != null) {
            activity().navigateToProgressOfTask(HomeActivity.mCurrentTask);
        }
        else {
            // 300 ms after resume, the readiness request starts and HomeActivity continues through
            // its onDatabaseOpened runnable.
            ThisApp.handler().postDelayed(new Runnable() {
                public void run() {
                    orm().requestIsReadyToGo().then(activity().onDatabaseOpened);
                }
            }, 300);
        }
	}

	@Override
	public void onPause() {
		MightyLog.g("HomeSplash: Paused splash screen.");
		super.onPause();
	}
}
