/*
 * Only stores the key and flags in static fields.
 */
package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.AdRegistration (ad services are not rebuilt): keeps the app key and flags. */
public final class AdRegistration {
    static String sAppKey;
    static boolean sLogging;
    static boolean sTesting;

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static void enableLogging(boolean enable) {
        sLogging = enable;
    }

    public static void enableTesting(boolean enable) {
        sTesting = enable;
    }
}
