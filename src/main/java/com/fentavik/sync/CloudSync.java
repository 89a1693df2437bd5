package com.fentavik.sync;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.PromisedCondition;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.sync.register.CloudRegisterDeviceRunnable;
import com.fentavik.sync.tasks.AbsRunnableWithPromise;
import com.fentavik.sync.tasks.CloudAccountArchiveTask;
import com.fentavik.sync.tasks.CloudAccountStatusTask;
import com.fentavik.sync.tasks.CloudCreateAccountTask;
import com.fentavik.sync.tasks.CloudDeleteAccountTask;
import com.fentavik.sync.tasks.CloudInstantSyncTask;
import com.fentavik.sync.tasks.CloudPullAllDataTask;
import com.fentavik.sync.tasks.CloudRestorePasswordTask;
import com.fentavik.sync.tasks.CloudSigninToAccountTask;
import com.fentavik.sync.tasks.CloudSignoutFromAccountTask;
import com.fentavik.sync.tasks.CloudSyncAccountTask;
import com.fentavik.sync.tasks.CloudSyncChangesTask;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetBackup;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Cloud Sync is an interface, through which the Cloud is accessible by UI and other components. Most its methods return {@link Promise}s.
 */
public class CloudSync extends MightyORMService implements AnalyticsConsts, ClientConsts.CloudDeviceRegisterConsts, ModelFields.TaltaLioTableNames {

    public CloudSync(MightyORM orm) {
        super(orm);
    }

    protected static boolean isTestCorrupted;
    public static final long MAX_INSTANT_SYNCING_MS = TimeUnit.SECONDS.toMillis(15);
    public static final long RETRY_SYNC_MS = TimeUnit.SECONDS.toMillis(60);

    public static String overrideSessionId = null;
    private boolean mIsIdle;
    private OnInstantSyncListener mListener;
    Promise<CloudInstantSyncTask.CloudInstantSyncResult> mSyncPromise;

    Runnable onSyncFailedAccounts = new Runnable() {
        @Override
        public void run() {
            // Reads the live failed set; syncAccounts only posts to the UI thread, so the set is
            // not copied before grabAccountsToSync later clears the retried ids from it.
            Collection<Long> failed = mSyncQueue.getFailedAccounts();
            if (failed.size() > 0) {
                MightyLog.i("Retrying sync of accounts %s via CloudSync", failed);
                syncAccounts(failed);
            }
        }
    };

    /**
     * Touched only on the UI thread (via ThisApp.onUIThread or the promise callbacks), so its
     * plain HashSets need no locking.
     */
    final CloudSyncQueue mSyncQueue = new CloudSyncQueue();

    final Runnable onScheduleSyncAll = new Runnable() {
        @Override
        public void run() {
            MightyLog.i("Poll refresh accounts after %s ms via CloudSync", SettingsNew.lastSyncAttemptTimestamp().since());
            syncAll();
            // Re-arms itself, so once scheduled, polling keeps going until scheduleSyncing returns
            // early for an "off" setting.
            scheduleSyncing(mIsActivityVisible);
        }
    };
    /**
     * Remembered so the self-rescheduling poll keeps using the visible or idle interval picked by
     * the last scheduleSyncing call.
     */
    boolean mIsActivityVisible = false;
    /**
     * Single queue for every cloud task, so tasks run one after another; lock() relies on this to
     * pause everything queued behind it.
     */
    final OperationQueue queue = new OperationQueue();

    /**
     * Create a new account with some default parameters
     */
    public Promise<CloudCreateAccountTask.CloudCreateAccountTaskResult> createAccount() {
        return inBackground(new CloudCreateAccountTask(orm()));
    }

    /**
     * Create a new account with specific parameters
     */
    public Promise<CloudCreateAccountTask.CloudCreateAccountTaskResult> createAccount(AccountEntity account) {
        return inBackground(new CloudCreateAccountTask(orm(), account));
    }

    /**
     * Sign in to an existing account using login and password
     */
    public Promise<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> signinToAccount(String login, String password) {
        return signinToAccount(login, password, false);
    }

    /**
     * Sign in to an existing account using login and password
     */
    public Promise<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> signinToAccount(String login, String password, boolean allowObsoleteSignin) {
        CloudSigninToAccountTask task = new CloudSigninToAccountTask(orm(), login, password);
        task.setAllowObsoleteSignin(allowObsoleteSignin);
        return inBackground(task);
    }

    /**
     * Replaces the specified local account with a different account
     */
    public Promise<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> signinToAccount(String login, String password, AccountEntity localAccountToReplace) {
        CloudSigninToAccountTask task = new CloudSigninToAccountTask(orm(), login, password);
        task.setReplaceLocalAccount(localAccountToReplace);
        return inBackground(task);
    }

