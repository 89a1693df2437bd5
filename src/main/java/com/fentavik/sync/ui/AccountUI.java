/*
 * Drives the account screens' user flows: creating an account locally or on the cloud, signing in,
 * confirming a password, forcing a full pull, saving one account over another and requesting a
 * password restore. Most public methods first ask for confirmation or input through a dialog or
 * text editor. They then start a task through the app's sync service or ORM, which returns a
 * Promise. That promise is handed to a background helper, and success callbacks open the resulting
 * account entity through the app's transition helper. Two pieces of state are shared across calls:
 * an optional busy indicator set by setBusyController, and the force-sync flag read when a
 * confirmed sign-in starts a sync.
 */
package com.fentavik.sync.ui;

import android.app.Activity;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.UIPartial;
import com.fentavik.grocery.db.AccountCreateService;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.ui.Features;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.sync.tasks.CloudCreateAccountTask;
import com.fentavik.sync.tasks.CloudRestorePasswordTask;
import com.fentavik.sync.tasks.CloudSigninToAccountTask;
import com.fentavik.sync.tasks.CloudSyncAccountTask;

public class AccountUI  extends UIPartial
{
    /**
     * Optional; when it is unset, notifyBusy does nothing, so callers need not check for it.
     */
    ContentController.BusyIndicatorController mBusyIndicator;
    /**
     * Passed as the force flag to syncAccountNow after a password confirmation succeeds; it stays
     * false until setForceSync is called, and it is read only when that success callback runs.
     */
    boolean mIsForceSync;

    public AccountUI(Activity activity) {
        super(activity);
    }

    public void setBusyController(ContentController.BusyIndicatorController indicator) {
        mBusyIndicator = indicator;
    }

    /**
     * Lets the busy indicator track the running work; used for the follow-up sync in
     * signInToConfirm, which is not passed to the app's background helper.
     */
    protected void notifyBusy(Promise<?> promise) {
        if(mBusyIndicator != null) {
            mBusyIndicator.notifyBusy(promise);
        }
    }

    public void createOwnerAccount() {
        // The backup feature check gates the whole flow; when it returns false, no question is
        // asked and no account is created.
        if(Features.backup().checkWithMessage(activity())) {
            UIDialogs.showYesNoQuestion(
                    activity(), R.string.msg_create_account_warning, R.string.title_accounts,
                    new Runnable() {
                        @Override
                        public void run() {
                            internalCreateAccount();
                        }
                    }, null);
        }
    }

    /**
     * Asks the sync service to create a brand-new account with no existing entity, runs it through
     * this partial's background helper, and on success opens the account taken from the task
     * result.
     */
    protected void internalCreateAccount() {
        Promise<CloudCreateAccountTask.CloudCreateAccountTaskResult> promise =
            TaltaLioApp.app().sync().createAccount();

        inBackground(promise);
        promise.onSuccess(new Promise.PromisedRunnable<CloudCreateAccountTask.CloudCreateAccountTaskResult>() {
            @Override
            public void run() {
                // promise() is the promise this runnable was attached to, so get() yields the
                // finished creation result.
                AccountEntity account = promise().get().account;
                TaltaLioApp.transitionFrom(activity()).toEntity(account);
            }
        });
    }


    /**
     * Uploads an existing account; an account whose status is already online gets a toast instead
     * of a second creation request.
     */
    public void createAccountOnCloud(final AccountEntity acc) {
        if(acc.status().isOnline()) {
            UIHelper.toast("Account is already created");
        } else {
            UIDialogs.showYesNoQuestion(
                    activity(), R.string.msg_create_account_warning, R.string.title_accounts,
                    new Runnable() {
                        @Override
                        public void run() {
                            Promise<CloudCreateAccountTask.CloudCreateAccountTaskResult> promise =
                                TaltaLioApp.app().sync().createAccount(acc);

                            // No success callback is attached, unlike internalCreateAccount, so no
                            // screen transition follows the upload.
                            TaltaLioApp.app().inBackground(
                                    activity(), promise);
                        }
                    }, null);
        }
    }

    /**
     * Creates the account through AccountCreateService on the local ORM, with no cloud call, then
     * opens it on success.
     */
    public void createLocalAccount() {
        AccountCreateService service = new AccountCreateService(orm());
        final Promise<AccountEntity> promise = service.createAccount();
        inBackground(promise);
        // Because promise is final, this plain Runnable can read its result directly.
        promise.onSuccess(new Runnable() {
            @Override
            public void run() {
                AccountEntity account = promise.get();
                TaltaLioApp.transitionFrom(activity()).toEntity(account);
            }
        });
    }

    /**
     * Before src is saved over dst, the user sees a title built from dst's login and permission
     * and a warning that the action cannot be undone.
     */
    public void saveAccountAs(final AccountEntity src, final AccountEntity dst) {
        final String title = String.format(Rx.string(R.string.title_save_account_as), dst.formatLoginAndPermission());
        final String msg = Rx.string(R.string.msg_confirm_non_undoable_action);

        UIDialogs.showMessage(activity(), msg, title, new Runnable() {
            @Override
            public void run() {
                Promise<Boolean> promise =
                    orm().accountService().saveAccountAs(src, dst);
                TaltaLioApp.app().inBackground(activity(), promise);
            }
        });
    }

