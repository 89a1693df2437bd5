/*
 * SMART_BANNER is a fixed 50 dp here; the SDK's varies with screen height.
 */
package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: the banner size the app asks for. */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
