/*
 * Signs one account out on the cloud and then, unless setIsDeleteAccountLocally(false) was called,
 * deletes the local account in a transaction. The delete runs after both a successful and a failed
 * request, so the local removal does not depend on the cloud answer. The result reports a
 * "noaccount" error code as success.
 */
package com.fentavik.sync.tasks;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;

public class CloudSignoutFromAccountTask extends AbsCloudTask<CloudSignoutFromAccountTask.CloudSignoutFromAccountTaskResult> {
    private AccountEntity account;
    /**
     * Defaults to true, so both outcomes delete the local account unless this is turned off before
     * the task runs.
     */
    private boolean mIsDeleteAccountLocally = true;

    public CloudSignoutFromAccountTask(MightyORM db, AccountEntity acc) {
        super(db, "account_signout", CloudSignoutFromAccountTaskResult.class);
        _titleResId = R.string.title_sign_out;
        _successResId = R.string.msg_cloud_account_signout_successful;
        _errorResId = R.string.msg_cloud_account_signout_error;
        this.account = acc;
        // acc must be non-null, because its uid is read here in the constructor.
        request.putParam("account_uid", acc.getUID());
    }

    public void setIsDeleteAccountLocally(boolean isDeleteAccountLocally) {
        mIsDeleteAccountLocally = isDeleteAccountLocally;
    }

    @Override
    protected void onSuccess() {
        deleteLocalAccount();
    }

    @Override
    protected void onFailed() {
        super.onFailed();
        // Base failure handling runs first, and the local account is removed even though the cloud
        // request failed.
        deleteLocalAccount();
    }

    protected void deleteLocalAccount() {
        if (mIsDeleteAccountLocally) {
            orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Sign out from account") {
                @Override
                public void run() {
                    orm().accountService().deleteLocalAccount(account);
                }
            }).awaitSafe();
        }
    }


    public static class CloudSignoutFromAccountTaskResult extends CloudTaskResult {
        @Override
        public boolean isSuccess() {
            // A null json falls through to the base check; an error_code of exactly "noaccount" is
            // reported as success whatever the base result says.
            boolean isNoAccount = json != null && TextUtils.equals("noaccount", json.optString("error_code"));
            return isNoAccount ? true : super.isSuccess();
        }
    }
}
