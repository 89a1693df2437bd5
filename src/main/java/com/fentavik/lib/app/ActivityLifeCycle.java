/*
 * Ties an Android activity to the shared activity stack and to logging. Creation pushes the
 * activity onto the stack and destruction removes it, each before the LifeCycle base forwards the
 * event to followers. Resume logs once how long it took since creation.
 */
package com.fentavik.lib.app;

import android.app.Activity;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;

import java.util.HashSet;
import java.util.Set;

public class ActivityLifeCycle extends LifeCycle {
	
	private Activity mActivity;
	/**
	 * Strong references to objects that must live as long as the activity; emptied first thing in
	 * onDestroy.
	 */
	Set<Object> mKeepReferenced = new HashSet<Object>(); 
	
	public Activity activity() {
		return mActivity;
	}
	
	public ActivityLifeCycle(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Started in onCreate and nulled after the first resume log, so only the first resume after a
	 * creation reports a duration.
	 */
	Timing profiling;
	
	public void onCreate() {
		profiling = new Timing();
		ThisApp.activityStack().started(activity());
		super.onCreate();
		MightyLog.g("Created activity [%s] via ActivityLifeCycle", activity().getClass().getSimpleName());
	}
	
	public void onDestroy() {
		mKeepReferenced.clear();
		ThisApp.activityStack().finished(activity());
		super.onDestroy();
		MightyLog.g("Destroyed activity [%s] on stack: [%s] via ActivityLifeCycle", activity().getClass().getSimpleName(), ThisApp.activityStack().size());
	}
	
	public void onResume() {
		super.onResume();
		// The log is deferred to the handler, so the measured time also covers the rest of the
		// current resume work.
		ThisApp.handler().post(new Runnable() {
			@Override
			public void run() {
				MightyLog.i("Resumed activity [%s] %s via ActivityLifeCycle", activity().getClass().getSimpleName(), profiling != null ? "in "+profiling : "");
				profiling = null;
			}
		});
	}
	
	public void onPause() {
		super.onPause();
		MightyLog.i("Paused activity [%s] via ActivityLifeCycle", activity().getClass().getSimpleName());
	}

	public void keepReferenceUntilDestroy(Object i18nActivity) {
		mKeepReferenced.add(i18nActivity);
	}

}
