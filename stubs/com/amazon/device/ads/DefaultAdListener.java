/*
 * Every handler's default body does nothing.
 */
package com.amazon.device.ads;

/** Stand-in for the Amazon Mobile Ads SDK's com.amazon.device.ads.DefaultAdListener: the ad events the app overrides. */
public class DefaultAdListener {
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
    }

    public void onAdCollapsed(Ad ad) {
    }

    public void onAdFailedToLoad(Ad ad, AdError error) {
    }

    public void onAdExpanded(Ad ad) {
    }
}
