/*
 * Hooks shared activity behaviour into the Android lifecycle. On create it sends the user home
 * when a valid account is required and the ORM is not ready. On start it does the same when the
 * updated-version screen is pending, unless this is already the home screen. On resume it may
 * clear the other activities, then either shows the ORM's terminal message or turns syncing on and
 * checks for error reports; pause turns syncing off. Finishing is gated by that error-report
 * check: finishWhenPossible defers until onOopsMessageDismissed runs, which then runs the stored
 * finish action or onResumeAfterMessages.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.os.Bundle;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.services.VersionService;
import com.fentavik.grocery.ui.IntentConsts;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.app.ActivityLifeCycle;

public class MightyActivityLifeCycle extends ActivityLifeCycle implements IntentConsts {
    
    /**
     * Defaults to true, so every activity gets the account check in onCreate unless it opts out
     * through setIsRequiresValidAccount.
     */
    boolean mRequiresValidAccount = true;
    boolean mActivityWantsToFinish;

    /**
     * Holds the most recent deferred finish action; a later deferred call overwrites it.
     */
    Runnable mFinishRunnable;
    /**
     * Set once the error-report check starts, and cleared nowhere, so from then on finishing waits
     * for the dismissal callback.
     */
    boolean mUncaughtExceptionsDisplayed;
    boolean mUncaughtExceptionsNotified;

    public MightyActivityLifeCycle(Activity activity) {
        super(activity);
    }
    
    public MightyORM orm() {
        return TaltaLioApp.orm();
    }
    
    public boolean isRequiresValidAccount() {
        return mRequiresValidAccount;
    }

    public void setIsRequiresValidAccount(boolean value) {
        mRequiresValidAccount = value;
    }
    
    protected void checkValidAccount() {
        // The transition goes home and is logged; this method does not call finish itself.
        if (isRequiresValidAccount() && !orm().isReadyToGo()) {
            TaltaLioApp.transitionFrom(activity()).toHome();
            MightyLog.g("Finish activity [%s] because there is no active account.", activity().getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        checkValidAccount();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (VersionService.instance().isShowUpdatedScreen() && !isHomeScreen()) {
            TaltaLioApp.transitionFrom(activity()).toHome();
        }
    }

    @Override
    public void onResume() {
        // Runs before the rest of resume, but its clearing is posted with a 100 ms delay, so it
        // happens after onResume returns.
        keepOnlyThisActivityIfRoot();
        super.onResume();
        String terminalMessage = orm().getTerminalMessage();
        if (terminalMessage != null) {
            UIHelper.showMessage(activity(), terminalMessage, Rx.string(R.string.msg_oops), new Runnable() {
                @Override
                public void run() {
                    
                }
            });
        }
        else {
            TaltaLioApp.app().sync().scheduleSyncing(true);
            // A finishing activity skips the check, which leaves mUncaughtExceptionsDisplayed
            // false so canFinish stays true for it.
            if (!activity().isFinishing()) {
                mUncaughtExceptionsDisplayed = true;
                MightyUncaughtExceptionHandler.checkForErrorReports(activity(), onOopsMessageDismissed);
            }
        }
    }
    
    boolean isHomeScreen() {
        return (activity() instanceof HomeActivity);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        TaltaLioApp.app().sync().scheduleSyncing(false);
    }
    
    public void finishWhenPossible() {
        finishWhenPossible(null);
    }
    
    /**
     * With a null continuer the action is a plain finish. Example: when called right after
     * onResume, canFinish is false, so the action waits until onOopsMessageDismissed runs it.
     */
    public void finishWhenPossible(Runnable continuer) {
        if (continuer == null) continuer = new Runnable () {
            @Override
            public void run() {
                activity().finish();
            }
        };
        
        if (canFinish()) {
            continuer.run();
        }
        else {
            mActivityWantsToFinish = true;
            mFinishRunnable = continuer;
        }
    }
    
    final Runnable onOopsMessageDismissed = new Runnable() {
        @Override
        public void run() {
            // Marking this first makes canFinish true before the stored action runs.
            mUncaughtExceptionsNotified = true;
            if (mActivityWantsToFinish) {
                if (mFinishRunnable != null) {
                    mFinishRunnable.run();
                }
                else {
                    activity().finish();
                }
            }
            else {
                onResumeAfterMessages();
            }
        }
    };
    
    protected void onResumeAfterMessages() {
        if (VersionService.instance().isBetaExpired()) {
            UIHelper.showMessage(activity(), "Beta expired. Please update the app.", Rx.string(R.string.msg_oops), null);
        }
    }
    
    public boolean canFinish() {
        // True when no error-report check was started, or when its dismissal callback has already
        // run.
        return !mUncaughtExceptionsDisplayed || mUncaughtExceptionsNotified;
    }
    
    protected void keepOnlyThisActivityIfRoot() {
        Bundle args = activity().getIntent().getExtras();
        // Only intents that carry the root extra set to true trigger the clearing; when there are
        // no extras nothing happens.
        if (args != null && args.getBoolean("com.fentavik.grocery.isRoot", false)) {
            ThisApp.handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ThisApp.activityStack().clearExcept(activity());
                    if (GenericUtils.isDebugBuild()) MightyLog.g("Finish all activities other than [%s]", activity().getClass().getSimpleName());
                }
            }, 100);
        }
    }

}
