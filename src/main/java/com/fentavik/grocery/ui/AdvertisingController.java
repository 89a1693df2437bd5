/*
 * Manages an activity's banner area, a placeholder view group that holds one of three things
 * depending on stored settings: a yes/no offer to enable ads, an AdMob banner, or the in-app
 * banners driven by a BannerDelegate. createAdView must run first, since it binds the activity,
 * finds the placeholder and registers a lifecycle listener whose resume and configuration-change
 * callbacks call show(). show() reads the settings and the _isAdOK flag and swaps the
 * placeholder's content. The AdMob listener flips _isAdOK when a banner loads or fails and calls
 * show() again, so failed ads fall back to the in-app banners. Static fields keep the last
 * provider and the last successful load time across controller instances, so another screen can
 * take over the previous ad view and keep the request spacing.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.taltalio.lib.ActivityStateListeners;
import com.fentavik.grocery.activities.HomeActivityDelegateNew;
import com.fentavik.grocery.R;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdvertisingController {
    public static final String MARVEL_PARTNER_ID = "YOUR_MARVEL_PARTNER_ID";
    public static final String MARVEL_SITE_ID = "YOUR_MARVEL_SITE_ID";

    /**
     * Provider that most recently ran showAds, in any controller instance; showAds borrows its
     * view so an ad view can move to a new placeholder instead of being rebuilt.
     */
    static AbsAdsProvider _lastAdProvider;

    /**
     * Time the last banner arrived, shared by all instances; null means no recent success, so the
     * next request goes out after 10 ms instead of waiting out the minute.
     */
    protected static Timing _lastBannerRequestSuccess;

    /**
     * Callbacks the in-app banner implementation gets from this controller: showMGBanners creates
     * one, calls prepareBannersWrapper once and onResume on every show, and both hideBannerWrapper
     * and the pause listener call onPause.
     */
    public static interface BannerDelegate {
        public void addAndroidMenuItems(MightyMenu menu);
        public void bannerClick();
        public void onPause();
        public void onResume();
        public void dismissBanner();
        public void nextBanner(boolean next/*false means prev*/);
        public void prepareBannersWrapper();
    }

    private Activity _activity;
    /**
     * Built when the controller is constructed, before any activity is bound; its ad view is only
     * created once showAds runs after createAdView has set the placeholder.
     */
    private AbsAdsProvider _adsProvider = createAdProvider();

    private ViewGroup _placeholder;
    private View _adsConfirmationView;

    private View _bannerWrapper;
    private BannerDelegate _bannerDelegate;

    private boolean _isDashboardActivity = false;
    /**
     * Cleared by the AdMob listener when a banner fails and set again when one arrives; while
     * false, show() picks the in-app banners even with ads enabled.
     */
    private boolean _isAdOK = true;

    /**
     * Only registered when the activity provides state listeners; otherwise nothing here calls
     * show() on resume or configuration change.
     */
    ActivityStateListeners.OnActivityStateListenerAll _activityStateListener = new ActivityStateListeners.OnActivityStateListenerSimple() {
        @Override
        public void onResume() {
            show();
        }

        @Override
        public void onPause() {
            if (_bannerDelegate != null)
                _bannerDelegate.onPause();
            _adsProvider.onPause();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Destroying the current ad view first makes showAds find no view to reuse, so a new
            // smart banner is created for the new configuration.
            _adsProvider.hideAds();
            show();
        }

        @Override
        public void onDestroy() {
            // Unregisters itself and destroys the ad view so the finished activity's banner is not
            // reloaded.
            if (activity() instanceof ActivityStateListeners.OnActivityStateProvider)
                ((ActivityStateListeners.OnActivityStateProvider)activity()).unregisterStateListener(this);
            _adsProvider.hideAds();
        }
    };

    /**
     * Placeholder minimum height, overwritten with 5 dp in pixels by every createAdView call, and
     * next to it the measured ad heights keyed by placeholder width in pixels.
     */
    private static int _placeholderMinHeightDefault;
    private static SparseArray<Integer> _placeholderHeights = new SparseArray<Integer>();

    public static String[] _keywords = new String[]{
        "shopping",
        "groceries",
        "coupons",
        "deals",
        "savings",
        "discounts",
        "produce",
        "organic",
        "milk",
        "fruits",
        "vegetables",
        "shoes",
        "fashion",
        "gas",
    };

    public static boolean _preferAdMarvel = false;

    public AdvertisingController(){
    }
    public void setIsDashboard(boolean value) { _isDashboardActivity = value; }

    private Activity activity() { return _activity; }

    /**
     * Must run before show(): until _placeholder is set from the adViewWrapper view, show() does
     * nothing.
     */
    public void createAdView(Activity activity){
        _activity = activity;

        if (activity() instanceof ActivityStateListeners.OnActivityStateProvider)
            ((ActivityStateListeners.OnActivityStateProvider)activity()).registerStateListener(_activityStateListener);

        _placeholder = (ViewGroup)activity().findViewById(R.id.adViewWrapper);

        _placeholderMinHeightDefault = UIHelper.dpToPixels(5);
    }

    /**
     * Marks the offer as answered as well as turning ads on, so the next show() goes straight to
     * the ad branch.
     */
    public static void enableAds() {
        SettingsWrapper.setShowAds(true);
        SettingsWrapper.setAskedIfWantAdsForPremiumFeatures(true);
        Analytics.trackAction("Advertising", "Ads offer: Yes");
    }

    public void show() {
        if (_placeholder != null) {
            // Example: while the offer is unanswered the question shows whatever the ads setting
            // is; answered with no on the dashboard gives in-app banners; answered with no
            // elsewhere hides the whole placeholder.
            final boolean isAskingQuestion = !SettingsWrapper.isAskedAdsConfirmation();
            final boolean isShowAds = SettingsWrapper.isShowAds();
            final boolean isShowMGBanners = !isShowAds && _isDashboardActivity;
            if (isAskingQuestion || isShowAds || isShowMGBanners) {
                UIHelper.showView(_placeholder, true);
                // When the ad provider fails, the dashboard banners are shown instead
                if (isAskingQuestion)
                    showAdsConfirmation();
                else if (isShowAds && _isAdOK)
                    _adsProvider.showAds();
                else if (isShowMGBanners || !_isAdOK)
                {
                    showMGBanners();
                }
            }
            else{
                // Tears down whatever content is present; each hide step does nothing when its
                // view is absent.
                hideAdsConfirmation();
                _adsProvider.hideAds();
                hideBannerWrapper();
                UIHelper.showView(_placeholder, false);
            }
        }
    }

    /**
     * Builds the offer only once; while _adsConfirmationView exists, repeated calls do nothing.
     * showAds runs before the inflate, so the offer is added after the ad view inside the
     * placeholder.
     */
    protected void showAdsConfirmation() {
        if (_adsConfirmationView == null) {
            hideBannerWrapper();
            _adsProvider.showAds();
            activity().getLayoutInflater().inflate(R.layout.adview_partial_content, _placeholder);
            _adsConfirmationView = _placeholder.findViewById(R.id.AdsForPremiumWrapper);
            _adsConfirmationView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Analytics.trackAction("Advertising", "Ads offer details");
                    UIHelper.openURL(activity(), "http://www.basketbuddy.example/premium-features-with-ads/");
                } });
            Button buttonYes = (Button)_placeholder.findViewById(R.id.ButtonYes);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Both answers mark the offer as asked, so the show() that follows no longer
                    // takes the question branch and removes this view.
                    enableAds();
                    show();
                }});
            Button buttonNo = (Button)_placeholder.findViewById(R.id.ButtonNo);
            buttonNo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SettingsWrapper.setShowAds(false);
                    SettingsWrapper.setAskedIfWantAdsForPremiumFeatures(true);
                    Analytics.trackAction("Advertising", "Ads offer: No");
                    show();
                } });
        }
    }

    protected void showMGBanners() {
        // With ads still on, the ad view is kept so a later banner can bring the ads back.
        if (!SettingsWrapper.isShowAds())
            _adsProvider.hideAds();
        // The wrapper and delegate are built once; later calls only resume the existing delegate.
        if (_bannerWrapper == null){
            hideAdsConfirmation();

            activity().getLayoutInflater().inflate(R.layout.banner_partial, _placeholder);
            _bannerWrapper = _placeholder.findViewById(R.id.BannerWrapper);
            _bannerDelegate = new HomeActivityDelegateNew(activity());
            _bannerDelegate.prepareBannersWrapper();

            // While in-app banners are shown, the placeholder's minimum height goes back to the 5
            // dp default.
            _placeholder.setMinimumHeight(_placeholderMinHeightDefault);
        }
        _bannerDelegate.onResume();
    }

    private void hideAdsConfirmation(){
        if (_adsConfirmationView != null) {
            _placeholder.removeView(_adsConfirmationView);
            _adsConfirmationView = null;
        }
    }
    /**
     * Pauses and drops the delegate together with the wrapper, so the next showMGBanners rebuilds
     * both.
     */
    private void hideBannerWrapper(){
        if (_bannerWrapper != null) {
            UIHelper.removeViewFromParent(_bannerWrapper);
            _bannerWrapper = null;
            _bannerDelegate.onPause();
            _bannerDelegate = null;
        }
    }

    /**
     * Waits until the ad view is measured, then stores its height under the current placeholder
     * width, keeping only heights above zero and below a fifth of the screen height. Example: on a
     * 1920-pixel-high screen a 150-pixel ad is stored, while a 400-pixel reading is only logged
     * and tracked.
     */
    private void cacheAdHeight() {
        // We remember what size we picked last time
        if ((_adsProvider != null) && (_adsProvider.view() != null)){
            final View view = _adsProvider.view();
            UIHelper.getViewHeight(view, new Runnable(){ public void run(){
                final int h = view.getHeight();
                final int scrHeight = UIHelper.screenHeight();
                final int scrWidth = _placeholder.getWidth();
                final String message = "Ad h = " + h + ", w = " + scrWidth;
                if ((h > 0) && (h < scrHeight/5))
                {
                    _placeholderHeights.append(scrWidth, h);
                }
                MightyLog.i(message);
                Analytics.trackAction("Advertising", "Ad size", message);
                restorePlaceholderHeight();
            }});
        }
    }
    protected void restorePlaceholderHeight() {
        final boolean isSetAdheight = false;
        if (isSetAdheight) {
            final int scrWidth = UIHelper.screenWidth();
            Integer h = _placeholderHeights.get(scrWidth);
            if (h != null)
                h = Math.max(h, _placeholderMinHeightDefault);
            final int hActual = (h != null)? h.intValue() : _placeholderMinHeightDefault;
            if (hActual > 0){
                _placeholder.setMinimumHeight(hActual);
                MightyLog.i("Ads: Set placeholder min height: " + hActual);
            }
        }
    }

    /**
     * Returns a new set on each call, so callers can change it without touching _keywords;
     * duplicate array entries collapse into one.
     */
    public static Set<String> keywords(){
        final Set<String> result = new HashSet<String>();
        result.addAll(Arrays.asList(_keywords));
        return result;
    }

    private AbsAdsProvider createAdProvider(){
        return new AdMobProvider();
    }

    public static boolean isUsingAdMarvel() {
        return false;
    }

    /**
     * True once an AdMob provider has run showAds in any controller, since _lastAdProvider is
     * static.
     */
    public static boolean isUsingAdMob() {
        return _lastAdProvider instanceof AdMobProvider;
    }

    /**
     * Base for one ad network: a subclass owns a single ad view, and this class places it in the
     * placeholder, hands it between controllers and schedules reloads of it through
     * _loadAdRunnable on the app handler.
     */
    abstract class AbsAdsProvider {
        protected abstract View view();
        protected abstract void clearView();
        protected abstract View createView(View toReuse);
        protected abstract void destroyView();

        /**
         * Image view with id adViewImage in this controller's placeholder, or null when it is
         * absent or another type; borrowAdView paints a snapshot of the ad into it so the screen
         * giving up its ad view still shows a picture of it.
         */
        protected ImageView dummyView(){
            final View result = (_placeholder == null)? null : _placeholder.findViewById(R.id.adViewImage);
            return (result instanceof ImageView)?(ImageView)result : null;
        }
        protected void hideDummyView() {
            final ImageView dummyView = dummyView();
            if (dummyView != null) {
                dummyView.setVisibility(View.GONE);
                dummyView.setImageBitmap(null);
            }
        }

        protected void showAds(){
            hideBannerWrapper();
            hideAdsConfirmation();
            // An existing view only needs a new request; otherwise one is taken from the previous
            // provider or created.
            if (view() == null){
                final View viewToReuse = (_lastAdProvider != null)? _lastAdProvider.borrowAdView() : null;
                final View v = createView(viewToReuse);
                _placeholder.addView(v);
                
                restorePlaceholderHeight();
                
                hideDummyView();
                // A newly created view holds no banner yet, so the stored success time is cleared
                // and the first request goes out after 10 ms; a reused view keeps the minute
                // spacing.
                if (viewToReuse != v)
                    _lastBannerRequestSuccess = null;
                UIHelper.fixKeyboardPan(activity());
            }
            _lastAdProvider = this;
            requestBanner();
        }
        public void requestBanner() {
            // After a recent successful banner, wait until a minute has passed since it
            long delay = 10L;
            // Example: if the last banner arrived 45000 ms ago the delay is 60000 - 45000 = 15000
            // ms; at 70000 ms, or with no success recorded, it is 10 ms.
            if (_lastBannerRequestSuccess != null && _lastBannerRequestSuccess.duration() < 60000L)
                delay = Math.max(60000L - _lastBannerRequestSuccess.duration(), 10L);
            // Cancelling first keeps at most one load pending.
            ThisApp.handler().removeCallbacks(_loadAdRunnable);
            ThisApp.handler().postDelayed(_loadAdRunnable, delay);
        }
        /**
         * Hands this provider's view to another: paints a snapshot into the dummy image, detaches
         * the view, cancels its pending load and forgets it without destroying it. Returns null
         * when there is no view.
         */
        private View borrowAdView() {
            View result = null;
            if (view() != null) {
                final Bitmap b = UIHelper.createBitmapFromView(view());
                final ImageView dummyView = dummyView();
                if ((dummyView != null) && (b != null)) {
                    dummyView.setImageBitmap(b);
                    dummyView.setVisibility(View.VISIBLE);
                }
                _placeholder.removeView(view());
                ThisApp.handler().removeCallbacks(_loadAdRunnable);
                result = view();
                clearView();
            }
            return result;
        }
        /**
         * Unlike borrowAdView this destroys the view, and clearing the success time lets the next
         * showAds request after 10 ms.
         */
        protected void hideAds(){
            _lastBannerRequestSuccess = null;
            ThisApp.handler().removeCallbacks(_loadAdRunnable);

            hideDummyView();
            if (view() != null) {
                _placeholder.removeView(view());
                destroyView();
            }
        }
        public void onPause() {
            ThisApp.handler().removeCallbacks(_loadAdRunnable);
        }

        /**
         * Set by the subclass constructor; every schedule and cancel uses this one instance, which
         * removeCallbacks relies on.
         */
        Runnable _loadAdRunnable;
    }
    class AdMobProvider extends AbsAdsProvider{
        AdMobProvider() {
            // Builds a fresh request on each run with the test device ids from a comma-separated
            // string resource plus the keyword set, and sends nothing once the view has been
            // cleared or destroyed.
            _loadAdRunnable = new Runnable() { public void run() {
                com.google.ads.AdRequest adRequest = new com.google.ads.AdRequest();
                for (String testDevice : Rx.string(R.string.admob_test_devices).split(","))
                    adRequest.addTestDevice(testDevice);
                adRequest.addKeywords(AdvertisingController.keywords());
                if (_adView != null){
                    _adView.loadAd(adRequest);
                    Analytics.trackAction("Advertising", "AdMob Banner requested");
                }
            }};
        }

        protected String publisherId() { return Rx.string(R.string.admob_publisher_id); }

        // Overrides
        @Override protected View view() { return _adView; }
        @Override protected void clearView() { _adView = null; }

        @Override
        protected View createView(View reuse) {
            // A borrowed AdView is reused; anything else, including null, gets a new smart banner
            // for the publisher id. The listener is set either way, so callbacks go to the
            // controller that now owns the view.
            if (reuse instanceof AdView)
                _adView = (AdView)reuse;
            else
                _adView = new AdView(activity(), AdSize.SMART_BANNER, publisherId());

            _adView.setAdListener(_adMobListener);
            return _adView;
        }
        protected void destroyView() {
            if (_adView != null) {
                _adView.setAdListener(null);
                _adView.destroy();
                _adView = null;
            }
        }

        private 	AdView 	_adView;
    }
    AdListener _adMobListener  = new AdListener() {
        @Override
        public void onReceiveAd(Ad ad) {
            Analytics.trackAction("Advertising", "AdMob banner received");
            MightyLog.i("AdMob: Received Ad");
            // The success time is stored before requestBanner, so the next load waits about a
            // minute and banners refresh roughly once a minute while shown.
            _lastBannerRequestSuccess = new Timing();
            _adsProvider.requestBanner();
            cacheAdHeight();
            // Recovering from a failure reruns show(), which moves from the in-app banners back to
            // the ad.
            if (!_isAdOK) {
                _isAdOK = true;
                show();
            }
            UIHelper.fixKeyboardPan(activity());
        }

        @Override
        public void onFailedToReceiveAd(Ad ad, com.google.ads.AdRequest.ErrorCode errorCode) {
            Analytics.trackAction("Advertising", "AdMob banner failed");
            MightyLog.i("AdMob: Failed to load Ad");
            // Marks ads as failing and reruns show(), which then picks the in-app banners.
            _isAdOK = false;
            show();
        }

        @Override
        public void onPresentScreen(Ad ad) {
            Analytics.trackAction("Advertising", "AdMob Banner clicked");
            MightyLog.i("AdMob: Ad clicked");
        }

        @Override
        public void onDismissScreen(Ad ad) {
        }

        @Override
        public void onLeaveApplication(Ad ad) {
        }
    };
}
