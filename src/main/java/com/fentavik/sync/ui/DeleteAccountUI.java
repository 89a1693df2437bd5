/*
 * Offers the destructive actions for the one account given at construction: deleting or wiping
 * local data, signing out, disconnecting, deleting from the cloud and removing from the device.
 * Most actions wrap the real work in a PendingPromise whose startTask calls the ORM or the sync
 * service. That pending promise is passed to a confirmation helper from the base class. Methods
 * that build such a promise return it so that callers can react to the outcome.
 */
package com.fentavik.sync.ui;

import android.app.Activity;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.UIPartial;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.lib.Promise;
import com.fentavik.lib.UIDialogs;
import com.fentavik.sync.CloudSync;
import com.fentavik.sync.tasks.CloudDeleteAccountTask;
import com.fentavik.sync.tasks.CloudSignoutFromAccountTask;

public class DeleteAccountUI extends UIPartial
{
    /**
     * The single account every action targets; it is assigned only in the constructor.
     */
    private AccountEntity mAccount;

    public DeleteAccountUI(Activity activity, AccountEntity account) {
        super(activity);
        mAccount = account;
    }

    public AccountEntity account() {
        return mAccount;
    }

    /**
     * Shorthand for the app-wide sync service used by the cloud actions.
     */
    private CloudSync sync()  {
        return TaltaLioApp.app().sync();
    }

    /**
     * Returns the pending promise immediately; the deletion goes through the account service, not
     * the sync service.
     */
    public Promise<Boolean> deleteLocalAccount() {
        Promise.PendingPromise<Boolean> promise = new Promise.PendingPromise<Boolean>() {
            @Override
            protected Promise<Boolean> startTask() {
                return orm().accountService().deleteLocalAccount(mAccount);
            }
        };
        showMessageToConfirmNonUndoableAction(R.string.title_delete_local_account, promise);
        return promise;
    }


    /**
     * Wipes local data through the sync service instead of the account service, after the same
     * confirmation step.
     */
    public Promise<Boolean > wipeOutLocalAccount() {
        Promise.PendingPromise<Boolean> promise = new Promise.PendingPromise<Boolean >() {
            @Override
            protected Promise<Boolean> startTask() {
                return sync().wipeOutLocalAccount(mAccount);
            }
        };
        showMessageToConfirmNonUndoableAction(R.string.title_wipe_out_local_data, promise);
        return promise;
    }

    public void signOut() {
        // An account with old status signs out directly. Any other status first gets a choice: Yes
        // leads to disconnect and No to sign out, and each asks for its own confirmation.
        if(account().status().isOld()) {
            performSignOut();
        } else {
            // Account may be online or offline
            UIDialogs.showYesNoQuestion(activity(), R.string.msg_sign_out_or_disconnect, R.string.title_sign_out,
                new Runnable() {
                    @Override
                    public void run() {
                        performDisconnect();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        performSignOut();
                    }
                }
            );
        }

    }

    /**
     * Asks for a second confirmation before the sync service disconnects the account; without a No
     * action, declining does nothing.
     */
    void performDisconnect() {
        UIDialogs.showYesNoQuestion(activity(), R.string.msg_confirm_non_undoable_action, R.string.title_disconnect,
                new Runnable() {
                    @Override
                    public void run() {
                        Promise<Boolean> promise = TaltaLioApp.app().sync().disconnectAccount(mAccount);
                        TaltaLioApp.app().inBackground(activity(), promise);
                    }
                },
                null);
    }

    /**
     * The pending promise is not returned, so callers cannot observe the sign-out result.
     */
    void performSignOut() {
        Promise.PendingPromise<CloudSignoutFromAccountTask.CloudSignoutFromAccountTaskResult> promise =
            new Promise.PendingPromise<CloudSignoutFromAccountTask.CloudSignoutFromAccountTaskResult>() {
                @Override
                protected Promise<CloudSignoutFromAccountTask.CloudSignoutFromAccountTaskResult> startTask() {
                    return sync().signoutFromAccount(mAccount);
                }
            };
        showMessageToConfirmNonUndoableAction(R.string.title_sign_out, promise);
    }

    /**
     * Only the owner may delete from the cloud. For a non-owner, the pending task is cancelled and
     * the result of cancel is returned without any dialog. For the owner, the question is shown
     * and the pending promise is returned. isKeepLocalData is forwarded to deleteAccount.
     */
    public Promise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult>  deleteFromCloud(final boolean isKeepLocalData) {
        Promise.PendingPromise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult> pending;
        Promise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult> result;

        pending = new Promise.PendingPromise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult>() {
            @Override
            protected Promise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult> startTask() {
                return sync().deleteAccount(mAccount, isKeepLocalData);
            }
        };
        result = pending;

        if(!mAccount.isOwner().getBool()) {
            result = pending.cancel();
        } else {
            showMessageToConfirmTask(R.string.msg_q_delete_account_on_cloud, R.string.msg_delete_account, pending);
        }

        return result;
    }

    /**
     * Acts at once with no confirmation: an account with local status is deleted through the
     * account service, and any other is signed out through the sync service. The promises both
     * calls return are dropped.
     */
    public void removeFromDevice() {
        if(account().status().isLocal()) {
            orm().accountService().deleteLocalAccount(account());
        } else {
            sync().signoutFromAccount(account());
        }
    }
}
