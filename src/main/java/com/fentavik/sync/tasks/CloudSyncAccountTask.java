/*
 * Runs one sync of an account by handing this task to a SyncStrategyRegular, and records an
 * analytics action once the strategy's run() returns. SyncAccountTaskResult holds the last
 * CloudSyncChangesResult and a ListSyncStatus. Success requires a successful last request and no
 * error flagged in the status, which is what CloudSigninToAccountTask checks after each pull.
 */
package com.fentavik.sync.tasks;

import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Analytics;
import com.renvatro.main.EntityFields;

public class CloudSyncAccountTask extends AbsRunnableWithPromise<CloudSyncAccountTask.SyncAccountTaskResult> implements AnalyticsConsts, ModelFields.TaltaLioTableNames, EntityFields {
    SyncAccountTaskResult result;
    /**
     * Holds the AccountEntity to sync, not an id.
     */
    AccountEntity accountId;
    boolean mIsForceUpgrade;

    public CloudSyncAccountTask(MightyORM db, AccountEntity account, boolean isForceUpgrade) {
        super(db);
        this.accountId = account;
        this.result = new SyncAccountTaskResult();
        mIsForceUpgrade = isForceUpgrade;
    }

    @Override
    public void internalRun() {
        SyncStrategy strategy = new SyncStrategyRegular();
        // The strategy gets its back-reference to this task before run() is called.
        strategy.mTask = this;
        strategy.run();
        Analytics.trackAction("Cloud Action", "Sync now");
    }

    public static class SyncAccountTaskResult {
        public CloudSyncChangesTask.CloudSyncChangesResult lastRequestResult;
        public AccountEntity.ListSyncStatus syncStatus = new AccountEntity.ListSyncStatus();

        public boolean isConnected() {
            // Connected means some JSON response arrived, even if that response reported an error.
            return lastRequestResult != null && lastRequestResult.json != null;
        }

        public boolean isSuccess() {
            // With no request recorded, the result counts as a failure; an error in syncStatus
            // also fails it when the request itself succeeded.
            return lastRequestResult != null && lastRequestResult.isSuccess() && !syncStatus.isError;
        }

        public String userMessage() {
            // Returns an empty string rather than null when no request was made.
            return lastRequestResult != null ? lastRequestResult.userMessage() : "";
        }
    }



    //////////////////////////////////////////////////////////////////////////
    ///////////////// SYNC STRATEGIES ////////////////////////
    //////////////////////////////////////////////////////////////////////////

    class SyncStrategyRegular extends SyncStrategy {}
}
