/*
 * Keeps a banner ad in an activity's layout across the lifecycle and rotates providers when one
 * fails. createAdView must be called first: it stores the activity and the layout scope, and it
 * subscribes to lifecycle events only when the ad wrapper exists. Resume creates a provider in the
 * placeholder and covers it with a saved snapshot until an ad loads. Pause saves a new snapshot
 * and pauses the provider. Load failures replace the provider with the shuffler's next choice.
 */
package com.fentavik.grocery.advertising;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.advertising.AbsAdsProvider;
import com.fentavik.lib.advertising.Advertising;
import com.fentavik.lib.advertising.Shuffler;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.ui.Scope;

import java.util.HashSet;
import java.util.Set;

public class AdvertisingController {

    protected Activity mActivity;

    private Activity activity() {
        return mActivity;
    }

    protected Scope mScope;

    protected Scope scope() {
        return mScope;
    }

    protected Advertising advertising() {
        return Advertising.instance();
    }

    private AbsAdsProvider mCurrentProvider;

    protected AbsAdsProvider provider() {
        return mCurrentProvider;
    }

    /**
     * A loaded ad hides the snapshot curtain, and a failure starts provider rotation.
     */
    final AbsAdsProvider.UniversalAdListener onAdListener = new AbsAdsProvider.UniversalAdListenerSimple() {

        @Override public void onAdLoaded() {
            super.onAdLoaded();

            hideCurtain();
            UIHelperMG.fixKeyboardPan(activity());
        }

        @Override public void onAdFailedToLoad() {
            super.onAdFailedToLoad();

            onProviderFailedToLoadAd();
        }
    };

    public void onProviderFailedToLoadAd() {

        MightyLog.e("Provider Failed To Load via AdvertisingController");

        if (provider() != null) {
            // Runs before the single-provider check, so the snapshot is discarded even when no
            // rotation follows.
            Advertising.instance().discardSnapshot();

            // With only one provider in the factory, the failed provider is left in place rather
            // than recreated.
            if (advertising().factory().count() == 1) {
                return;
            }

            destroyProvider();

            Shuffler shuffler = Advertising.instance().shuffler();
            shuffler.next();

            boolean startedOver = shuffler.isStartedOver();
            // Start-overs alternate. The first stores a Timing and recreates the provider at once.
            // The next posts creation 60,000 ms (one minute) later and clears the marker. So every
            // second start-over is delayed.
            if(startedOver) {
                if(mLastStartOver != null) {
                    MightyLog.g("Pause before recreating provider via AdvertisingController");
                    ThisApp.handler().postDelayed(onCreateProvider, 1 * 60 * 1000L);
                    mLastStartOver = null;
                    return;
                } else {
                    mLastStartOver = new Timing();
                }
            }

            onCreateProvider.run();
        }
    }

    Timing mLastStartOver;

    final Runnable onCreateProvider = new Runnable() {
        @Override public void run() {
            MightyLog.g("Running onCreateProvider via AdvertisingController");
            // Both conditions are checked again because the runnable may run a minute late. By
            // then a provider may exist or the activity may be paused, and onPause also cancels
            // pending posts.
            if (provider() == null && mLifeCycle.isResumed()) {
                createProvider();
                if (provider() != null) {
                    provider().onResume();
                }
            }
        }
    };

    protected Scope.Control wrapper() {
        return scope().ctrl(R.id.adViewWrapper);
    }

    protected Scope.Control placeholder() {
        return scope().ctrl(R.id.adPlaceholder);
    }

    protected Scope.Control curtain() {
        return scope().ctrl(R.id.adCurtainImage);
    }

