package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4's com.google.android.gms.analytics.GoogleAnalytics (no analytics service here):
 * accepts the calls and keeps the last hits in memory; nothing goes over the network.
 */
public class GoogleAnalytics {
    static final int MAX_HITS = 100;
    private static GoogleAnalytics sInstance;
    final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    String currentActivity;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void reportActivityStart(Activity activity) {
        currentActivity = activity.getClass().getName();
    }

    public void reportActivityStop(Activity activity) {
        currentActivity = null;
    }

    synchronized void keep(Map<String, String> hit) {
        if (hits.size() == MAX_HITS) hits.remove(0);
        hits.add(hit);
    }
}
