/*
 * Builds the debug menus and actions for the shopping list, account and list-edit screens, all
 * bound to the single Activity given to the constructor. The populate methods add entries to a
 * menu supplied by the caller. Each entry's Runnable calls back into this class, which casts that
 * Activity to the screen type the entry expects, so an entry must only be offered from a matching
 * screen. Slow work, such as fetching test accounts and downloading backups, runs as background
 * operations that return Promises, and messages about it are posted to the app handler. The
 * auto-test loop and the edit-and-back loop reschedule themselves on that shared handler, and the
 * auto-test loop also uses the lastDialog field.
 */
package com.fentavik.grocery.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.TextUtils;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.ShoppingListActivityBase;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.sync.CloudService;
import com.fentavik.sync.MightyGcmService;
import com.fentavik.sync.tasks.CloudAccountStatusTask;
import com.fentavik.sync.tasks.SyncStrategy;
import com.fentavik.sync.ui.AccountUI;
import com.fentavik.sync.ui.DeleteAccountUI;
import com.renvatro.main.CursorAllocationTracker;
import com.renvatro.main.EntityList;

import java.util.concurrent.TimeUnit;

public class DebugServiceUI {
    /**
     * Makes the item data refresh once per second. It notifies a change on the item class URI and
     * then reposts itself on the app handler, so once started it keeps running until it is removed
     * from that handler.
     */
    final Runnable onRefresh = new Runnable() {
        @Override
        public void run() {
            // A sample instance is used only to obtain the URI of ItemEntity, which is the URI the
            // change notification is sent for.
            Uri uri = orm().sampleOf(ItemEntity.class).getUriOfClass();
            orm().notifyDataChange(uri);
            // Reposting itself makes this a one-second loop; stopping it takes
            // handler().removeCallbacks with this same runnable.
            ThisApp.handler().postDelayed(this, 1000);
            MightyLog.e("========= Debug Refresh ============");
        }
    };
    /**
     * Stress cycle behind the memory leak entry. It opens an item of the current list, increases
     * that item's quantity by one after one second, and clears the activity stack down to this
     * activity after two seconds. It then clears undo and reposts itself for three seconds later,
     * so each pass opens, edits and unwinds before the next one begins.
     */
    final Runnable onEditAndBack = new Runnable() {
        @Override
        public void run() {
            MightyLog.e("========= Debug Edit ============");
            // The host must be a ShoppingListActivityBase; its params supply the id of the list
            // being shown, which becomes the list_id filter.
            final LongParam params = activityAsShopping().params();
            // The id is bound to the ? placeholder rather than concatenated into the query text.
            final ItemEntity item = orm().selectOne(ItemEntity.class, "list_id = ?", params.currentId().get()).get();
            TaltaLioApp.transitionFrom(activity()).toEntity(item);
            ThisApp.handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // The item is final so that this delayed runnable can capture it; the change
                    // lands one second after the transition was started.
                    item.increaseQuantity(1);
                }
            }, 1000);
            ThisApp.handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // At two seconds, everything on the activity stack except this activity is
                    // cleared, one second before the next pass opens another item.
                    ThisApp.activityStack().clearExcept(activity());
                }
            }, 2000);
            // This runs at the start of each pass, so it clears the undo entries left by the
            // previous pass's quantity change, which happens one second after this point.
            orm().clearUndo();
            // Repeats itself endlessly
            ThisApp.handler().postDelayed(this, 3000);
        }
    };
    /**
     * The next step of the auto-test loop. It is held in a field so the same instance can be
     * posted with a delay and later removed with removeCallbacks. It dismisses the Continue?
     * dialog if one is recorded and clears the field, so a later pass cannot dismiss it twice, and
     * then tests the next account.
     */
    Runnable continueAutoTestAccounts = new Runnable() {
        @Override
        public void run() {
            if (lastDialog != null) {
                lastDialog.dismiss();
                lastDialog = null;
            }
            onDebugAutoTestAccounts();
        }
    };
    /**
     * The Continue? question shown after the most recent successful auto-test pass; it is set
     * there and reset only by continueAutoTestAccounts.
     */
    private AlertDialog lastDialog;
    /**
     * The host for every dialog and menu here; the activityAs methods cast it.
     */
    private Activity mActivity;

    public DebugServiceUI(Activity activity) {
        mActivity = activity;
    }

    public Activity activity() {
        return mActivity;
    }

    /**
     * The cast throws ClassCastException when the host is not a shopping list screen, so only
     * shopping-list entries and the edit-and-back loop may call this.
     */
    protected ShoppingListActivityBase activityAsShopping() {
        return (ShoppingListActivityBase) activity();
    }

    /**
     * The cast throws ClassCastException unless the host is a ListEditActivity, so only the
     * list-edit entry may call this.
     */
    protected ListEditActivity activityAsListEdit() {
        return (ListEditActivity) activity();
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    /**
     * Offers the default endpoint and three fixed sync endpoints, and marks the active one with
     * the check icon. current is null when no override is stored, and that is what gives Default
     * its check. Choosing Default removes the override instead of storing the default value. Every
     * choice except the crash toggle then shows the resulting setting.
     */
    public void showSelectApiUrl() {
        final String current = SettingsNew.apiUrl().hasValue() ? SettingsNew.apiUrl().get() : null;
        MightyMenu menu = new MightyMenuWithIcons(activity(), "Select Api URL");
        menu.add("Default").comment(SettingsNew.defaultApiUrl())
                .icon(current == null ? R.drawable.tdd_list_check_yes : R.drawable.tdd_list_check_no)
                .action(new Runnable() {
                    @Override
                    public void run() {
                        SettingsNew.apiUrl().remove();
                        showCurrentUri();
                    }
                });
        // TextUtils.equals accepts null, so when no override is stored none of the fixed endpoints
        // is checked.
        menu.add("Full").comment("https://api5.sync-service.example/sync/5.0/")
                .icon(TextUtils.equals(current, "https://api5.sync-service.example/sync/5.0/") ? R.drawable.tdd_list_check_yes : R.drawable.tdd_list_check_no)
                .action(new Runnable() {
                    @Override
                    public void run() {
                        SettingsNew.apiUrl().set("https://api5.sync-service.example/sync/5.0/");
                        showCurrentUri();
                    }
                });
        menu.add("Free").comment("https://api5free.sync-service.example/sync/5.0/")
                .icon(TextUtils.equals(current, "https://api5free.sync-service.example/sync/5.0/") ? R.drawable.tdd_list_check_yes : R.drawable.tdd_list_check_no)
                .action(new Runnable() {
                    @Override
                    public void run() {
                        SettingsNew.apiUrl().set("https://api5free.sync-service.example/sync/5.0/");
                        showCurrentUri();
                    }
                });
        menu.add("Development").comment("https://api5dev.sync-service.example/sync/5.0/")
                .icon(TextUtils.equals(current, "https://api5dev.sync-service.example/sync/5.0/") ? R.drawable.tdd_list_check_yes : R.drawable.tdd_list_check_no)
                .action(new Runnable() {
                    @Override
                    public void run() {
                        SettingsNew.apiUrl().set("https://api5dev.sync-service.example/sync/5.0/");
                        showCurrentUri();
                    }
                });
        // Toggles a static flag on CloudService. Its icon shows the value at the time the menu was
        // built, not the value after the toggle.
        menu.add("Simulate sync CRASH")
                .icon(CloudService.mSimulateInvalidDataReceivedCrash ? R.drawable.tdd_list_check_yes : R.drawable.tdd_list_check_no)
                .action(new Runnable() {
                    @Override
                    public void run() {
                        CloudService.mSimulateInvalidDataReceivedCrash = !CloudService.mSimulateInvalidDataReceivedCrash;
                    }
                });
        menu.addCancel();
        menu.show();
    }

    /**
     * Shows the stored apiUrl value right after a selection, so the choice can be confirmed.
     */
    protected void showCurrentUri() {
        String msg = SettingsNew.apiUrl().get();
        UIHelper.showMessage(activity(), msg, "Current URI", null);
    }

    /**
     * Adds the debug section to the shopping list screen's menu; the entries that use
     * activityAsShopping rely on that screen being the host.
     */
    public void populateShoppingListDebugMenu(TaltaLioMenu menu) {
        menu.add("Debug commands").section(true);
        menu.add("Add item the old way").action(
                new Runnable() {
                    @Override
                    public void run() {
                        activityAsShopping().onAddItemTheOldWay();
                    }
                });
        menu.add("Show transaction log").action(
                new Runnable() {
                    @Override
                    public void run() {
                        orm().printTransactionLog(10);
                    }
                });
        menu.add("Crash").action(
                new Runnable() {
                    @Override
                    public void run() {
                        orm().queue().shouldBeCurrentQueue();
                    }
                });
        menu.add("Force Ad error").action(
                new Runnable() {
                    @Override
                    public void run() {
                        // Calls the ad controller's failure callback directly, as if the provider
                        // had reported a failed load.
                        activityAsShopping().contentController().adViewController().onProviderFailedToLoadAd();
                    }
                });
        menu.add("Memory leak").action(
                new Runnable() {
                    @Override
                    public void run() {
                        // Starts the self-repeating edit-and-back loop. Choosing it twice starts
                        // two interleaved loops, because each run reposts itself.
                        onDebugMemoryLeak();
                    }
                });
        menu.add("Debug off").action(
                new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.toast("Debug deactivated");
                        SettingsNew.isDebug().set(false);
                    }
                });
        menu.add("More debug actions").action(
                new Runnable() {
                    @Override
                    public void run() {
                        onMoreDebugActions();
                    }
                });
    }

    protected void onMoreDebugActions() {
        // A second, plain menu built on demand; unlike the API URL menu, it adds no cancel entry.
        MightyMenu menu = new MightyMenu(activity(), "More debug actions");
        menu.add("Set current list to null").action(
                new Runnable() {
                    @Override
                    public void run() {
                        // Stores null as the account's current list id, so no list is selected.
                        orm().account().currentListId().setNull();
                    }
                });
        menu.add("Force updated app").action(
                new Runnable() {
                    @Override
                    public void run() {
                        SettingsNew.confirmedVersionCode().set(100);
                    }
                });
        menu.add("Show cursor allocations").action(
                new Runnable() {
                    @Override
                    public void run() {
                        CursorAllocationTracker.printAllocations();
                    }
                });
        menu.show();
    }

    protected void onDebugMemoryLeak() {
        onEditAndBack.run();
    }

    /**
     * The account debug entries are added only when SettingsWrapper.isDebug() is true while the
     * menu is being built. The AccountUI is created up front and used by the create-local-account
     * entry. Which GCM entry is offered depends on the registration state at build time.
     */
    public void populateAccountsDebugMenu(TaltaLioMenu menu) {
        final AccountUI accountUI = new AccountUI(activity());
        if(SettingsWrapper.isDebug()) {
            menu.add("Debug actions").section(true);
            menu.addItem("Debug: Get account status", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugGetAccountStatus();
                }
            });
            menu.addItem("Debug: Create local account", 0, new Runnable() {
                @Override
                public void run() {
                    accountUI.createLocalAccount();
                }
            });
            final MightyGcmService service = MightyGcmService.instance();
            if(service.isRegistered()) {
                menu.addItem("Debug: GCM unregister", 0, new Runnable() {
                    @Override
                    public void run() {
                        // unregister reports its result through a promise; the then callback reads
                        // the Boolean and shows it in a message.
                        service.unregister().then(new Promise.PromisedRunnable<Boolean>() {
                            @Override
                            public void run() {
                                UIHelper.showMessage(activity(), "Unregister success: " + promise().get(), "GCM", null);
                            }
                        });
                    }
                });
            }
            if(!service.isRegistered()) {
                menu.addItem("Debug: GCM register", 0, new Runnable() {
                    @Override
                    public void run() {
                        // This local shadows the outer one and fetches the service instance again
                        // when the entry is tapped.
                        final MightyGcmService service = MightyGcmService.instance();
                        service.register().then(new Promise.PromisedRunnable<String>() {
                            @Override
                            public void run() {
                                UIHelper.showMessage(activity(), "New regId: " + promise().get(), "GCM", null);
                            }
                        });
                    }
                });
            }
            // The label shows the flag as it was when the menu was built. Tapping flips the static
            // flag, and the new value appears only the next time the menu is populated.
            menu.addItem("Debug: Simulate lost Cloud response: " + SyncStrategy.sSimulateNoResponseFromCloud, 0, new Runnable() {
                @Override
                public void run() {
                    SyncStrategy.sSimulateNoResponseFromCloud = !SyncStrategy.sSimulateNoResponseFromCloud;
                }
            });
            menu.addItem("Debug: Simulate send large changes: " + SyncStrategy.sSimulateSendLargeChanges, 0, new Runnable() {
                @Override
                public void run() {
                    SyncStrategy.sSimulateSendLargeChanges = !SyncStrategy.sSimulateSendLargeChanges;
                }
            });

            menu.add("Automated testing").section(true);
            menu.addItem("Auto test accounts", 0, new Runnable() {
                @Override
                public void run() {
                    // Confirmation comes first because the auto test keeps requesting and
                    // downloading test accounts until a pass fails, no accounts are left, or the
                    // user answers No.
                    UIDialogs.showYesNoQuestion(activity(), "Sure?", "Auto test accounts",
                            new Runnable() {
                                @Override
                                public void run() {
                                    onDebugAutoTestAccounts();
                                }
                            }, null);
                }
            });
            menu.addItem("Restore test account", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugSelectAccountToTest();
                }
            });
            menu.addItem("Enter passcode", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugEnterPasscode();
                }
            });

            menu.add("Helpers").section(true);
            menu.addItem("Sign ALL out", 0, new Runnable() {
                @Override
                public void run() {
                    onDebugSignOutAllAccounts();
                }
            });

            menu.add("Select Api URL").comment(SettingsNew.apiUrl().get()).action(
                    new Runnable() {
                        @Override
                        public void run() {
                            showSelectApiUrl();
                        }
                    });

            menu.add("Specials").section(true);
            menu.addItem("Validate all", 0, new Runnable() {
                @Override
                public void run() {
                    // The promise from validateAll is handed to the app's inBackground together
                    // with the host activity, the same pattern used here for restores and
                    // downloads.
                    final AccountValidator service = new AccountValidator();
                    final Promise<Boolean> promise = service.validateAll();
                    TaltaLioApp.app().inBackground(activity(), promise);
                }
            });
        }
    }

    /**
     * Asks for a login, fetches the cloud account status for that login and shows it. When a
     * backup exists, the message offers to restore it, and accepting runs onDebugRestoreBackup
     * with the same result.
     */
    protected void onDebugGetAccountStatus() {
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            @Override
            public void onSaveNewValue(final String login) {
                // The result is final so that the restoreBackup runnable can capture it.
                final CloudAccountStatusTask.CloudAccountStatusTaskResult result = TaltaLioApp.app().sync().getAccountStatusForLogin(login).get();
                final Runnable restoreBackup = new Runnable() {
                    @Override
                    public void run() {
                        onDebugRestoreBackup(result);
                    }
                };
                if(result.hasBackup()) {
                    UIHelper.showYesNoQuestion(activity(), result.toString() + "\n\nRestore backup?", "Status of " + login, restoreBackup, null);
                } else {
                    UIHelper.showMessage(activity(), result.toString(), "Status of " + login, null);
                }
            }
        };
        editor.setTitle("Enter login");
        editor.show();
    }

    /**
     * The restore is keyed by the account UID from the status result, not by the login that was
     * typed.
     */
    protected void onDebugRestoreBackup(CloudAccountStatusTask.CloudAccountStatusTaskResult result) {
        final Promise<Boolean> promise = orm().backupService().restoreBackupFromS3(result.accountUID());
        TaltaLioApp.app().inBackground(activity(), promise);
    }

    /**
     * After confirmation, selects every AccountEntity and removes each from the device through its
     * own DeleteAccountUI; declining the question deletes nothing.
     */
    protected void onDebugSignOutAllAccounts() {
        UIDialogs.showYesNoQuestion(activity(), Rx.string(R.string.msg_confirm_non_undoable_action), "Remove all accounts",
                new Runnable() {
                    @Override
                    public void run() {
                        EntityList<AccountEntity> accounts = orm().select(AccountEntity.class).get();
                        for (AccountEntity acc : accounts) {
                            DeleteAccountUI ui = new DeleteAccountUI(activity(), acc);
                            ui.removeFromDevice();
                        }
                    }
                }, null);
    }

    /**
     * Runs one pass of the auto-test loop. A background operation tests one account. On success,
     * the then callback posts continueAutoTestAccounts for five seconds later and asks Continue?.
     * Yes cancels that timer and continues at once, No cancels it and ends the loop, and giving no
     * answer lets the timer continue. A false or null result stops the loop;
     * debugAutoTestOneAccount has already posted the reason.
     */
    protected void onDebugAutoTestAccounts() {
        Promise<Boolean> promise =
            ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<Boolean>("Automatic test account") {
                @Override
                protected void internalRun() {
                    // The outcome of one account test becomes this operation's result, which the
                    // then callback below reads.
                    Boolean success = debugAutoTestOneAccount().get();
                    promise().set(success);
                }
            }).then(new Promise.PromisedRunnable<Boolean>() {
                @Override
                public void run() {
                    Boolean success = promise().get();
                    if (success != null && success) {
                        // Continues automatically after 5 seconds unless answered earlier
                        ThisApp.handler().postDelayed(continueAutoTestAccounts, TimeUnit.SECONDS.toMillis(5));
                        lastDialog = UIHelper.showYesNoQuestion(activity(), "Continue?", "Auto test accounts",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ThisApp.handler().removeCallbacks(continueAutoTestAccounts);
                                        continueAutoTestAccounts.run();
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ThisApp.handler().removeCallbacks(continueAutoTestAccounts);
                                    }
                                });
                    }
                }
            });
        // The chained promise is also passed to inBackground with the activity, as the other long
        // operations here are.
        TaltaLioApp.app().inBackground(activity(), promise);
    }

    /**
     * Requests the next test account and downloads its backup. A failed request, a missing
     * account, or an account whose status is already OK or NOBACKUP returns a promise already set
     * to false, after a message is posted to the app handler. For example, an account with status
     * NOBACKUP produces "No more accounts" and false, the same as a null account.
     */
    protected Promise<Boolean> debugAutoTestOneAccount() {
        final CloudTestService.GetTestAccountTaskResult result = testService().requestTestAccount().get();
        Promise promise;
        if (!result.isSuccess()) {
            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    UIHelper.showMessage(activity(), "Error getting test account", "Auto test", null);
                }
            });
            promise = new Promise<Boolean>().set(false);
        } else {
            final CloudTestService.TestAccount acc = result.account();
            if (acc == null || TextUtils.equals(acc.getTestStatus(), "OK") || TextUtils.equals(acc.getTestStatus(), "NOBACKUP")) {
                ThisApp.handler().post(new Runnable() {
                    @Override
                    public void run() {
                        UIHelper.showMessage(activity(), "No more accounts", "Auto test", null);
                    }
                });
                promise = new Promise<Boolean>().set(false);
            } else {
                promise = debugDownloadTestBackup(acc);
            }

        }
        return promise;
    }

    /**
     * A new service is built on every call; the only thing the instances share is the ORM.
     */
    protected CloudTestService testService() {
        return new CloudTestService(orm());
    }

    /**
     * Lists the accounts from one test-account request, numbered from 1. When an account has a
     * status, its status, total timing in seconds and record count are appended. For example,
     * status OK with timing 12 and 340 records gives "1. login - id - OK: 12 s., 340 recs".
     * Picking an entry downloads that account's backup in the background.
     */
    protected void onDebugSelectAccountToTest() {
        CloudTestService.GetTestAccountTaskResult result = testService().requestTestAccount().get();
        MightyMenu menu = new MightyMenu(activity(), R.string.title_accounts);
        int counter = 1;
        for (final CloudTestService.TestAccount acc : result.accounts()) {
            String status = acc.getTestStatus();
            if (!TextUtils.isEmpty(status)) {
                status = " - " + status + ": " + acc.getTimingTotal() + " s., " + acc.getRecordCount() + " recs";
            } else {
                status = "";
            }
            // The post-increment uses the current value and then advances it, so the first title
            // starts with 1 and the next with 2.
            String title = counter++ + ". " + acc.getAccountLogin() + " - " + acc.getAccountId() + status;
            menu.addItem(title, 0, new Runnable() {
                @Override
                public void run() {
                    final Promise<Boolean> promise = debugDownloadTestBackup(acc);
                    TaltaLioApp.app().inBackground(activity(), promise);
                }
            });
        }
        menu.addCancel();
        menu.show();
    }

    /**
     * Wraps the download in a background operation. Any exception becomes a false result: its
     * stack trace is printed and its message is shown through the app handler. The returned
     * promise is therefore set on both the success and failure paths.
     */
    private Promise<Boolean> debugDownloadTestBackup(final CloudTestService.TestAccount acc) {
        final Promise<Boolean> promise = ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<Boolean>("Download test backup from cloud") {
            @Override
            protected void internalRun() {
                try {
                    boolean success = testService().downloadBackupFromAccount(acc);
                    promise().set(success);
                } catch (final Exception e) {
                    promise().set(false);
                    e.printStackTrace();
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.showMessage(activity(), e.getMessage(), "Error", null);
                        }
                    });
                }
            }
        });
        return promise;
    }

    /**
     * Prefills the editor with the current cloud passcode and saves the entered text through
     * SettingsWrapper.saveSetting under a fixed key.
     */
    protected void onDebugEnterPasscode() {
        SimpleTextEditor editor = new SimpleTextEditor(activity()) {
            @Override
            public void onSaveNewValue(String newValue) {
                SettingsWrapper.saveSetting("passLJKJDFwesdfcode", newValue);
            }
        };
        editor.setTitle("Enter passcode");
        editor.setValue(SettingsWrapper.getCloudPasscode());
        editor.show();
    }

    /**
     * Unlike the account menu, this section depends on the build type through
     * GenericUtils.isDebugBuild, not on the debug setting.
     */
    public void populateEditListDebugMenu(TaltaLioMenu menu) {
        if(GenericUtils.isDebugBuild()) {
            menu.add("Debug").section(true);
            menu.add("Make not-system").action(new Runnable() {
                @Override
                public void run() {
                    // The Runnable passed to showMessage is the only callback given to the dialog,
                    // and it runs onDebugMakeNonSystem.
                    UIDialogs.showMessage(activity(), "Sure?", "Make non-system", new Runnable() {
                        @Override
                        public void run() {
                            onDebugMakeNonSystem();
                        }
                    });
                }
            });
        }
    }

    /**
     * Requires a ListEditActivity host, and converts the list entity that screen is editing.
     */
    public void onDebugMakeNonSystem() {
        ListEntity entity = activityAsListEdit().entity();
        entity.convertToNonSystem();
    }
}
