/*
 * Wraps a Google Mobile Ads banner as an ads provider. createViewInParent builds a smart-banner
 * AdView with the unit id from resources, adds it to the parent and stores it. load then builds a
 * request carrying the test devices and keywords. Resume and pause are forwarded to the stored
 * view, onDestroy releases it, and a configuration change swaps it for a fresh view in the same
 * parent. One shared listener reports SDK events to the base class and to analytics.
 */
package com.fentavik.grocery.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fentavik.grocery.R;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.advertising.AbsAdsProvider;

public class AdMobProvider extends AbsAdsProvider {
    private AdView mAdView;

    //override getters to provide custom AdMob settings
    protected String adUnitId() {
        return Rx.string(R.string.admob_adunit_id);
    }

    protected String getTestDevices() {
        return Rx.string(R.string.admob_test_devices);
    }

    //
    // AbsAdsProvider
    //

    @Override public AdView view() {
        return mAdView;
    }

    @Override public View createViewInParent(Activity activity, ViewGroup parent) {
        // The view is built from the activity on top of the app's activity stack, not from the
        // activity argument, so the two can differ.
        AdView view = new AdView(ThisApp.activityStack().currentActivity());
        view.setAdUnitId(adUnitId());
        view.setAdSize(AdSize.SMART_BANNER);
        view.setAdListener(mAdMobListener);
        parent.addView(view);
        mAdView = view;
        return view;
    }

    @Override public void load() {
        super.load();
        if(view() != null) {
            requestLoadForView(view());
        }
    }

    protected void requestLoadForView(AdView view) {

        AdRequest.Builder builder = new AdRequest.Builder();

        // The resource holds a comma-separated list, and each piece is passed on as it is, so
        // spaces around the commas stay part of the ids.
        for(String one : getTestDevices().split(",")) {
            builder.addTestDevice(one);
        }

        for(String one : keywords()) {
            builder.addKeyword(one);
        }

        view.loadAd(builder.build());
        Analytics.trackAction("Advertising", "AdMob Banner requested");
    }

    @Override public void onResume() {
        super.onResume();
        view().resume();
    }

    @Override public void onPause() {
        super.onPause();
        view().pause();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if(mAdView != null) {
            mAdView.setAdListener(null);
            mAdView.destroy();
            mAdView = null;
        }
    }


    //The ad view is recreated in the same parent on configuration change
    @Override public void onConfigurationChanged() {
        if(mAdView != null) {
            // Context and parent are read before the view is removed, because a removed view no
            // longer reports its parent.
            Activity activity = (Activity) mAdView.getContext();
            ViewGroup parent = (ViewGroup) mAdView.getParent();

            parent.removeView(mAdView);
            mAdView.setAdListener(null);
            mAdView.destroy();
            mAdView = null;

            // The replacement is only created and stored here, and no ad request is made. The base
            // handler runs after the new view exists. When there is no view, nothing happens, not
            // even the base call.
            createViewInParent(activity, parent);
            super.onConfigurationChanged();
        }
    }

    /**
     * Shared by every view this provider creates, replacements included. onAdOpened is the event
     * reported as a click.
     */
    final AdListener mAdMobListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            MightyLog.g("AdMob: Received Ad");
            onProviderLoadedAd();
            Analytics.trackAction("Advertising", "AdMob banner received");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // The error code is neither logged nor passed on.
            MightyLog.e("AdMob: Failed to load Ad");
            onProviderFailedToLoadAd();
            Analytics.trackAction("Advertising", "AdMob banner failed");
        }

        @Override
        public void onAdOpened() {
            MightyLog.i("AdMob: Ad clicked");
            onProviderOpenedAd();
            Analytics.trackAction("Advertising", "AdMob Banner clicked");
        }
    };
}