    /**
     * Any number of owners can suppress ads. Each owner is stored once, so repeated true calls
     * from one owner are undone by a single false call.
     */
    final Set<Object> mForceNoAds = new HashSet<Object>();
    final LifeCycle mLifeCycle = new LifeCycle() {
        @Override public void onResume() {
            super.onResume();

            // Only layouts with a placeholder get providers. Creation depends only on the settings
            // flag, so owners forcing no ads hide the wrapper but leave the provider running.
            if (placeholder().exists()) {
                updateAdVisibility();
                if (!isShowAds()) {
                    destroyProvider();
                } else {
                    createProvider();
                    if(provider() != null) {
                        provider().onResume();
                        UIHelperMG.fixKeyboardPan(activity());
                    }
                }
            }
        }

        @Override public void onPause() {
            super.onPause();

            if (placeholder().exists() && provider() != null) {

                // Stored in the shared Advertising instance, where showCurtain reads it back on
                // the next creation to cover the placeholder until a fresh ad loads.
                Bitmap bmp = UIHelper.createSnapshotOfView(provider().view());
                advertising().setSnapshot(bmp);

                boolean isAdsMemoryPressure = false;
                if(isAdsMemoryPressure && GenericUtils.isDebugBuild()) {
                    Timing t = new Timing();
                    MightyLog.e(">>>>> Creating bunch of bitmaps");
                    advertising().clearMemoryPressure();
                    for(int i = 0; i < 50; i++) {
                        Bitmap pressureSnapshot = UIHelper.createSnapshotOfView(provider().view());
                        advertising().addPressureSnapshot(pressureSnapshot);
                    }
                    MightyLog.e(">>>>> Created bunch of bitmaps in %s", t);
                }

                provider().onPause();

                ThisApp.handler().removeCallbacks(onCreateProvider);
            }
        }

        @Override public void onDestroy() {
            super.onDestroy();

            destroyProvider();
        }

        @Override public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (provider() != null) {
                provider().onConfigurationChanged();
            }
        }
    };

    /**
     * Lookups first search the whole given view. Once the wrapper is found, they are narrowed to
     * the wrapper's scope. Without a wrapper, no lifecycle subscription is made.
     */
    public void createAdView(Activity activity, View view) {
        mActivity = activity;
        mScope = new Scope.ScopeOfView(view);
        if (wrapper().view() != null) {
            mLifeCycle.subscribeTo(activity);
            mScope = wrapper().scope();
        }
    }

    public void forceNoAds(Object who, boolean gotIt) {
        if (gotIt) {
            mForceNoAds.add(who);
        } else {
            mForceNoAds.remove(who);
        }

        updateAdVisibility();
    }

    protected void updateAdVisibility() {
        boolean show = !isForceNoAds() && isShowAds();
        wrapper().show(show);
    }

    boolean isForceNoAds() {
        return mForceNoAds.size() > 0;
    }

    /**
     * Does nothing if a provider already exists, and the factory may return null. The view is
     * created in the placeholder first, then the listener is set, then the provider is told it is
     * attached, then the curtain is shown.
     */
    protected void createProvider() {
        if (mCurrentProvider == null) {
            mCurrentProvider = advertising().createProvider();

            if (mCurrentProvider != null) {
                provider().createViewInParent(activity(), placeholder().asViewGroup());
                provider().setListener(onAdListener);
                provider().onAttachedToView();
                showCurtain();
            }
        }
    }

    protected void destroyProvider() {
        if (mCurrentProvider != null) {
            // Detached first so that events during teardown do not reach this controller.
            provider().setListener(null);
            placeholder().asViewGroup().removeView(provider().view());
            provider().onDestroy();
            mCurrentProvider = null;
        }
    }

    public boolean isShowAds() {
        return SettingsWrapper.isShowAds();
    }

    protected void showCurtain() {
        Bitmap bmp = advertising().getSnapshot();
        curtain().setImage(bmp);
        curtain().show(bmp != null);
    }

    protected void hideCurtain() {
        // Hiding waits 200 ms after the load event. Then the curtain image and the shared snapshot
        // are both cleared.
        ThisApp.handler().postDelayed(new Runnable() {
            @Override public void run() {
                curtain().show(false);
                curtain().setImage(null);
                advertising().setSnapshot(null);
            }
        }, 200);
    }
}
