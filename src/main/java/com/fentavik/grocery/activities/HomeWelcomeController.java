/*
 * Drives the signed-out home screen, which holds three sections in one layout: a welcome panel, a
 * sign-in form and a sign-up form. Only one section is shown at a time, and the current one is
 * recorded in mCurrentSection so the back key can return to the welcome panel. Clicks are wired in
 * onResume. The sign-in and sign-up actions send the task's promise to the activity's progress
 * screen. On success they go to the primary app activity. On failure they show the error and
 * return to this controller. A nested helper wires the tutorial and what's-new buttons to open web
 * pages in an external app.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.taltalio.lib.AppParamsTaltaLio;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.services.DebugServiceUI;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.ui.Scope;
import com.fentavik.lib.ui.Scope.Control;
import com.fentavik.sync.tasks.CloudCreateAccountTask;
import com.fentavik.sync.tasks.CloudSigninToAccountTask;
import com.fentavik.sync.ui.AccountUI;
import com.renvatro.main.RenvaTro;

public class HomeWelcomeController extends HomeActivity.AbsHomeController {

    /**
     * Holds the wrapper id last passed to showSection. It starts as the welcome wrapper, so
     * pressing back before any switch is left to the superclass.
     */
    int mCurrentSection = R.id.WelcomeWrapper;

    /**
     * These scopes are filled only in onResume, so the control accessors below must not be called
     * before the first resume.
     */
    Scope mWelcomeScope;
    Scope mSignUpScope;
    Scope mSignInScope;


    /**
     * Both forms use the same UserName and Password ids. Looking them up through each section's
     * scope keeps the two forms' fields apart.
     */
    Control signinUsername(){ return mSignInScope.ctrl(R.id.UserName); }
    Control signinPassword(){ return mSignInScope.ctrl(R.id.Password); }
    Control signupUsername(){ return mSignUpScope.ctrl(R.id.UserName); }
    Control signupPassword(){ return mSignUpScope.ctrl(R.id.Password); }

    public HomeWelcomeController(RenvaTro orm, Activity activity) {
        super(orm, activity);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.home_welcome;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The section scopes and every listener below are rebuilt each time onResume runs, not
        // once at creation.
        mWelcomeScope = scope().ctrl(R.id.WelcomeWrapper).scope();

        mSignUpScope = scope().ctrl(R.id.SignUpWrapper).scope();

        mSignInScope = scope().ctrl(R.id.SignInWrapper).scope();

        //Sign In page

        Control signinButton = mSignInScope.ctrl(R.id.SignIn);
        signinButton.onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                    MightyLog.i("Confirm Sign in");
                    UIHelper.hideKeyboard(activity());
                    performSignIn(signinUsername().text().get(), signinPassword().text().get());
                } });
        mSignInScope.ctrl(R.id.ForgotPassword).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                    MightyLog.i("Switch to Restore password");
                    UIHelper.hideKeyboard(activity());
                    onRestorePasswordClick();
                } });

        // In debug builds, or when the debug setting is on, a long press fills the password from
        // the stored cloud passcode and clicks Sign In. Whatever username is already typed is
        // used.
        if (GenericUtils.isDebugBuild() || SettingsNew.isDebug().get()) {
            signinButton.onLongClick().set(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
                        HomeWelcomeController.this.signinPassword().setText(SettingsWrapper.getCloudPasscode());
                        HomeWelcomeController.this.mSignInScope.ctrl(R.id.SignIn).click();
                        return true;
                    } });
        }

        //Create Account page
        mSignUpScope.ctrl(R.id.SignUp).onClick().set(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIHelper.hideKeyboard(activity());
                        // The sign-up button passes the typed credentials along. They are only
                        // applied to the account after the cloud account exists.
                        navigateToSignUp(signupUsername().text().get(), signupPassword().text().get());
                    }
                });

        //Event handlers
        View.OnClickListener signup = new View.OnClickListener() { @Override public void onClick(View v) {
                UIHelper.hideKeyboard(activity());
                    onSignUpClick();
            } };

        mWelcomeScope.ctrl(R.id.SignUp).onClick().set(signup);
        mSignInScope.ctrl(R.id.SignUpFromSignIn).onClick().set(signup);

        View.OnClickListener signin = new View.OnClickListener() { @Override public void onClick(View v) {
                onSignInClick();
            }
        };

        mWelcomeScope.ctrl(R.id.SignIn).onClick().set(signin);
        mSignUpScope.ctrl(R.id.SignInFromSignUp).onClick().set(signin);

        // Continue skips the cloud entirely and asks the activity to create a local account.
        mWelcomeScope.ctrl(R.id.Continue).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                MightyLog.i("Continue execution");
                HomeWelcomeController.this.activity().performCreatingNewLocalAccount();
            } });

        // The tutorial helper is bound to the whole controller scope rather than to one section,
        // so its buttons are found wherever they sit in the layout.
        TutorialPartial ui = new TutorialPartial();
        ui.bindTo(activity(), scope());

        if (GenericUtils.isDebugBuild()) {
            // Debug builds only: tapping the welcome title opens a chooser for the API URL.
            mWelcomeScope.ctrl(R.id.Title).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                    DebugServiceUI ui = new DebugServiceUI(activity());
                    ui.showSelectApiUrl();
                } });
        }
    }

    @Override
    protected void updateLayout() {
        // The logo and controls stack vertically in portrait and sit side by side in landscape.
        scope().ctrl(R.id.LogoAndControlsWrapper).isVertical().set( ! UIHelperMG.isLandscape() );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back from the sign-in or sign-up form returns to the welcome panel and consumes the key.
        // Any other key, or back on the welcome panel, is passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isCurrentSection(R.id.SignInWrapper) || isCurrentSection(R.id.SignUpWrapper)) {
                showSection(R.id.WelcomeWrapper);
                handled = true;
            }
        }
        if ( ! handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;

    }

    /**
     * Shows newSection and hides the other two. An id that is none of the three hides all of them
     * but is still recorded as current.
     */
    void showSection(int newSection) {
        int[] sections = new int[] { R.id.SignInWrapper, R.id.SignUpWrapper, R.id.WelcomeWrapper };
        for (int s : sections) {
            scope().ctrl(s).show(s == newSection);
        }
        mCurrentSection = newSection;
    }

    boolean isCurrentSection(int wrapperId) {
        return mCurrentSection == wrapperId;
    }

    //PROCESSORS
    protected void onRestorePasswordClick() {
        AccountUI ui = new AccountUI(activity());
        ui.restorePassword();
    }

    protected void onSignUpClick() {
        MightyLog.i("Switch to Sign Up Section");
        showSection(R.id.SignUpWrapper);
    }

    protected void onSignInClick() {
        MightyLog.i("Switch to Sign In Section");
        showSection(R.id.SignInWrapper);
    }

    //ACTIONS
    public void performSignIn(final String username, final String password) {
        // The success and failure callbacks are attached before the promise is handed to the
        // progress screen. On failure the user sees the task result's message under the generic
        // oops title and is brought back here to retry.
        final Promise<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> promise = TaltaLioApp.app().sync().signinToAccount(username, password, true);

        promise.onSuccess(new Promise.PromisedRunnable<CloudSigninToAccountTask.CloudSigninToAccountTaskResult>() { @Override public void run() {
                activity().navigateToPrimaryAppActivity();
            } });

        promise.onFail(new Promise.PromisedRunnable<CloudSigninToAccountTask.CloudSigninToAccountTaskResult>() { @Override public void run() {
                UIHelper.showMessage(activity(), promise().get().userMessage(), Rx.string(R.string.msg_oops), null);

                navigateToThisController();
            } });

        activity().navigateToProgressOfTask(promise);
    }

    public void navigateToSignUp(final String username, final String password) {
        // The account is created without credentials. The name, email and password are written
        // afterwards in onAccountCreated.
        final Promise<CloudCreateAccountTask.CloudCreateAccountTaskResult> promise = TaltaLioApp.app().sync().createAccount();

        promise.onSuccess(new Promise.PromisedRunnable<CloudCreateAccountTask.CloudCreateAccountTaskResult>() { @Override public void run() {
                onAccountCreated(promise().get(), username, password);
            } });

        promise.onFail(new Promise.PromisedRunnable<CloudCreateAccountTask.CloudCreateAccountTaskResult>() { @Override public void run() {
                UIHelper.showMessage(activity(), promise().get().userMessage(), Rx.string(R.string.msg_oops), null);

                navigateToThisController();
            } });

        activity().navigateToProgressOfTask(promise);
    }

    /**
     * The progress screen follows a separate promise, which is set to true only after both the
     * local update and the account sync have finished.
     */
    protected void onAccountCreated(final CloudCreateAccountTask.CloudCreateAccountTaskResult result, final String username, final String password) {
        //Store name, email and password on the new account, then sync it

        final Promise<Boolean> promise = new Promise<Boolean>();

        Promise<Boolean> promiseUpdateAccount = orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Set account email and password") {
            @Override
            public void run() {
                final AccountEntity acc = orm().selectOne(AccountEntity.class, result.account.getId()).get();

                // An empty username gives the account the default account title as its name. The
                // email is still set to the username as typed, even when it is empty.
                String s = TextUtils.isEmpty(username) ? Rx.string(R.string.title_default_account) : username;
                acc.name().set(s);
                acc.email().set(username);
                // The password is stored in the form produced by the account service's
                // encodePassword, not as typed.
                acc.password().set(orm().accountService().encodePassword(password));

                transaction().save(acc);

            }
        });

        promiseUpdateAccount.then(new Runnable() { @Override public void run() {
                    // The sync is started only after the transaction's promise continues, so it
                    // works on the saved name, email and password.
                    TaltaLioApp.app().sync().syncAccountNow(result.account).then(new Runnable() { @Override public void run() {
                                promise.set(true);
                                activity().navigateToPrimaryAppActivity();
                            } });
                } });

        activity().navigateToProgressOfTask(promise);
    }

    /**
     * Used after a failed sign-in or sign-up to bring the activity back to this controller from
     * the progress screen.
     */
    public void navigateToThisController() {
        activity().navigateToDelegate(this);
    }

    //TUTORIAL
    public static class TutorialPartial
    {
        private Activity mActivity;
        public Activity activity() { return mActivity; }

        private Scope mScope;
        public Scope scope() { return mScope; }

        /**
         * This must be called before any click handler runs, because the handlers rely on the
         * activity stored here.
         */
        public void bindTo(Activity activity, Scope scope) {
            mActivity = activity;
            mScope = scope;

            scope().ctrl(R.id.Tutorial).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                onTutorialReadClick();
            } });
            scope().ctrl(R.id.TutorialVideo).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                onTutorialVideoClick();
            } });
            scope().ctrl(R.id.WhatsNew).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                onWhatsNewReadClick();
            } });
            scope().ctrl(R.id.WhatsNewVideo).onClick().set(new View.OnClickListener() { @Override public void onClick(View v) {
                    onWhatsNewVideoClick();
            } });
        }

        protected void onTutorialReadClick() {
            String url = AppParamsTaltaLio.tutorialReadUrl();
            TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(url);
        }

        protected void onTutorialVideoClick() {
            String url = AppParamsTaltaLio.tutorialVideoUrl();
            TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(url);
        }

        protected void onWhatsNewReadClick() {
            String url = AppParamsTaltaLio.whatsnewReadUrl();
            TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(url);
        }

        protected void onWhatsNewVideoClick() {
            String url = AppParamsTaltaLio.whatsnewVideoUrl();
            TaltaLioApp.transitionFrom(activity()).toUrlInExternalApp(url);
        }
    }


}