    /**
     * With no account to replace, sign-in starts at once. Otherwise Yes replaces that local
     * account and No signs in while keeping it, so both answers lead to the login dialog.
     */
    public void signInToAccount(final AccountEntity localAccountToReplace) {

        if(Features.backup().checkWithMessage(activity())) {
            if (localAccountToReplace == null) {
                internalSignIn(null);
            } else {
                UIHelper.showYesNoQuestion(activity(),
                        R.string.msg_replace_existing_data,
                        R.string.command_log_into_account_,
                        new Runnable() {
                            @Override
                            public void run() {
                                internalSignIn(localAccountToReplace);
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                internalSignIn(null);
                            }
                        });
            }
        }
    }

    /**
     * The replace target and success callback must be set before show, because CloudSigninUI reads
     * its fields only when OK starts the sign-in.
     */
    protected void internalSignIn(AccountEntity localAccountToReplace) {
        CloudSigninUI dlg = new CloudSigninUI(activity());
        dlg.setReplaceExistingLocalAccount(localAccountToReplace);

        dlg.registerAfterSignedInRunnable(
            new Promise.PromisedRunnable<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> ()
            {
                @Override
                public void run() {
                    AccountEntity account = promise().get().account();
                    MightyLog.i("CloudSigninUI: signed in %s", account);
                    // The result may carry no account, so navigation is skipped instead of passing
                    // null on.
                    if (account != null) {
                        TaltaLioApp.transitionFrom(activity()).toEntity(account);
                    }
                }
            }
        );
        dlg.show();
    }

    /**
     * Prompts for the account's password in a masked editor; once a value is saved, it signs in
     * with the login already stored on the entity.
     */
    public void signInToConfirm(final AccountEntity entity) {
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            @Override
            public void onSaveNewValue(String newValue) {
                super.onSaveNewValue(newValue);
                // Resolves to the two-argument overload, not to this method, so there is no
                // recursion.
                signInToConfirm(entity, newValue);
            }
        };
        editor.setTitle(R.string.title_password);
        editor.setPassword(true);
        editor.show();
    }

    /**
     * Signs in and, on success, syncs the same entity using mIsForceSync; the sync promise goes to
     * the busy indicator rather than the background helper.
     */
    protected void signInToConfirm(final AccountEntity entity, String password) {
        Promise<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> promise =
            TaltaLioApp.app().sync().signinToAccount(entity.login().get(), password, entity);

        TaltaLioApp.app().inBackground(activity(), promise);
        promise.onSuccess(new Promise.PromisedRunnable<CloudSigninToAccountTask.CloudSigninToAccountTaskResult>() {
            @Override
            public void run() {
                // This local promise shadows the outer one only inside run.
                Promise<CloudSyncAccountTask.SyncAccountTaskResult> promise = TaltaLioApp.app()
                    .sync().syncAccountNow(entity, mIsForceSync);

                notifyBusy(promise);
            }
        });
    }

    public void setForceSync(boolean value) {
        mIsForceSync = value;
    }

    public void pullAllFromCloud(final AccountEntity account) {
        UIDialogs.showYesNoQuestion(
                activity(), R.string.msg_confirm_non_undoable_action, R.string.title_pull_all_from_cloud,
                new Runnable() {
                    @Override
                    public void run() {
                        // The force flag is hard-coded to true, ignoring mIsForceSync, so this
                        // confirmed path always requests a forced sync.
                        Promise<?> promise = TaltaLioApp.app().sync().syncAccountNow(account, true);
                        TaltaLioApp.app().inBackground(activity(), promise);
                    }
                }, null);
    }

    /**
     * Returns a promise at once, before anything is entered; it is chained to the restore request
     * only when the editor saves a login or email.
     */
    public Promise<CloudRestorePasswordTask.CloudRestorePasswordTaskResult> restorePassword() {
        final Promise<CloudRestorePasswordTask.CloudRestorePasswordTaskResult> result = new Promise<>();
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            @Override
            public void onSaveNewValue(String newValue) {
                MightyLog.i("Start Restore password request");
                Promise<CloudRestorePasswordTask.CloudRestorePasswordTaskResult> promise =
                    TaltaLioApp.app().sync().restorePassword(AccountUI.this.orm(), newValue, true);

                TaltaLioApp.app().inBackground(activity(), promise);
                result.chainOf(promise);
            }
        };
        editor.setTitle(R.string.title_restore_password);
        editor.setDetails(Rx.string(R.string.title_login_or_email));
        // Passes "none" as the capitalisation mode, since the text entered is a login or an email
        // address.
        editor.setCapitalization("none");
        editor.show();

        return result;
    }
}
