/*
 * Deletes an account on the cloud and, on success, either disconnects the local copy or deletes
 * it, in one transaction. Its result also treats a "noaccount" reply as success. Two local helper
 * tasks sit alongside: one disconnects an account and then signs it out of the cloud without
 * deleting it locally, and the other wipes the data of local-only accounts.
 */
package com.fentavik.sync.tasks;

import android.text.TextUtils;

import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.lib.Analytics;

public class CloudDeleteAccountTask extends AbsCloudTask<CloudDeleteAccountTask.CloudDeleteAccountTaskResult> implements
        AnalyticsConsts, SyncConsts {

    public CloudDeleteAccountTask(MightyORM orm, AccountEntity account, boolean isKeepLocalData) {
        super(orm, "delete_account", CloudDeleteAccountTaskResult.class);
        _titleResId = R.string.msg_deleting_account_from_cloud;
        _successResId = R.string.msg_cloud_account_delete_successful;
        _errorResId = R.string.msg_cloud_account_delete_error;
        this.account = account;
        this.isKeepLocalData = isKeepLocalData;
        request.putParam("account_uid", account.getUID());
        request.putParam("auth_token", account.authToken().get());
    }

    private AccountEntity account;
    /**
     * Chooses the local step in onSuccess: true disconnects the account, false deletes the local
     * account.
     */
    private boolean isKeepLocalData = true;

    @Override
    protected void onSuccess() {
        orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Delete account from account") {
            @Override public void run() {
                if(isKeepLocalData) {
                    orm().accountService().disconnectAccount(account);
                } else {
                    orm().accountService().deleteLocalAccount(account);
                }
            }
        }).awaitSafe();

        Analytics.trackAction("Cloud Action", "Delete account from Cloud", "Success");
    }
    
    @Override
    protected void onFailed() {
        super.onFailed();
        Analytics.trackAction("Cloud Action", "Delete account from Cloud", "Error");
    }

    public static class CloudDeleteAccountTaskResult extends AbsCloudTask.CloudTaskResult {
        @Override
        public boolean isSuccess() {
            // An account that is already missing on the cloud counts as deleted, so the local
            // cleanup in onSuccess still runs. For example,
            // {"result":"ERROR","error_code":"noaccount"} returns true, while any other reply goes
            // through the base check.
            if(this.json == null || !TextUtils.equals("noaccount", json.optString("error_code"))) {
                return super.isSuccess();
            }
            return true;
        }
    }

    public static class DisconnectAccountTask extends AbsRunnableWithPromise<Boolean> {
    
        private AccountEntity account;
    
        public DisconnectAccountTask(MightyORM orm, AccountEntity account) {
            super(orm);
            this.account = account;
        }
    
        @Override
        protected void internalRun() {
            // Waits for the local disconnect to finish before the sign-out task runs on this same
            // thread.
            orm().accountService().disconnectAccount(account).awaitSafe();
            CloudSignoutFromAccountTask task = new CloudSignoutFromAccountTask(orm(), account);
            task.setIsDeleteAccountLocally(false);
            task.run();
            
        }
        
    }

    public static class WipeOutAccountTask extends AbsRunnableWithPromise<Boolean> {
        
        private AccountEntity account;
        
        public WipeOutAccountTask(MightyORM orm, AccountEntity account) {
            super(orm);
            this.account = account;
        }

        @Override
        protected void internalRun() {
            // Accounts with any other status are left untouched.
            if(account.status().isLocal()) { //ONLY FOR LOCAL ACCOUNTS
                orm().accountService().wipeOutAccountData(account, true).awaitSafe();
            }
        }
        
    }
}
