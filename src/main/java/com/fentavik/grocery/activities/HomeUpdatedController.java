/*
 * Screen shown after an app update, with the full app version, the tutorial section shared with
 * the welcome screen, and buttons to continue or rate the app. Continue confirms the update to
 * VersionService and moves on to the primary activity.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.view.View;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.renvatro.main.RenvaTro;

public class HomeUpdatedController extends HomeActivity.AbsHomeController {

    public HomeUpdatedController(RenvaTro orm, Activity act) {
        super(orm, act);
    }

    public int getLayoutResId() {
        return R.layout.home_updated;
    }

    @Override
    public void onResume() {
        super.onResume();

        scope().ctrl(R.id.appVersion).text().set(Rx.about().appVersionFull());

        HomeWelcomeController.TutorialPartial ui = new HomeWelcomeController.TutorialPartial();
        ui.bindTo(activity(), scope());

        scope().ctrl(R.id.Continue).onClick().set(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MightyLog.i("Continue from Just Updated");
                // Confirming first records that the update screen was seen, before leaving the
                // screen.
                VersionService.instance().confirmUpdated();

                // The busy screen is shown while the transition waits on finishWhenPossible.
                activity().navigateToProgressOfTask();
                activity().navigateToPrimaryAppActivity();
            }
        });

        scope().ctrl(R.id.RateApp).onClick().set(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MightyLog.i("Rate App from Just Updated");
                TaltaLioApp.transitionFrom(activity()).toRateApp();
            }
        });
    }

    @Override
    protected void updateLayout() {
        // The logo and controls stack vertically in portrait and not in landscape; the base class
        // reruns this on resume and on every configuration change.
        scope().ctrl(R.id.LogoAndControlsWrapper).isVertical().set(!UIHelperMG.isLandscape());
    }
}