    /**
     * Signout from a Cloud Account
     */
    public Promise<CloudSignoutFromAccountTask.CloudSignoutFromAccountTaskResult> signoutFromAccount(AccountEntity account) {
        return inBackground(new CloudSignoutFromAccountTask(orm(), account));
    }

    /**
     * Obtain the status of an existing account by ID
     */
    public Promise<CloudAccountStatusTask.CloudAccountStatusTaskResult> getAccountStatus(String accountUID) {
        return inBackground(new CloudAccountStatusTask(orm(), accountUID));
    }

    /**
     * Obtain the status of an existing account by login
     */
    public Promise<CloudAccountStatusTask.CloudAccountStatusTaskResult> getAccountStatusForLogin(String username) {
        return inBackground(new CloudAccountStatusTask(orm(), username, true));
    }

    /**
     * Archive (or restore) the given account.
     */
    public Promise<CloudAccountArchiveTask.CloudAccountArchiveTaskResult> archiveAccount(String accountUID, boolean isArchive) {
        return inBackground(new CloudAccountArchiveTask(orm(), accountUID, isArchive));
    }

    /**
     * Start password restoration of the account with the given login
     */
    public Promise<CloudRestorePasswordTask.CloudRestorePasswordTaskResult> restorePassword(MightyORM orm, String login, boolean isSendEmail) {
        return inBackground(new CloudRestorePasswordTask(orm(), login, isSendEmail));
    }

    /**
     * Register the device on the server with the given operation.
     */
    public Promise<CloudRegisterDeviceRunnable.CloudRegisterDeviceTaskResult> registerDevice(AccountEntity account, String operation) {
        return inBackground(new CloudRegisterDeviceRunnable(orm(), account, operation));
    }

    /**
     * Delete (or remove from this device only) the given account.
     */
    public Promise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult> deleteAccount(AccountEntity account) {
        return deleteAccount(account, false);
    }

    /**
     * Delete (or remove from this device only) the given account.
     * If {@code isKeepLocalData} is {@code true}, only cloud information and connections will be removed, but the local data remains accessible
     */
    public Promise<CloudDeleteAccountTask.CloudDeleteAccountTaskResult> deleteAccount(AccountEntity account, boolean isKeepLocalData) {
        return inBackground(new CloudDeleteAccountTask(orm(), account, isKeepLocalData));
    }

    /**
     * Start syncing account with #accountId immediately
     */
    public Promise<CloudSyncAccountTask.SyncAccountTaskResult> syncAccountNow(AccountEntity accountId, boolean isForceUpgrade) {
        return inBackground(new CloudSyncAccountTask(orm(), accountId, isForceUpgrade));
    }

    /**
     * Start syncing account immediately
     */
    public Promise<CloudSyncAccountTask.SyncAccountTaskResult> syncAccountNow(AccountEntity accountId) {
        return syncAccountNow(accountId, false);
    }

    /**
     * Add accounts for sync.
     */
    public void syncAccounts(final Collection<Long> accountIds) {
        // Under tests nothing is queued, so instant sync never starts there.
        if (!TestHelper.isUnderTests()) {
            ThisApp.onUIThread("Sync accounts", new Runnable() {
                @Override
                public void run() {
                    mSyncQueue.add(accountIds);
                    syncAccountsWaitingInQueue();
                }
            });
        }
    }

    /**
     * At most one instant sync runs at a time: while mSyncPromise is set, new ids just wait in the
     * queue and are picked up by onFinishedSyncThread.
     */
    void syncAccountsWaitingInQueue() {
        ThisApp.shouldBeUIThread();
        if (mSyncPromise == null) {
            Collection<Long> syncIds = mSyncQueue.grabAccountsToSync();
            if (syncIds.size() > 0) {
                mSyncPromise = inBackground(new CloudInstantSyncTask(orm(), syncIds));
                mSyncPromise.setName("Instant Sync Accounts");
                mSyncPromise.canBeLong(MAX_INSTANT_SYNCING_MS);
                mSyncPromise.then(new Promise.PromisedRunnable<CloudInstantSyncTask.CloudInstantSyncResult>() {
                    public void run() {
                        CloudInstantSyncTask.CloudInstantSyncResult result = (CloudInstantSyncTask.CloudInstantSyncResult) promise().get();
                        Set<Long> failed = result.failedAccounts;
                        // Failed ids are recorded before onFinishedSyncThread so the retry posted
                        // there finds them.
                        mSyncQueue.failed(failed);
                        if (failed.size() > 0) {
                            MightyLog.e("Could not sync accounts %s via CloudSync", failed);
                        }
                        onFinishedSyncThread();
                    }
                });
                // A fresh sync is starting, so any pending retry is dropped; onFinishedSyncThread
                // posts a new one when it ends.
                ThisApp.handler().removeCallbacks(onSyncFailedAccounts);
            }
        }
    }

