/*
 * Runs one account's two-way sync with the cloud as a loop: each pass collects a chunk of local
 * changes, exchanges it through a CloudSyncChangesTask, then records the revision markers
 * (axLocal, axCloud) and applies any downloaded records. mTask supplies the account, the
 * force-upgrade flag and the result and promise that run() fills in. prepareAccountForSyncing must
 * succeed before the loop starts. Database notifications raised on this thread during the loop are
 * held by an interceptor and dispatched together at the end.
 */
package com.fentavik.sync.tasks;

import android.net.Uri;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.Timing;
import com.fentavik.sync.CloudService;
import com.renvatro.main.EntityFields;
import com.renvatro.main.SweetContentObserver;

import java.util.ArrayList;
import java.util.Collection;

public class SyncStrategy implements ModelFields.TaltaLioTableNames, EntityFields, Runnable {

    /**
     * When true, run returns right after the first exchange with account set to null, so the
     * finally block writes neither axLocal nor the list status.
     */
    public static boolean sSimulateNoResponseFromCloud = false;
    /**
     * When true, nothing is uploaded until a cloud response has been received, so the first
     * exchange only downloads.
     */
    public static boolean sSimulateSendLargeChanges = false;

    /**
     * Every accessor and run dereference it, so it has to be assigned before run is called.
     */
    CloudSyncAccountTask mTask;

