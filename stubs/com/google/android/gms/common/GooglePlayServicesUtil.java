package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play Services' com.google.android.gms.common.GooglePlayServicesUtil (no push service here):
 * always says Play Services are missing, so the app's own polling fallback runs.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
