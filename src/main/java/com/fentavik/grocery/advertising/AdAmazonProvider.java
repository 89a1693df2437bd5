/*
 * Wraps the Amazon banner SDK as an ads provider. createViewInParent builds an AdLayout inside the
 * given parent and stores it, load asks that stored view for an ad, and onDestroy detaches the
 * listener and drops the view. The nested listener turns SDK callbacks into the base class's
 * loaded, failed and opened notifications plus analytics events. createViewInParent must run
 * before load, or no request is made.
 */
package com.fentavik.grocery.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.advertising.AbsAdsProvider;

public class AdAmazonProvider extends AbsAdsProvider {
    private AdLayout mAdView;

    //
    // AbsAdsProvider
    //

    @Override public View createViewInParent(Activity activity, ViewGroup parent) {
        // Debug builds turn on both SDK logging and test mode, and release builds turn both off;
        // this is applied again each time a view is created.
        boolean b = GenericUtils.isDebugBuild();
        AdRegistration.enableLogging(b);
        AdRegistration.enableTesting(b);

        AdLayout adView = new AdLayout(activity);
        // Full width of the parent, with the height following the banner.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parent.addView(adView, lp);

        adView.setListener(mListener);
        mAdView = adView;
        adView.requestLayout();

        return adView;
    }

    @Override public void load() {
        super.load();
        // Skipped until createViewInParent has stored a view, so an early load makes no request
        // and sends no analytics event.
        if(view() != null) {
            view().loadAd();
            Analytics.trackAction("Advertising", "AdAmazon Banner requested");
        }
    }

    @Override public AdLayout view() {
        return mAdView;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The listener is detached before the view reference is dropped, so this provider's
        // callbacks are no longer reached through the old layout.
        mAdView.setListener(null);
        mAdView = null;
    }

    SampleAdListener mListener = new SampleAdListener();

    class SampleAdListener extends DefaultAdListener {
        /*
         * This event is called once an ad loads successfully.
         */
        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            MightyLog.g("AdAmazon: Received Ad");
            onProviderLoadedAd();
            Analytics.trackAction("Advertising", "AdAmazon banner received");
        }

        @Override
        public void onAdCollapsed(Ad ad) {
        }

        /*
         * This event is called if an ad fails to load.
         */
        @Override
        public void onAdFailedToLoad(Ad ad, AdError error) {
            MightyLog.e("AdAmazon: Load failed. Code: %s, Message: %s", error.getCode(), error.getMessage());
            onProviderFailedToLoadAd();
            Analytics.trackAction("Advertising", "AdAmazon banner failed");
        }

        /*
         * This event is called after a rich media ad expands.
         */
        @Override
        public void onAdExpanded(Ad ad) {
            // An expanded rich media ad is what gets reported as an opened ad and counted as a
            // click.
            MightyLog.i("AdAmazon: Ad clicked");
            onProviderOpenedAd();
            Analytics.trackAction("Advertising", "AdAmazon Banner clicked");
        }
    }
}
