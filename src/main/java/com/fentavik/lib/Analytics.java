/*
 * Sends screen, event, timing and exception hits to Google Analytics through one shared Tracker
 * held by EasyTracker. Every public tracking method returns early while TestHelper reports a test
 * run. Outside tests, createInstance must run first, because EasyTracker.getInstance and
 * getTracker throw instead of returning null. Activities are reported through the GoogleAnalytics
 * singleton's start and stop hooks, while fragments and named views are sent as screen hits on the
 * shared tracker.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class Analytics {

    // UI actions
    public static final String CATEGORY_UI = "UI Action";

    // advertising
    public static final String CATEGORY_ADVERTISING = "Advertising";

    public static final String ACTION_ADMOB_REQUESTED = "AdMob Banner requested";
    public static final String ACTION_ADAMAZON_REQUESTED = "AdAmazon Banner requested";
    public static final String ACTION_ADMOB_RECEIVED = "AdMob banner received";
    public static final String ACTION_ADAMAZON_RECEIVED = "AdAmazon banner received";
    public static final String ACTION_ADMOB_FAILED = "AdMob banner failed";
    public static final String ACTION_ADAMAZON_FAILED = "AdAmazon banner failed";
    public static final String ACTION_ADMOB_CLICKED = "AdMob Banner clicked";
    public static final String ACTION_ADAMAZON_CLICKED = "AdAmazon Banner clicked";
    public static final String ACTION_CHOOSE_SDK = "Choose SDK";
    
	// transactions-related events
    public static final String CATEGORY_TRANSACTION = "Transaction";

    // long-running tasks
    public static final String CATEGORY_TASK = "Task";

    public static final String CATEGORY_SETTINGS = "Settings";

    public static final String CATEGORY_MENU = "Mighty Menu";
    
    public static final String ON = "ON";
    public static final String OFF = "OFF";
	
    /**
     * Maps a flag to the "ON" or "OFF" label used in events.
     */
    public static String boolValue(boolean b) {
    	return b ? ON : OFF;
    }
    
    public static void activityStart(Activity activity) {
    	
    	if (TestHelper.isInTests()) {
            return;
        }
    	
    	// Serves only as the initialization check; the report itself goes through the
    	// GoogleAnalytics singleton for the activity.
    	if (EasyTracker.getInstance()!=null) {
	        GoogleAnalytics gaInstance;
	        gaInstance = GoogleAnalytics.getInstance(activity);
	        gaInstance.reportActivityStart(activity);
    	}
    	
    }
    
    public static void activityStop(Activity activity) {
    	
    	if (TestHelper.isInTests()) {
            return;
        }
    	
    	if (EasyTracker.getInstance()!=null) {
	        GoogleAnalytics gaInstance;
	        gaInstance = GoogleAnalytics.getInstance(activity);
	        gaInstance.reportActivityStop(activity);
    	}
    	
    }
    
    public static void activityStart(Fragment activity) {
    	
    	if (TestHelper.isInTests()) {
            return;
        }
    	
    	if (EasyTracker.getInstance()!=null) {
    		Tracker tracker = EasyTracker.getInstance();
    		// The screen name stays set on the shared tracker, so later hits carry the fragment's
    		// simple class name until something else changes it.
    		tracker.setScreenName(activity.getClass().getSimpleName());
    		tracker.send(new HitBuilders.AppViewBuilder().build());
    	}
    	
    }
    
    public static void activityStop(Fragment activity) {
    	
    	if (TestHelper.isInTests()||null!=EasyTracker.getInstance()) {
    	}
    	
    }
    
    public static void trackAction(String category, String action) {
    	
    	if (TestHelper.isInTests()) {
    		return;
    	}
    	
    	if (null!=EasyTracker.getTracker()) {

            // Sends category and action only; the overload below adds a label.
            EasyTracker.getInstance().send(new HitBuilders.EventBuilder()
		    		.setCategory(category)
		    		.setAction(action)
		    		.build());

    	}
    	
    }
    
	public static void trackAction(String category, String action, String label) {
		
		if (TestHelper.isInTests()) {
    		return;
    	}
		
		if (null!=EasyTracker.getTracker()) {

            EasyTracker.getInstance().send(new HitBuilders.EventBuilder()
					.setCategory(category)
					.setAction(action)
					.setLabel(label)
					.build());

    	}
		
	}
    
	public static void trackTiming(String category, String name, Timing timing) {
		
		if (TestHelper.isInTests()) {
    		return;
    	}
		
		// A null timing sends nothing; the hit's value is whatever timing.duration() returns.
		if (null!=EasyTracker.getTracker() && timing!=null) {

            EasyTracker.getInstance().send(new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setValue(timing.duration())
                    .setVariable(name)
                    .build()
            );

		}
    }

    
    public static void trackView(String viewName) {
    	if (!TestHelper.isInTests()&&null!=EasyTracker.getTracker()) {
            // Setting the screen name before sending makes this AppView hit, and later hits on the
            // shared tracker, report viewName.
            EasyTracker.getInstance().setScreenName(viewName);
            EasyTracker.getInstance().send(new HitBuilders.AppViewBuilder().build());
    	}
    }
    
	public static class EasyTracker {
		
	    public static Tracker getTracker() {
	        return getInstance();
	    }

	    /**
	     * Shared by every tracking call and replaced each time createInstance runs.
	     */
	    static Tracker mInstance;

	    public static void createInstance(int resource) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(ThisApp.instance());
	        // resource identifies the tracker configuration that is passed to newTracker.
	        mInstance = analytics.newTracker(resource);
	    }

	    public static Tracker getInstance() {
	        if (mInstance == null) {
	            throw new RuntimeException("Tracker needs to be initialized using createInstance()");
	        }
	        return mInstance;
	    }

	    public static void trackException(String msg, boolean isFatal) {

	        // Sends the message as given, unlike the overload below, which builds its description
	        // from a throwable.
	        getInstance().send(new HitBuilders.ExceptionBuilder()
		        	.setDescription(msg)
		        	.setFatal(isFatal)
		        	.build());

	    }

	    /**
	     * StandardExceptionParser builds the description from the current thread's name and the
	     * throwable; the null argument supplies no additional package list.
	     */
	    public static void trackException(String msg, Throwable e, boolean isFatal) {

	        // Send it to analytics
	        getInstance().send(new HitBuilders.ExceptionBuilder()
			        	.setDescription(new StandardExceptionParser(ThisApp.context(), null)
		          		.getDescription(Thread.currentThread().getName(), e))
		        		.setFatal(isFatal)
		        		.build());

	    }

	}
	

	
}
