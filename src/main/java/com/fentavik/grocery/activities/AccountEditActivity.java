/*
 * Lets the user edit one account entity: its name, email and two passwords, its active and
 * auto-backup toggles, and the cloud actions that fit its current status. After the base class
 * loads the entity, the screen asks the cloud for the account's status when the account is online
 * and valid for syncing, and stores the result on the entity. The overflow menu is built by a
 * fixed chain of populate methods. Each one checks its own status condition, so an entity that
 * matches several conditions gets items from each group. Long-running work comes back as a
 * Promise, which is handed to the app's background runner or to the busy indicator, and follow-up
 * UI runs in then callbacks. Debug-only entries are added only when the debug setting is on.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.AccountCompareService;
import com.fentavik.grocery.services.AccountHealth;
import com.fentavik.grocery.services.CloudTestService;
import com.fentavik.grocery.services.DebugService;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.services.GcmDispatcher;
import com.fentavik.sync.CloudService;
import com.fentavik.sync.CloudSync;
import com.fentavik.sync.register.CloudRegisterDeviceRunnable;
import com.fentavik.sync.tasks.CloudAccountStatusTask;
import com.fentavik.sync.tasks.CloudSyncAccountTask;
import com.fentavik.sync.ui.AccountUI;
import com.fentavik.sync.ui.DeleteAccountUI;
import com.renvatro.main.EntityList;

/**
 * Edit screen bound to an AccountEntity through the generic base class; implementing the constant
 * interfaces lets the class use their constants without qualifying them.
 */
public class AccountEditActivity extends AbsEditActivity<AccountEntity> implements AnalyticsConsts, ClientConsts.CloudDeviceRegisterConsts, ModelFields.AccountModelFields {