    /**
     * Counterpart of syncing thread
     */
    void onFinishedSyncThread() {
        ThisApp.shouldBeUIThread();
        // Must be cleared before syncAccountsWaitingInQueue, otherwise the null check there would
        // skip ids queued during the sync.
        mSyncPromise = null;
        syncAccountsWaitingInQueue();
        // Posted even if nothing failed; onSyncFailedAccounts simply does nothing when the failed
        // set is empty.
        ThisApp.handler().postDelayed(onSyncFailedAccounts, RETRY_SYNC_MS);
    }

    /**
     * This method will perform immediate synchronization of all accounts
     */
    public void syncAll() {
        Promise<EntityList<AccountEntity>> promise = orm().select(AccountEntity.class).promise();
        promise.then(new Promise.PromisedRunnable<EntityList<AccountEntity>>() {
            @Override
            public void run() {
                List<Long> accountIds = promise().get().asIdListing();
                syncAccounts((Collection<Long>) accountIds);
            }
        });
        // Stamped when the select is issued, not when the sync ends, so the poll interval counts
        // from the attempt.
        SettingsNew.lastSyncAttemptTimestamp().setCurrentTime();
    }

    /**
     * This method will immediately schedule the polling for the next poll, according to the user's settings.
     * It can be called several many times, as it ensures that there will be not thread scheduled.
     */
    public void scheduleSyncing(boolean isActivityVisible) {
        // Before initialization finishes nothing is posted, so no polling starts until a later
        // call.
        if (!TaltaLioApp.app().promiseAppInitializationFinish().isResolved()) {
            MightyLog.g("Skipping sync scheduling because the app has not initialized yet via CloudSync");
        } else {
            mIsActivityVisible = isActivityVisible;
            SettingsNew.PollingSettingValue scheduleIntervalSetting;
            long scheduleIntervalMs;
            long scheduleIn;

            if (isActivityVisible) {
                scheduleIntervalSetting = SettingsNew.pollIntervalSec();
            } else {
                scheduleIntervalSetting = SettingsNew.pollIntervalIdleSec();
            }
            if (scheduleIntervalSetting.isAuto()) {
                if (MightyGcmService.instance().isRegistered()) {
                    scheduleIntervalMs = ClientConsts.CloudConsts.POLLING_INTERVAL_AUTO_GCM;
                } else {
                    if (isActivityVisible) {
                        scheduleIntervalMs = ClientConsts.CloudConsts.POLLING_INTERVAL_AUTO_NO_GCM;
                    } else {
                        scheduleIntervalMs = ClientConsts.CloudConsts.POLLING_INTERVAL_AUTO_NO_GCM_IDLE;
                    }
                }
            } else if (scheduleIntervalSetting.isOff()) {
                // Polling "off" returns without posting, and any callback already posted stays in
                // place.
                return;
            } else {
                // The setting is in seconds; for example 300 becomes 300000 ms.
                scheduleIntervalMs = scheduleIntervalSetting.get() * 1000;
            }
            long currentTimeMs = System.currentTimeMillis();
            long lastScheduledTimeMs = SettingsNew.lastSyncAttemptTimestamp().get();
            // Time left in the interval since the last attempt, never negative. Example: interval
            // 60000 ms, last attempt 45000 ms ago gives 15000 ms; 70000 ms ago gives 0, so the
            // sync runs at once. Math.abs keeps a last-attempt time in the future from lengthening
            // the wait.
            scheduleIn = Math.max(0, scheduleIntervalMs - Math.abs(currentTimeMs - lastScheduledTimeMs));
            scheduleSyncingIn(scheduleIn);
        }
    }

    public void scheduleSyncingIn(long scheduleInMs) {
        MightyLog.g("Schedule next account syncing in %s ms via CloudSync", scheduleInMs);
        // Removing before posting keeps only one pending poll, so this can be called repeatedly
        // without stacking callbacks.
        ThisApp.handler().removeCallbacks(onScheduleSyncAll);
        ThisApp.handler().postDelayed(onScheduleSyncAll, scheduleInMs);
    }

