package com.fentavik.grocery.ui;

import android.app.Activity;

/**
 * Passes the enter and exit animation ids straight to the activity.
 */
public class NewAPIs {
    public static void overridePendingTransition(Activity activity,
            int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }
}