    // Notifies observers of the account and reschedules itself every two seconds
    final Runnable onUpdateAccount = new Runnable() {
        @Override
        public void run() {
            orm().notifyDataChange(entity());
            // Re-posting itself keeps this loop going; in this class it is stopped only by the
            // removeCallbacks call made after local changes have been collected in
            // onDebugCollectLocalChanges.
            ThisApp.handler().postDelayed(this, 2000L);
        }
    };
    boolean _backupOnCloudExists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        // Supplies the content controller with the fragment layout that holds the account fields
        // and the AccountStatsText view.
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getFragmentLayoutResId() {
                return R.layout.edit_account_fragment;
            }
        };
    }

    @Override
    protected void onEntityLoaded() {
        super.onEntityLoaded();
        // The cloud status refresh has to wait until the base class has loaded the entity, because
        // updateStatusOfAccount reads entity() right away.
        updateStatusOfAccount();
    }

    private DeleteAccountUI uiDeleteAccount() {
        // A new DeleteAccountUI is built on every call, so each menu action works on whatever
        // entity() returns at the moment it runs, not when the menu was built.
        return new DeleteAccountUI(activity(), entity());
    }

    private void updateStatusOfAccount() {
        // Accounts that are local, offline or not valid for syncing skip the network call
        // entirely, and the busy indicator is not touched for them.
        if (entity().status().isOnline() && entity().status().isValidForSyncing()) {
            String uid = entity().uid().get();
            CloudSync sync = TaltaLioApp.app().sync();
            Promise<?> promise = sync.getAccountStatus(uid).then(new Promise.PromisedRunnable<CloudAccountStatusTask.CloudAccountStatusTaskResult>() {
                        @Override
                        public void run() {
                            // The entity can be gone by the time the status reply arrives; in that
                            // case the result is dropped instead of being written.
                            if (entity() != null) {
                                CloudAccountStatusTask.CloudAccountStatusTaskResult result = promise().get();
                                entity().setCloudStatus(result);
                            }
                        }
                    });
            // The busy indicator is given the promise returned by then, so it covers both the
            // status request and the write to the entity.
            contentController().busyIndicator().notifyBusy(promise);
        }
    }

    @Override
    protected boolean isAvailableMenuItem(MenuItem item) {
        // The toolbar Delete item is offered only for local accounts; accounts known to the cloud
        // use the sign-out and delete-from-cloud entries in the overflow menu. Every other item
        // follows the base class rule.
        return item.getItemId() == R.id.MenuItemDelete ? entity().status().isLocal() : super.isAvailableMenuItem(item);
    }

    @Override
    protected void onDeleteItem() {
        // Removes only the local copy of the account, the same action as the overflow menu's
        // delete-local entry.
        uiDeleteAccount().deleteLocalAccount();
    }

    public void onNameClick(View view) {
        // The field keys passed here ("name", "email", "password", "guest_password") are the same
        // strings that onSaveField and onPrepareEditor check, so a renamed key would lose password
        // encoding or editor mode.
        onEditField("name", R.string.title_account_label);
    }

    public void onActiveClick(View view) {
        // The toggle runs inside uiUpdate, which also receives a descriptive label for the change.
        entity().uiUpdate("Toggle account activity", new Runnable() {
            @Override
            public void run() {
                entity().isActive().toggle();
            }
        });
    }

    public void onEmailClick(View view) {
        onEditField("email", R.string.title_email);
    }

    public void onOwnerPasswordClick(View view) {
        // The editor is cleared because the stored value is the encoded form written by
        // onSaveField, so the user always types a new password from scratch.
        onEditField("password", R.string.title_password).setValue("");
    }

    public void onGuestPasswordClick(View view) {
        onEditField("guest_password", R.string.title_guest_password).setValue("");
    }

    @Override
    protected void onSaveField(String field, String value) {
        super.onSaveField(field, TextUtils.equals(field, "password") || TextUtils.equals(field, "guest_password") ? orm().accountService().encodePassword(value) : value);
    }

    @Override
    protected void onPrepareEditor(String field, SimpleTextEditor editor) {
        super.onPrepareEditor(field, editor);
        // Both password fields use masked input, and the email field switches the editor into
        // email mode; name and other fields keep the default editor.
        if ("password".equals(field) || "guest_password".equals(field)) {
            editor.setPassword(true);
        }
        if ("email".equals(field)) {
            editor.setEmail(true);
        }
    }

    @Override
    protected OverflowMenuController createOverflowMenuProvider() {
        // The anonymous controller adds the base overflow items first and then the account items,
        // so the account entries always come after the base entries.
        return new OverflowMenuController(activity(), orm()) {
            @Override
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                super.onPrepareOverflowMenu(menu);
                onPrepareOverflowMenuX(menu);
            }
        };
    }

    /**
     * The call order sets the order of the groups in the menu. The groups are not exclusive: an
     * online, sick owner account gets items from both the online or old group and the sick group.
     * Cancel is always added last.
     */
    public void onPrepareOverflowMenuX(MightyMenu menu) {
        // One AccountUI instance, wired to the busy indicator, is shared by every item built in
        // this pass, so its cloud operations show progress.
        final AccountUI partial = new AccountUI(activity());
        partial.setBusyController(contentController().busyIndicator());

        populateOverflowLocal(menu, partial);

        populateOverflowOnline(menu, partial);

        populateOverflowSigningIn(menu, partial);

        populateOverflowOldActions(menu);

        populateOverflowSick(menu);

        populateOverflowHealth(menu);

        populateOverflowDebugActions(menu);

        menu.addCancel();
    }

    void populateOverflowLocal(MightyMenu menu, final AccountUI partial) {
        // A local account that is valid for use can be created on the cloud, wiped, or deleted; a
        // local account that is not valid gets none of these.
        if (entity().status().isLocal() && entity().status().isValidForUse()) {
            menu.add(R.string.title_create_account_on_cloud).icon(R.attr.accountActionCreateOnCloud).action(new Runnable() {
                @Override
                public void run() {
                    partial.createAccountOnCloud(entity());
                }
            });
            menu.add(R.string.title_wipe_out_local_data).icon(R.attr.accountActionWipeOut).action(new Runnable() {
                @Override
                public void run() {
                    uiDeleteAccount().wipeOutLocalAccount();
                }
            });
            menu.add(R.string.title_delete_local_account).icon(R.attr.menuActionDelete).action(new Runnable() {
                @Override
                public void run() {
                    uiDeleteAccount().deleteLocalAccount();
                }
            });
        }
    }

    void populateOverflowSigningIn(MightyMenu menu, final AccountUI partial) {
        // While the account is signing in, the user can still sync, sign out, and, if they are the
        // owner, delete the account from the cloud.
        if (entity().status().isOnline() && entity().status().isSigningIn()) {
            menu.add(R.string.command_sync_now).icon(R.attr.accountActionSyncNow).action(new Runnable() {
                @Override
                public void run() {
                    onSyncNowClick();
                }
            });
            menu.add(R.string.title_sign_out).icon(R.attr.accountActionSignOut).action(new Runnable() {
                @Override
                public void run() {
                    uiDeleteAccount().signOut();
                }
            });

            // Deleting from the cloud is offered only to owners; other users only have sign out.
            if (entity().isOwner().getBool()) {
                menu.add(R.string.title_delete_from_cloud).icon(R.attr.menuActionDelete).action(new Runnable() {
                    @Override
                    public void run() {
                        uiDeleteAccount().deleteFromCloud(true);
                    }
                });
            }
        }
    }

    void populateOverflowOnline(MightyMenu menu, final AccountUI partial) {
        if (entity().status().isOnline() && entity().status().isValidForUse()) {
            menu.add(R.string.command_sync_now).icon(R.attr.accountActionSyncNow).action(new Runnable() {
                @Override
                public void run() {
                    onSyncNowClick();
                }
            });

            // Pulling everything from the cloud is offered only while the status reports an error.
            if (entity().status().isError()) {
                menu.add(R.string.title_pull_all_from_cloud).icon(R.attr.accountActionPull).action(new Runnable() {
                    @Override
                    public void run() {
                        partial.pullAllFromCloud(entity());
                    }
                });
            }

            // Sign in appears when the account needs sign-in or is pending.
            if (entity().status().isNeedSignin() || entity().status().isPending()) {
                menu.add(R.string.title_sign_in).icon(R.attr.accountActionSignIn).action(new Runnable() {
                    @Override
                    public void run() {
                        onSignInClick();
                    }
                });
            }

            menu.add(R.string.title_sign_out).icon(R.attr.accountActionSignOut).action(new Runnable() {
                @Override
                public void run() {
                    uiDeleteAccount().signOut();
                }
            });

            if (entity().isOwner().getBool()) {
                menu.add(R.string.title_delete_from_cloud).icon(R.attr.menuActionDelete).action(new Runnable() {
                    @Override
                    public void run() {
                        uiDeleteAccount().deleteFromCloud(true);
                    }
                });
            }
        }
    }

    void populateOverflowHealth(MightyMenu menu) {
        // The health check is hidden for old accounts and for accounts that are signing in; every
        // other status gets it.
        if (!entity().status().isOld() && !entity().status().isSigningIn()) {
            menu.add(R.string.title_check_account_health).icon(R.attr.accountActionHealth).action(new Runnable() {
                @Override
                public void run() {
                    onDebugCheckHealth();
                }
            });
        }
    }

    void populateOverflowOldActions(MightyMenu menu) {
        // An old account keeps only sign out, plus delete from cloud for owners.
        if (entity().status().isOld()) {
            menu.add(R.string.title_sign_out).icon(R.attr.accountActionSignOut).action(new Runnable() {
                @Override
                public void run() {
                    uiDeleteAccount().signOut();
                }
            });

            if (entity().isOwner().getBool()) {
                menu.add(R.string.title_delete_from_cloud).icon(R.attr.menuActionDelete).action(new Runnable() {
                    @Override
                    public void run() {
                        uiDeleteAccount().deleteFromCloud(true);
                    }
                });
            }
        }
    }

    void populateOverflowSick(MightyMenu menu) {
        // A sick account can always be deleted locally; deleting from the cloud also needs the
        // user to be the owner and the account to be online.
        if (entity().status().isSick()) {
            menu.add(R.string.title_delete_local_account).icon(R.attr.menuActionDelete).action(new Runnable() {
                @Override
                public void run() {
                    uiDeleteAccount().deleteLocalAccount();
                }
            });

            if (entity().isOwner().getBool() && entity().status().isOnline()) {
                menu.add(R.string.title_delete_from_cloud).icon(R.attr.menuActionDelete).action(new Runnable() {
                    @Override
                    public void run() {
                        uiDeleteAccount().deleteFromCloud(true);
                    }
                });
            }
        }
    }

    void populateOverflowDebugActions(MightyMenu menu) {
        // The whole debug section, including both section headers, exists only when the debug
        // setting is on.
        if (SettingsWrapper.isDebug()) {
            menu.add("Debug").section(true);

            menu.add("Show debug info").action(new Runnable() {
                @Override
                public void run() {
                    onDebugShowInfo();
                }
            });

            // Each of the three GCM entries below is gated by the same check, and each passes its
            // own mode string ("force_add", "remove" or "test") to registerDevice.
            if (entity().status().isCanRegisterForGCM()) {
                menu.addItem("Debug: Register GCM", 0, new Runnable() {
                    @Override
                    public void run() {
                        TaltaLioApp.app().sync().registerDevice(entity(), "force_add").then(new Promise.PromisedRunnable<CloudRegisterDeviceRunnable.CloudRegisterDeviceTaskResult>() {
                                    @Override
                                    public void run() {
                                        // Reports only the success flag of the registration
                                        // result.
                                        UIDialogs.showMessage(activity(), "Registered: " + promise().get().isSuccess());
                                    }
                                });
                    }
                });
            }
            if (entity().status().isCanRegisterForGCM()) {
                menu.addItem("Debug: Unregister GCM", 0, new Runnable() {
                    @Override
                    public void run() {
                        TaltaLioApp.app().sync().registerDevice(entity(), "remove").then(new Promise.PromisedRunnable<CloudRegisterDeviceRunnable.CloudRegisterDeviceTaskResult>() {
                                    @Override
                                    public void run() {
                                        UIDialogs.showMessage(activity(), "Unregistered: " + promise().get().isSuccess());
                                    }
                                });
                    }
                });
            }

            if (entity().status().isCanRegisterForGCM()) {
                menu.addItem("Debug: Test GCM", 0, new Runnable() {
                    @Override
                    public void run() {
                        onDebugTestGCM();
                    }
                });
            }

            menu.addItem("Debug: Compare with account", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugCompareWithAccount();
                }
            });
            menu.addItem("Debug: Collect local changes", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugCollectLocalChanges();
                }
            });

            // Section header that groups the entries which force the account into other states.
            menu.add("Debug account API version").section(true);
            menu.addItem("Set status to PENDING", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugSetPending();
                }
            });
            menu.addItem("Set status to SICK", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugSetSick();
                }
            });
            menu.addItem("Downgrade account", 0, new Runnable() {
                @Override
                public void run() {
                    // The downgrade runs in the background, but the pending flag below is set at
                    // once, without waiting for the downgrade promise to finish.
                    CloudTestService test = new CloudTestService(orm());
                    Promise<CloudTestService.GetTestAccountTaskResult> promise = test.downgradeAccount(entity());
                    TaltaLioApp.app().inBackground(activity(), promise);
                    entity().isPending().set(true);
                }
            });
        }
    }

    protected void onSyncNowClick() {
        // Plain sync without the force flag; forceSyncNowAndUpgradeAccountOnCloud calls the same
        // method with true.
        Promise<CloudSyncAccountTask.SyncAccountTaskResult> task = TaltaLioApp.app().sync().syncAccountNow(entity());
        task.setName("Sync now");
        TaltaLioApp.app().inBackground(activity(), task);
    }

    void onDebugSetPending() {
        // Simulates a pending account by setting the pending flag and replacing the auth token
        // with a fixed string.
        entity().isPending().set(true);
        entity().authToken().set("upgraded");
    }

    protected void onDebugSetSick() {
        // Writes the raw status string directly, bypassing any status transition logic.
        entity().status().set("sick");
    }

    protected void onDebugCollectLocalChanges() {
        // For pending accounts the local revision code is reset to "0" before the collection
        // starts; other accounts keep their revision code.
        if (entity().status().isPending()) {
            entity().localRevisionCode().update("0");
        }
        CloudService sync = orm().cloudService();
        // The local-changes limit is switched off on this service instance before collecting.
        sync.setLocalChangesLimit(false);
        Promise<CloudService.LocalChanges> promise = sync.collectLocalChangesForAccount(entity()).then(new Promise.PromisedRunnable<CloudService.LocalChanges>() {
                    @Override
                    public void run() {
                        MightyLog.g("Local Changes: %s", promise().get());
                        // Stops the two-second onUpdateAccount loop once the changes have been
                        // logged.
                        ThisApp.handler().removeCallbacks(onUpdateAccount);
                    }
                });

        TaltaLioApp.app().inBackground(activity(), promise);
        // Waits for the collection to finish before this method returns.
        promise.awaitSafe();
    }

    public void onDebugCheckHealth() {
        AccountHealth health = new AccountHealth(orm());
        // Diagnosis starts here; the then callback either reports success or passes the chart on
        // to onFixAccountHealth.
        Promise<AccountHealth.HealthChart> promise = health.diagnose(entity());
        TaltaLioApp.app().inBackground(activity(), promise);
        promise.then(new Promise.PromisedRunnable<AccountHealth.HealthChart>() {
                    @Override
                    public void run() {
                        AccountHealth.HealthChart ch = promise().get();
                        if (ch.isGood()) {
                            UIHelper.showMessage(activity(), Rx.string(R.string.title_success), Rx.string(R.string.title_check_account_health), null);
                        } else {
                            onFixAccountHealth(ch);
                        }
                    }
                });
    }

    protected void onFixAccountHealth(AccountHealth.HealthChart chart) {
        // Release builds only show a support message; the repair flow below is reachable only in
        // debug builds.
        if (!GenericUtils.isDebugBuild()) {
            UIDialogs.showMessage(activity(), "Please contact Mighty Grocery support at support@helpdesk.example");
        }
        else {
            String title = Rx.string(R.string.title_check_account_health);
            // The question text includes the chart's toString output, so the user sees the
            // detected problems before agreeing to the repair.
            String question = Rx.string(R.string.msg_fix_question) + "\n\n" + chart.toString();
            UIDialogs.showYesNoQuestion(activity(), question, title, new Runnable() {
                        @Override
                        public void run() {
                            AccountHealth health = new AccountHealth(orm());
                            // The repair returns a fresh chart: if it is good a success title is
                            // shown, otherwise the chart text is shown again.
                            Promise<AccountHealth.HealthChart> promise = health.fix(entity());
                            TaltaLioApp.app().inBackground(activity(), promise);
                            promise.then(new Promise.PromisedRunnable<AccountHealth.HealthChart>() {
                                        @Override
                                        public void run() {
                                            AccountHealth.HealthChart chart = promise().get();
                                            String string = chart.isGood() ? Rx.string(R.string.title_success) : chart.toString();
                                            UIDialogs.showMessage(activity(), string);
                                        }
                                    });
                        }
                    }, null);
        }
    }


    protected void onDebugShowInfo() {
        DebugService service = new DebugService(orm());
        Promise<String> promise = service.getAccountDebugInfo(entity());
        promise.then(new Promise.PromisedRunnable<String>() {
                    @Override
                    public void run() {
                        String info = promise().get();
                        // The debug text goes into the AccountStatsText view, and the drawers are
                        // closed so that the text is visible.
                        binder().ctrl(R.id.AccountStatsText).text().set(info);
                        contentController().closeDrawers();
                    }
                });
        contentController().busyIndicator().notifyBusy(promise);
    }

    protected void onDebugTestGCM() {

        // One-shot listener: the first message removes it and shows the message on the handler. It
        // is registered before registerDevice is called with "test", so a reply cannot arrive
        // before anyone is listening.
        final GcmDispatcher.GcmMessageListener listener = new GcmDispatcher.SimpleGcmMessageListener() {
            @Override
            public void onMessage(final String message) {
                // The listener is captured here because inside the inner Runnable, this would
                // refer to the Runnable instead.
                final GcmDispatcher.SimpleGcmMessageListener self = this;
                ThisApp.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        GcmDispatcher.instance().removeListener(self);
                        // Showing the dialog through the handler's post moves it off the thread
                        // that delivered the GCM message.
                        UIDialogs.showMessage(activity(), "GCM Message: " + message);
                    }
                });

            }
        };
        GcmDispatcher.instance().addListener(listener);
        // Removing the listener on pause means it does not stay registered after the screen leaves
        // the foreground, even if no message ever arrives.
        lifeCycle().addFollower(new LifeCycle() {
            @Override
            public void onPause() {
                super.onPause();
                GcmDispatcher.instance().removeListener(listener);
            }
        });

        TaltaLioApp.app().sync().registerDevice(entity(), "test");
    }


    protected void onDebugCompareWithAccount() {
        @SuppressWarnings("unchecked")
        EntityList<AccountEntity> accounts = (EntityList<AccountEntity>) orm().select(AccountEntity.class).where("_id <> ?", entity().id()).get();

        MightyMenu menu = new MightyMenu(this, R.string.title_cloud_actions);
        for (final AccountEntity acc : accounts) {
            menu.addItem(acc.id() + ". " + acc.name(), 0, new Runnable() {
                @Override
                public void run() {
                    compareWithAccount(acc);
                }
            });
        }
        menu.addCancel();
        menu.show();
    }

    protected void compareWithAccount(AccountEntity acc) {
        AccountCompareService comparator = new AccountCompareService(orm());
        // The incremental comparison result is passed to onAccountsCompared once the promise
        // completes.
        Promise<AccountCompareService.AccountCompareResult> promise = comparator.compareAccountsIncremental(entity(), acc).then(new Promise.PromisedRunnable<AccountCompareService.AccountCompareResult>() {
                    @Override
                    public void run() {
                        onAccountsCompared(promise().get());
                    }
                });
        TaltaLioApp.app().inBackground(activity(), promise);
    }

    protected void onAccountsCompared(AccountCompareService.AccountCompareResult result) {
        String msg = null;
        // When the accounts differ, the message appends the result's text; in both cases the
        // message is logged and then shown.
        if (!result.isEqual()) {
            msg = "Account compare: NOT equal!\n" + result;
        } else {
            msg = "Account compare: EQUAL!";
        }
        MightyLog.i(msg);
        UIHelper.showMessage(activity(), msg, "Compare result", null);
    }

    public void onPushListsClick(View view) {
        Analytics.trackAction("Cloud Action", "Push account");
        // Push skips any confirmation and starts the forced sync directly.
        forceSyncNowAndUpgradeAccountOnCloud();
    }

    public void onPullListsClick(View view) {
        Analytics.trackAction("Cloud Action", "Pull account");

        // An account that needs sign-in goes through sign-in with forceSync set. Otherwise a
        // PendingPromise holds back the forced sync until the user confirms the non-undoable
        // action.
        if (entity().status().isNeedSignin()) {
            onSignInBeforeForceSync();
        } else {
            Promise.PendingPromise<CloudSyncAccountTask.SyncAccountTaskResult> promise = new Promise.PendingPromise<CloudSyncAccountTask.SyncAccountTaskResult>() {
                @Override
                protected Promise<CloudSyncAccountTask.SyncAccountTaskResult> startTask() {
                    return forceSyncNowAndUpgradeAccountOnCloud();
                }
            };
            new AccountUI(activity()).showMessageToConfirmTask(R.string.msg_confirm_non_undoable_action, R.string.title_pull_lists, promise);
        }
    }

    void onSignInBeforeForceSync() {
        AccountUI ui = new AccountUI(activity());
        ui.setForceSync(true);
        ui.signInToConfirm(entity());
    }


    void onSignInClick() {
        AccountUI ui = new AccountUI(activity());
        ui.signInToConfirm(entity());
    }



    protected Promise<CloudSyncAccountTask.SyncAccountTaskResult> forceSyncNowAndUpgradeAccountOnCloud() {
        // The true flag forces the sync. The same promise is given to both the background runner
        // and the busy indicator, and it is returned so that PendingPromise can track it.
        Promise<CloudSyncAccountTask.SyncAccountTaskResult> promise = TaltaLioApp.app().sync().syncAccountNow(entity(), true);
        TaltaLioApp.app().inBackground(activity(), promise);

        contentController().busyIndicator().notifyBusy(promise);
        return promise;
    }

    public void onSyncWithCloudClick(View view) {
        @SuppressWarnings("unchecked")
        EntityList<AccountEntity> oldAccounts = (EntityList<AccountEntity>) orm().select(AccountEntity.class).where("status = ?", "old").get();

        final AccountUI partial = new AccountUI(activity());
        MightyMenuWithIcons menu = new MightyMenuWithIcons(activity(), R.string.title_cloud_actions);
        menu.addItem(R.string.title_create_account_on_cloud, R.attr.accountActionCreateOnCloud, null, new Runnable() {
            @Override
            public void run() {
                partial.createAccountOnCloud(entity());
            }
        });
        for (final AccountEntity acc : oldAccounts) {
            String title = String.format(Rx.string(R.string.title_save_account_as), acc.formatLoginAndPermission());
            menu.addItem(title, R.string.title_save_account_as, R.attr.accountActionCreateOnCloud, acc.name().get(), new Runnable() {
                @Override
                public void run() {
                    partial.saveAccountAs(entity(), acc);
                }
            });
        }
        // With no old accounts, only the create item is added; if the menu ends up with a single
        // option, that option can run directly instead of showing the menu.
        menu.setExecuteIfHasOnlyOneOption(true);
        menu.addClose();

        menu.show();
    }

    public void onSignOutClick(View view) {
        uiDeleteAccount().signOut();
    }

    public void onDeleteClick(View view) {
        // Owners delete the account from the cloud; everyone else deletes only the local account.
        if (entity().isOwner().getBool()) {
            uiDeleteAccount().deleteFromCloud(true);
        } else {
            uiDeleteAccount().deleteLocalAccount();
        }
    }

    public void onAutoBackupClick(View view) {
        entity().uiUpdate("Toggle Account isAutoBackup", new Runnable() {
            @Override
            public void run() {
                entity().isAutoBackup().toggle();
            }
        });
    }

    @Override
    protected void onDebugAddMenuCommands(MightyMenu menu) {
        // The s3 check is added before the base class's debug commands, so it appears first.
        menu.addItem("Has s3 backup?", 0, new Runnable() {
            @Override
            public void run() {
                onDebugShowHasBackup();
            }
        });
        super.onDebugAddMenuCommands(menu);
    }

    protected void onDebugShowHasBackup() {
        String accountUID = entity().getUID();

        // The availability check is keyed by the account's UID; the callback reads the captured
        // promise and shows Yes or No.
        final Promise<Boolean> promise = orm().backupService().s3().isS3BackupAvailable(accountUID);
        promise.setTaskTitleId(R.string.msg_pulling_backups_from_cloud);
        promise.then(new Promise.PromisedRunnable<Boolean>() {
            @Override
            public void run() {
                String msg = promise.get() ? "Yes" : "No";
                UIHelper.showMessage(activity(), msg, "Has s3 backup?", null);
            }
        });
        TaltaLioApp.app().inBackground(activity(), promise);

    }

    @Override
    public String getHelpLinkText() {
        // Key of the help topic shown for this screen.
        return "cloud-sync-list-and-backup";
    }
}