    public SyncStrategy() {
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    public boolean isForceUpgrade() {
        return mTask.mIsForceUpgrade;
    }

    protected CloudSyncAccountTask.SyncAccountTaskResult result() { return mTask.result; }

    protected AccountEntity accountId() { return mTask.accountId; }

    /**
     * For auto-save entities the row is reloaded by id, so flags written by earlier steps are
     * current; otherwise the task's object is returned as is. run treats null as the account being
     * gone and stops.
     */
    protected AccountEntity refreshAccount() {
        return accountId().isAutoSaveEntity() ?
                (AccountEntity) orm().selectOne(AccountEntity.class, Long.valueOf(accountId().getId())).get() :
                accountId();
    }

    @Override
    public void run() {
        Timing timing = new Timing();
        AccountEntity.AccountService accSrv = orm().accountService();
        AccountEntity.ListSyncStatus syncStatus = new AccountEntity.ListSyncStatus();
        AccountEntity account = null;
        CloudService.LocalChanges localChanges = null;
        SweetContentObserver.NotificationInterceptor notificationInterceptor = new SweetContentObserver.NotificationInterceptor();
        boolean isCanSyncAccount;
        boolean isReceivedResponseFromCloud = false;
        // Starts true so the loop body runs at least once.
        boolean isPendingLocalChanges = true;
        boolean isCloudExpectsRecords = true;

        if (!prepareAccountForSyncing()) {
            return;
        }

        orm().addNotificationInterceptorForCurrentThread(notificationInterceptor);
        try {
            while (isPendingLocalChanges) {
                account = refreshAccount();
                if (account == null)
                    return;

                // Do not repeat sending local sync to cloud again for pending accounts (those changes NOT applied on cloud)
                if (isReceivedResponseFromCloud && account.isPending().getBool() && !isForceUpgrade())
                    break;

                // 1. Fetch next chunk of local changes
                CloudService syncService = orm().cloudService();
                // The limit flag is true on the first pass because no response exists yet; after a
                // response it follows isCloudExpectsRecords.
                syncService.setLocalChangesLimit(!isReceivedResponseFromCloud || !isCloudExpectsRecords);
                localChanges = (CloudService.LocalChanges) syncService.collectLocalChangesForAccount(account).get();
                // hasLocalChanges also drives the axLocal skip at the bottom of the loop.
                boolean hasLocalChanges = localChanges.hasChanges() && isCloudExpectsRecords;
                isPendingLocalChanges = hasLocalChanges;
                // An overloaded buffer is collected but not uploaded; the exchange then only
                // downloads, and isPendingLocalChanges stays true so the loop continues.
                isCanSyncAccount = hasLocalChanges && !localChanges.buffer.isOverloaded();

                if (sSimulateSendLargeChanges)
                    isCanSyncAccount = isCanSyncAccount && isReceivedResponseFromCloud;

                // Nothing to do here: re-fetch of local changes produced nothing
                if (isReceivedResponseFromCloud && !isPendingLocalChanges) {
                    // Leaving here lets the finally block move axLocal to this chunk's localRev.
                    break;
                }

                // 2. Upload local changes to cloud, download changes from cloud
                timing.checkpoint();
                CloudSyncChangesTask.CloudSyncChangesResult response = checkForChanges(account, isCanSyncAccount, localChanges);
                // Stored before the success check so the caller sees the last response even on
                // failure.
                result().lastRequestResult = response;
                if (sSimulateNoResponseFromCloud) {
                    // Simulated lost response: finish without touching the account
                    account = null;
                    return;
                }

                // 3. Upate Cloud and Local state on local side
                if (!response.isSuccess()) {
                    // Each failure branch returns with isError set, so the finally block keeps
                    // axLocal and the same changes are collected on the next run.
                    MightyLog.e("CloudSyncAccountTask: %s", response);
                    account.status().update("error");
                    syncStatus.isError = true;
                    syncStatus.msg = response.userMessage();
                    if (response.isDeletedAccount()) {
                        syncStatus.msg = Rx.string(R.string.msg_account_instuctions_deleted);
                    }
                    if (response.isNeedSignIn()) {
                        // A sign-in failure drops the stored token.
                        account.authToken().update(null);
                    }
                    if (response.isAccountNeedsUpgradeOnCloud()) {
                        // Marking the account pending makes later exchanges neither send nor
                        // receive unless a force upgrade is running (see checkForChanges).
                        account.isPending().set(true);
                    }
                    return;
                }
                // The signing-in case gets its ok status later, after the downloaded records are
                // applied.
                if (response.isSuccess() && !account.status().isSigningIn())
                    if (!response.isForceWipeOut()) {
                        account.status().updateOk();
                        MightyLog.g("CloudSyncAccountTask: %s", response);
                    }
                timing.checkpoint();

                if (response.hasIsRegistered()) {
                    accSrv.updateIsRegistered(response.isRegistered(), account.getId()).awaitSafe();
                }

                long cloudAxLocal = response.axLocal();
                // axLocal only moves forward. For example, if the cloud reports 120 and the
                // chunk's axLocal was 100, then 120 is saved and cemetery rows up to 120 are
                // deleted; a report of 90 is ignored.
                if (cloudAxLocal > localChanges.axLocal) {
                    saveAxLocal(account, cloudAxLocal);
                }

                String authToken = response.authToken();
                if (authToken != null)
                    accSrv.updateAuthToken(authToken, account.getId());

                if (isCanSyncAccount) {
                    // determine if we can run sync again: if upload to cloud is completed successfully (applied on cloud side)
                    isPendingLocalChanges = !response.isChangesAccepted();
                    if (!isPendingLocalChanges && localChanges.isAccountChanged) {
                        // Clear old password!
                        account.clearPassword("password");
                        account.clearPassword("guest_password");
                    }
                    // axCloud advances when the upload was accepted or nothing waits on the cloud.
                    // A rejected upload with cloud changes pending keeps the old axCloud, so those
                    // changes are fetched again.
                    if (!isPendingLocalChanges || !response.isAnyChangesOnCloud())
                        account.updateAxCloud(response.axCloud());
                    if (account.status().isPending() && response.isChangesAccepted()) {
                        account.isPending().set(false);
                    }
                }

                timing.checkpoint();
                // From the next pass on, the pending-account check, the empty-chunk break and the
                // upload limit behave differently.
                isReceivedResponseFromCloud = true;
                if (response.isAnyChangesOnCloud()) {
                    Boolean isApplySuccess = (Boolean) syncService.applyChangesFromCloud(response, account).get();
                    // A failed apply ends the sync as an error, so axLocal is not advanced.
                    if (!isApplySuccess) {
                        syncStatus.isError = true;
                        syncStatus.msg = Rx.string(R.string.msg_error_internet_connection_problem);
                        return;
                    }
                    account.status().updateOk();
                    if (account.status().isSigningIn()) {
                        MightyLog.g("Signed in and received all data successfully via SyncStrategy");
                    }
                    // Forces another pass so that local changes are collected again after the
                    // applied records.
                    isPendingLocalChanges = true;
                } else {
                    long axCloud = response.axCloud();
                    // A zero value is never written.
                    if (axCloud > 0)
                        account.updateAxCloud(axCloud);
                }
                timing.checkpoint();
                // If we got records from cloud, when we need apply them locally and so, that localChanges should be up dated from refs_dirty
                if (!isPendingLocalChanges || !hasLocalChanges){
                	// When the loop is about to end or the chunk was empty, axLocal moves to the
                	// chunk's localRev.
                	if (localChanges != null)
                    	saveAxLocal(account, localChanges.localRev); // Skip the rest of REFS_DIRTY
                }
            }
        } finally {
            if (!syncStatus.isError && account != null) {
                // If something failed -> do not skip the rest of REFS_DIRTY
                if (localChanges != null)
                	saveAxLocal(account, localChanges.localRev); // Skip the rest of REFS_DIRTY
            }
            if (account != null){
                account.updateListSyncStatus(syncStatus);
                orm().notifyDataChange(account);
            }

            // Every exit from the try block resolves the task's promise, including the early
            // returns. A false result from prepareAccountForSyncing returns before the try and
            // never reaches this point.
            result().syncStatus = syncStatus;
            mTask.promise().set(result());

            // The interceptor is removed before dispatch. Notifications are copied into a list,
            // and any exception is only logged, so resetting the progress still happens.
            orm().removeInterceptorForCurrentThread();
            try {
                Collection<Uri> notifications = new ArrayList<Uri>(notificationInterceptor.notifications());
                orm().tower().notifyChanges(notifications);
            } catch (Exception e) {
                MightyLog.e("Force silenced exception: %s", e);
            }

            // Clears the title set in prepareAccountForSyncing.
            TaltaLioApp.app().sync().setProgress(null);
            MightyLog.g("CloudSyncAccountTask: Sync timing: %s", timing);
        }
    }

    /**
     * Prepare account for syncing. Update progress status
     *
     * @return false if preparation failed
     */
    private boolean prepareAccountForSyncing() {
        AccountEntity account = refreshAccount();
        boolean isSyncable = account != null && account.status().isValidForSyncing();
        // Rejects missing, local-only and not-syncable accounts without touching progress.
        if (account == null || account.status().isLocal() || !isSyncable) {
            return false;
        }

        // A force upgrade resets both markers to zero and waits for both writes before syncing
        // begins.
        if (isForceUpgrade()) {
            account.updateAxLocal(0L).awaitSafe();
            account.updateAxCloud(0L).awaitSafe();
        }
        String title = Rx.string(R.string.msg_sync_simple);
        if (SettingsNew.isDebug().get().booleanValue())
            title += " " + account.login().get() + " [" + account.getId() + "]";
        TaltaLioApp.app().sync().setProgress(title);
        return true;
    }

    /**
     * A null account is a no-op; otherwise the revision is stored and record_cemetery rows for the
     * account with revision_code at or below it are removed.
     */
    private void saveAxLocal(AccountEntity account, long axLocal) {
        if (account != null) {
            account.updateAxLocal(axLocal);
            // Drop cemetery rows up to axLocal
            orm().storage().delete(
                    "record_cemetery",
                    "account_id = ? AND revision_code <= ?",
                    new Object[]{account.getId(), axLocal});
        }
    }

    private CloudSyncChangesTask.CloudSyncChangesResult checkForChanges(AccountEntity account, boolean isSendingLocalChanges, CloudService.LocalChanges localChanges) {
        final CloudSyncChangesTask task = new CloudSyncChangesTask(orm(), account);
        // Forced sync while signing in or force-upgrading.
        task.setIsForceSync(isForceUpgrade() || account.status().isSigningIn());
        task.setIsWillApplyChanges(true);
        task.setLocalChanges(localChanges);

        // A pending account neither sends nor receives unless a force upgrade is running, in which
        // case both directions are allowed.
        boolean isServerReadyForIncrementalSync = !account.isPending().getBool() || isForceUpgrade();

        task.setIsSendingLocalChanges(isSendingLocalChanges && isServerReadyForIncrementalSync);
        task.setIsReceiveChanges(isServerReadyForIncrementalSync);

        // The task runs on the calling thread; its result is then read from its promise.
        task.run();

        return (CloudSyncChangesTask.CloudSyncChangesResult) task.promise().get();
    }
}
