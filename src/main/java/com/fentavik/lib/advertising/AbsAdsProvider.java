/*
 * Base class for an ad provider, with a self-repeating reload cycle run on ThisApp's handler. A
 * subclass implements load and reports back through onProviderLoadedAd or
 * onProviderFailedToLoadAd. While resumed, a success schedules the next load after the rotation
 * interval and a failure schedules a retry, so each load leads to the next. onResume and onPause
 * switch isResumed and post or cancel those runnables. Listener events pass straight through to
 * mListener when one is set.
 */
package com.fentavik.lib.advertising;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class AbsAdsProvider {
    public static final int BANNER_ROTATION_INTERVAL_MS = 60 * 1000;
    /**
     * Both delays currently equal 60,000 ms.
     */
    public static final long RELOAD_AFTER_FAIL_MS = 1 * 60 * 1000;

    /** A listener to your ad provider. */
    UniversalAdListener mListener;
    /**
     * keywords() builds a new set from this array, so duplicates collapse and changes to the
     * returned set do not touch the array.
     */
    public static String[] _keywords = new String[] {"shopping", "groceries", "coupons", "deals", "savings",
            "discounts", "produce", "organic", "milk",
            "fruits", "vegetables", "shoes", "fashion", "gas" };

    /**
     * Null before the first success and after any failure. onResume uses it to keep the rotation
     * period across a pause.
     */
    Timing mLastSuccessfulLoad;
    boolean isResumed;

    public abstract View view();

    public abstract View createViewInParent(Activity activity, ViewGroup parent);

    public void onAttachedToView() {
        load();
    }



    /**
     * The default does nothing, so a subclass that leaves it alone never reports a result and no
     * reload cycle starts.
     */
    public void load() {}

    protected void onProviderLoadedAd() {
        if (listener() != null) {
            listener().onAdLoaded();
        }

        mLastSuccessfulLoad = new Timing();

        // Nothing is scheduled while paused; onResume restarts the cycle.
        if (isResumed) {
            MightyLog.g("Schedule Ad reload after success via AbsAdProvider");
            ThisApp.handler().postDelayed(onLoadAdRunnable, BANNER_ROTATION_INTERVAL_MS);
        }
    }

    protected void onProviderFailedToLoadAd() {
        if (listener() != null) {
            listener().onAdFailedToLoad();
        }

        // Clearing this makes the next onResume load with no delay.
        mLastSuccessfulLoad = null;

        if (isResumed) {
            MightyLog.g("Schedule Ad reload after fail via AbsAdProvider");
            ThisApp.handler().postDelayed(onReloadAfterFail, RELOAD_AFTER_FAIL_MS);
        }
    }

    /**
     * This class forwards loaded, failed and opened events; it does not call onAdTerminated
     * itself.
     */
    protected void onProviderOpenedAd() {
        if (listener() != null) {
            listener().onAdOpened();
        }
    }

    /**
     * Callbacks for ad loading, opening and termination events.
     */
    public interface UniversalAdListener {
        void onAdLoaded();
        void onAdFailedToLoad();
        void onAdOpened();
        void onAdTerminated();
    }

    public static class UniversalAdListenerSimple implements UniversalAdListener {
        @Override public void onAdLoaded() {}
        @Override public void onAdFailedToLoad() {}
        @Override public void onAdOpened() {}
        @Override public void onAdTerminated() {}
    }

    // load using timer
    final Runnable onLoadAdRunnable = new Runnable() {
        @Override
        public void run() {
            MightyLog.g("Reload ad provider: %s", AbsAdsProvider.this.getClass().getSimpleName());
            load();
        }
    };

    /**
     * Kept separate from onLoadAdRunnable so each can be cancelled by removeCallbacks; both end in
     * load().
     */
    final Runnable onReloadAfterFail = new Runnable() {
        @Override
        public void run() {
            MightyLog.g("Reload after failed ad provider: %s", AbsAdsProvider.this.getClass().getSimpleName());
            load();
        }
    };

    public void onResume() {
        isResumed = true;

        long schedule = 0;
        if (mLastSuccessfulLoad != null) {
            // Example: with the last success 20 s ago, the delay is 60000 - 20000 = 40000 ms. With
            // 75 s elapsed, max(0, -15000) gives 0, an immediate load.
            schedule = Math.max(0, BANNER_ROTATION_INTERVAL_MS - mLastSuccessfulLoad.duration());
        }

        ThisApp.handler().postDelayed(onLoadAdRunnable, schedule);
    }

    public void onPause() {
        isResumed = false;
        // Clearing isResumed first also stops any load that finishes later from scheduling
        // another.
        ThisApp.handler().removeCallbacks(onLoadAdRunnable);
        ThisApp.handler().removeCallbacks(onReloadAfterFail);
    }

    public void onDestroy() {
        ThisApp.handler().removeCallbacks(onLoadAdRunnable);
        ThisApp.handler().removeCallbacks(onReloadAfterFail);
    }

    public void onConfigurationChanged() {
        // reload the ad after a configuration change
        ThisApp.handler().removeCallbacks(onLoadAdRunnable);
        ThisApp.handler().removeCallbacks(onReloadAfterFail);

        load();
    }

    // --- Simple properties --------------------------------------------------------

    public UniversalAdListener listener() {
        return mListener;
    }

    public void setListener(UniversalAdListener mListener) {
        this.mListener = mListener;
    }

    public static Set<String> keywords() {
        Set<String> k = new HashSet<String>();
        k.addAll(Arrays.asList(_keywords));
        return k;
    }
}
