/*
 * Runs the regular home screen and its rotating banner strip. A lazily built BannerProvider
 * resumes at the banner code saved in SettingsWrapper. nextBanner advances it, saves the new code,
 * shows the strip and posts a rotation callback on ThisApp.handler() after the banner's duration,
 * so banners cycle until unscheduleBanners removes the callbacks. The tap, long-press, dismiss and
 * menu handlers all route through nextBanner, showBanner and dismissBanner, and dismissed codes go
 * into the "bannersHidden" set. onResume starts banners only after prepareBannersWrapper has run,
 * and onPause stops the callbacks and drops the provider.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.BannerProvider;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.TaltaLioAction;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UpgradeUI;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;

public class HomeActivityDelegateNew extends HomeActivity.AbsHomeActivityDelegate {

    public HomeActivityDelegateNew(Activity homeActivity) {
        super(homeActivity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        MightyLog.i("Starting home with design " + DesignThemeManager.getCurrentThemeName());

        //Setup theme
        activity().setTheme(DesignThemeManager.getCurrentTheme());
    }


    @Override
    public int getLayoutResId() {
        return R.layout.home2_activity;
    }

    private BannerProvider _bannersProvider;
    /**
     * Set by prepareBannersWrapper; onResume starts the banner download and display only when it
     * is true.
     */
    private boolean _isPrepared;
    /**
     * Delay in milliseconds before showing the strip; at 0 the show runs on the handler's next
     * turn.
     */
    int bannerShowDelay = 0;

    public BannerProvider.Banner currentBanner() {
        return this.bannerProvider().getBanner();
    }


    @Override
    public void prepareBannersWrapper() {
        // The wrapper and its children get their handlers. A tap runs the banner action and a long
        // press opens the banner menu. A dismiss tap hides the current banner, while a long press
        // on dismiss hides it and moves on. Tapping the icon advances.
        _isPrepared = true;
        View bannerWrapper = activity().findViewById(R.id.BannerWrapper);


        if (bannerWrapper != null) {


            bannerWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bannerClick();
                }
            });


            bannerWrapper.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    onBannerOptions();
                    return true;
                }
            });

            View dismissButton = bannerWrapper.findViewById(R.id.DismissButton);
            if (dismissButton != null) {
                dismissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissBanner();
                    }
                });
                dismissButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        dismissGoToNext();
                        return true;
                    }
                });
            }
            View bannerIcon = bannerWrapper.findViewById(R.id.BannerIcon);
            if (bannerIcon != null) {
                bannerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextBanner(true);
                    }
                });
            }
        }

    }

    //region Banners
    protected BannerProvider bannerProvider() {
        // The field is assigned before nextBanner runs, because nextBanner calls back into this
        // method; that nested call then returns the same provider instead of building another. The
        // provider is placed on the last shown code and then moved one step forward.
        if (_bannersProvider == null) {
            _bannersProvider = new BannerProvider();
            _bannersProvider.gotoBanner(SettingsWrapper.getBannersLastShown());
            this.nextBanner(true);
        }
        return _bannersProvider;
    }

    public void scheduleShowBanner() {
        // The wrapper is hidden first. If it still reports visible, the banner is shown at once;
        // otherwise showing is posted after bannerShowDelay.
        UIHelper.showView(activity(), R.id.BannerWrapper, false);
        if (UIHelper.isVisible(activity(), R.id.BannerWrapper)) {
            this.showBanner(true);
        } else {
            ThisApp.handler().postDelayed(_showBannerRunnable, bannerShowDelay);
        }
    }

    /**
     * Held in a field so removeCallbacks can match the same instance that was posted.
     */
    Runnable _showBannerRunnable = new Runnable() {
        @Override
        public void run() {
            showBanner(true);
        }
    };


    protected void showBanner(boolean show) {
        // Hidden when show is false or the provider has no current banner; hiding also removes any
        // pending callbacks.
        boolean visible = show && this.currentBanner() != null;
        UIHelper.showAnimated(activity(), R.id.BannerWrapper, visible);
        if (visible) {
            scheduleBannerRotation();
        } else {
            unscheduleBanners();
        }
    }

    public void scheduleBannerRotation() {
        // Pending callbacks are removed first so at most one rotation is queued; otherwise each
        // nextBanner call would add another runnable. Rotation is skipped under tests.
        unscheduleBanners();
        if (currentBanner() != null && !TestHelper.isInTests()) {
            ThisApp.handler().postDelayed(_bannerRotateRunnable, currentBanner().duration());
        }
    }

    Runnable _bannerRotateRunnable = new Runnable() {
        @Override
        public void run() {
            nextBanner(true);
        }
    };

    public void unscheduleBanners() {
        ThisApp.handler().removeCallbacks(_bannerRotateRunnable);
        ThisApp.handler().removeCallbacks(_showBannerRunnable);
    }


    /**
     * The marker goes into the same set as single dismissed codes.
     */
    public void dismissAllBanners() {
        showBanner(false);
        SettingsWrapper.addToSet("bannersHidden", "DISMISS ALL");
    }

    @Override
    public void dismissBanner() {
        if (currentBanner() != null) {
            SettingsWrapper.addToSet("bannersHidden", this.currentBanner().code());
            MightyLog.i("Dismissed banners: " + SettingsWrapper.getSettingString("bannersHidden", "none"));
        }
        this.showBanner(false);
    }

    /**
     * Unlike dismissBanner, this keeps the strip and advances to the next banner after hiding the
     * current one.
     */
    public void dismissGoToNext() {
        if (currentBanner() != null) {
            SettingsWrapper.addToSet("bannersHidden", this.currentBanner().code());
        }
        this.nextBanner(true);
    }

    public void resetBanners() {
        showBanner(false);
        // The timestamp, the hidden set and the last shown code are all cleared. The refresh nulls
        // the provider, so the currentBanner call inside showBanner builds a fresh one. With
        // internet access the refresh runs after the download; without it, it is posted right
        // away.
        SettingsWrapper.clearTimestamp("lastBannerCheckTimestamp");
        SettingsWrapper.clearSet("bannersHidden");
        SettingsWrapper.setBannersLastShown("");
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                _bannersProvider = null;
                showBanner(true);
            }
        };
        if (Features.internetAccess()) {
            BannerProvider.DownloadBannersFromURL.startDownload(refresh);
        } else {
            ThisApp.handler().post(refresh);
        }
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();

        if (homeActivity() != null)
            TaltaLioAction.DashboardButtons.prepareButtons(activity());

        if (_isPrepared) {
            BannerProvider.DownloadBannersFromURL.startDownload();
            this.scheduleShowBanner();
        }

        // For example, a stored 41 and a manifest 42 embed the tutorial once; 42 is then saved, so
        // the next resume skips it.
        int lastVersionCode = SettingsWrapper.getLastVersionCode();
        int currentVersionCode = GenericUtils.getManifestVersionCode();
        if (lastVersionCode < currentVersionCode) {
            TutorialActivity.embedInActivity(activity(), false);
        }

        SettingsWrapper.setLastVersionCode(currentVersionCode);
    }

    @Override
    public void onPause() {
        this.unscheduleBanners();
        // Dropped so the next resume builds a new provider from the saved code, picking up any
        // newly downloaded banners.
        _bannersProvider = null;
        super.onPause();
    }

    @Override
    public void nextBanner(boolean forward) {
        // A null result means no banner is left, and the strip is hidden. Otherwise the code is
        // saved so a future provider resumes here; durations are milliseconds, so the log divides
        // by 1000 to show seconds.
        if (bannerProvider().gotoNextBanner(forward) == null) {
            showBanner(false);
        } else {
            SettingsWrapper.setBannersLastShown(currentBanner().code());
            MightyLog.i("Showing message " + currentBanner().code() + ", duration: " + (currentBanner().duration() / 1000) + ", " + this.toString());

            if (!UIHelper.isVisible(activity(), R.id.BannerWrapper)) {
                showBanner(true);
            }
            this.scheduleBannerRotation();

            // The title is hidden and replaced, then shown animated on the handler's next turn so
            // the change animates.
            UIHelper.showView(activity(), R.id.BannerText, false);
            UIHelper.setText(activity(), R.id.BannerText, this.currentBanner().getField("Title"));

            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    UIHelper.showAnimated(activity(), R.id.BannerText, true);
                }
            });

        }

    }

    protected void onBannerOptions() {

        // Rotation is paused while the menu is open and rescheduled when it is dismissed.
        MightyMenu menu = new MightyMenu(activity(), R.string.title_banners) {
            @Override
            public void onBeforeShow() {
                super.onBeforeShow();
                unscheduleBanners();
            }

            @Override
            public void onDismissed() {
                scheduleBannerRotation();
                super.onDismissed();
            }
        };
        menu.addItem(R.string.title_next, new Runnable() {
            @Override
            public void run() {
                MightyLog.i("UI: Show next banner");
                nextBanner(true);
            }
        });
        menu.addItem(R.string.title_previous, new Runnable() {
            @Override
            public void run() {
                MightyLog.i("UI: Show previous banner");
                nextBanner(false);
            }
        });

        menu.addItem(R.string.title_dismiss_all, new Runnable() {
            @Override
            public void run() {
                MightyLog.i("UI: Dismiss all banners");
                dismissAllBanners();
            }
        });
        menu.addItem(R.string.title_reset, new Runnable() {
            @Override
            public void run() {
                MightyLog.i("UI: Reset banners");
                resetBanners();
            }
        });

        menu.addCancel();
        menu.show();
    }

    @Override
    public void addAndroidMenuItems(MightyMenu menu) {

        menu.addItem(R.string.title_banners, new Runnable() {
            @Override
            public void run() {
                onBannerOptions();
            }
        });

    }


    @Override
    public void bannerClick() {

        if (currentBanner() != null) {


            String bannerId = currentBanner().code();
            Analytics.trackAction("UI Action", "Banner", bannerId);
            MightyLog.i("Banner clicked: " + bannerId);
            // The URL is first run as a banner action. Only when that returns false is it mapped
            // to an in-app code, and unknown or null codes do nothing.
            boolean result = TaltaLioAction.executeBannerAction(activity(), currentBanner().url());

            if (!result) {
                String appBannerCode = TaltaLioAction.getBannerAppAction(currentBanner().url());
                if (appBannerCode != null) {
                    if (appBannerCode.equals("next")) nextBanner(true);
                    else if (appBannerCode.equals("dismiss")) dismissBanner();
                    else if (appBannerCode.equals("bannerOptions")) onBannerOptions();
                    else if (appBannerCode.equals("selectTheme")) HomeActivity.changeTheme(activity());
                    else if (appBannerCode.equals("upgrade")) UpgradeUI.startActivityForUpgrade(activity());
                    else if (appBannerCode.equals("downloadPage")) {
                        String url = Rx.string(R.string.app_download_link);
                        // The Vodafone link replaces the default one, and an empty link opens
                        // nothing.
                        if (TaltaLioApp.isVodafone()) {
                            url = Rx.string(R.string.vodafone_app_download_link);
                        }

                        if (!TextUtils.isEmpty(url)) {
                            TaltaLioCommands.startActivityForURL(activity(), url);
                        }

                    } else if (appBannerCode.equals("discountCards")) TaltaLioCommands.startActivityForDeals(activity());
                }
            }
        }


    }
}