    public Promise<Boolean> processGCMMessage(final String message) {
        return inBackground(new AbsRunnableWithPromise<Boolean>(orm()) {
            @Override
            protected void internalRun() {
                CloudService.ProcessGCMMessageResult result = orm().cloudService().processGCMMessage(message);
                // Only a message naming an account UID triggers a sync, and only of the local
                // accounts with that uid.
                if (result.forceUpdateAccountUID() != null) {
                    Promise<EntityList<AccountEntity>> promise = orm().select(AccountEntity.class).where("uid = ?", result.forceUpdateAccountUID()).promise();
                    promise.then(new Promise.PromisedRunnable<EntityList<AccountEntity>>() {
                        @Override
                        public void run() {
                            List<Long> accountIds = promise().get().asIdListing();
                            syncAccounts((Collection<Long>) accountIds);
                        }
                    });
                    Analytics.trackAction("Cloud Action", "GCM message");
                }
            }
        });
    }

    public Promise<Boolean> pullAllData(AccountEntity account) {
        return inBackground(new CloudPullAllDataTask(orm(), account));
    }

    /**
     * Wipe out the given local account. This action cannot be undone.
     */
    public Promise<Boolean> wipeOutLocalAccount(AccountEntity account) {
        return inBackground(new CloudDeleteAccountTask.WipeOutAccountTask(orm(), account));
    }

    /**
     * Disconnect the given local account from cloud only (keep it local)
     */
    public Promise<Boolean> disconnectAccount(AccountEntity account) {
        return inBackground(new CloudDeleteAccountTask.DisconnectAccountTask(orm(), account));
    }

    /**
     * Check, if the cloud contains more recent data that we can receive, with cloud fix included
     */
    public Promise<CloudSyncChangesTask.CloudSyncChangesResult> checkForChanges(AccountEntity account) {
        return checkForChanges(account, false);
    }

    /**
     * Check, if the cloud contains more recent data that we can receive, optionally with cloud fix included
     *
     * @param isReceiveChanges - should changes be received and merged
     */
    public Promise<CloudSyncChangesTask.CloudSyncChangesResult> checkForChanges(AccountEntity account, boolean isReceiveChanges) {
        CloudSyncChangesTask task = new CloudSyncChangesTask(orm(), account);
        task.setIsReceiveChanges(isReceiveChanges);
        return inBackground(task);
    }

	/*
     * Queue and Thread Handling
	 */

    /**
     * Lock the current queue. The thread will return a promise of PromisedCondition that allows to continue the queue's operation.
     * Note, it is recommended to await until the promise has been resolved
     */
    public Promise<PromisedCondition> lock() {
        final Promise<PromisedCondition> promiseOfLock = new Promise<PromisedCondition>();
        // A lock can be held for as long as a backup runs, so the promise is marked as allowed to
        // be long.
        promiseOfLock.canBeLong(SweetBackup.TOP_BACKUP_DURATION_MS);
        final PromisedCondition lock = new PromisedCondition();
        // Already on the sync queue's thread: blocking here would deadlock, so the lock is handed
        // out at once without pausing anything.
        if (queue.isCurrentQueue()) {
            promiseOfLock.set(lock);
        } else {
            if (TestHelper.isInTests()) {
                promiseOfLock.set(lock);
            } else {
                queue.run(new OperationQueue.BackgroundRunnable<Boolean>("Lock sync queue") {
                    @Override
                    protected void internalRun() {
                        // The promise is resolved first, then the queue thread blocks until the
                        // caller releases the lock, holding back every later cloud task.
                        promiseOfLock.set(lock);
                        lock.awaitSafe();
                    }
                }).canBeLong(SweetBackup.TOP_BACKUP_DURATION_MS);
            }
        }
        return promiseOfLock;
    }

    public OperationQueue queue() {
        return queue;
    }

    /**
     * The runnable is queued before its promise is returned, so callers may attach then() handlers
     * after queuing.
     */
    public <T> Promise<T> inBackground(AbsRunnableWithPromise<T> runnable) {
        queue.run(runnable);
        return runnable.promise();
    }

    public static void overrideSessionId(String overrideSession) {
        CloudSync.overrideSessionId = overrideSession;
    }

    public static void setCorrupted(boolean value) {
        isTestCorrupted = value;
    }

    public void setIdle(boolean value) {
        mIsIdle = value;
    }

    public boolean isIdle() {
        return mIsIdle;
    }

    public interface OnInstantSyncListener {
        void onStatus(String string);
    }

    public void setListener(OnInstantSyncListener listener) {
        mListener = listener;
    }

    public void setProgress(final String string) {
        // Posted to the handler so listeners are always called on its thread even when progress
        // comes from a background task; a null listener drops the message.
        ThisApp.handler().post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStatus(string);
                }
            }
        });
    }
}
