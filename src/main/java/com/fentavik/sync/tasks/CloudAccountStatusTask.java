/*
 * Asks the cloud for an account's status, either by account UID or by login plus the stored
 * encrypted passcode. Whatever the outcome, it records whether a cloud backup exists for the
 * account named in the reply. On failure it also queues a sync of the matching local accounts that
 * are online and not in error. The result adds readers for the API level, the account UID and
 * status-specific error codes.
 */
package com.fentavik.sync.tasks;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.renvatro.main.EntityList;

public class CloudAccountStatusTask extends AbsCloudTask<CloudAccountStatusTask.CloudAccountStatusTaskResult> implements ModelFields.AccountModelFields {
    /**
     * Set only by the UID constructor; onFailed uses it to find the local account.
     */
    String mAccountUID;
    public CloudAccountStatusTask(MightyORM orm, String accountUID) {
        super(orm, "account_status", CloudAccountStatusTaskResult.class);
        request.putParam("account_uid", accountUID);
        
        mAccountUID = accountUID;
    }
    
    public CloudAccountStatusTask(MightyORM orm, String login, boolean isLogin) {
        super(orm, "account_status", CloudAccountStatusTaskResult.class);
        request.putParam("login", login);
        request.putParam("passcode", SettingsWrapper.getCloudPasscodeEncrypted());
        
    }
    
    
    @Override
    protected void onSuccess() {
        super.onSuccess();
        checkHasBackup();
    }

    @Override
    protected void onFailed() {
        super.onFailed();
        checkHasBackup();

        // Finds local accounts with this UID, keeps those that are online and not in error, and
        // passes their IDs to the sync service.
        EntityList<AccountEntity> accounts = orm().select(AccountEntity.class).where("uid = ?", mAccountUID).get();
        accounts = accounts.findAll(new EntityList.SimpleMatcher<AccountEntity>() {
            @Override
            public boolean isMatching(AccountEntity attributeAO) {
                return attributeAO.status().isOnline() && !attributeAO.status().isError(); 
            }
        });
        TaltaLioApp.app().sync().syncAccounts(accounts.asIdListing());
        
        
    }

    protected void checkHasBackup() {
        boolean hasBackup = false;
        // Skipped when there is no reply JSON, which leaves hasBackup false. The lookup blocks on
        // get() and uses the UID from the reply, not mAccountUID.
        if(result != null && result.json != null) {
            String accountUID = result.accountUID();
            hasBackup = orm().backupService().s3().isS3BackupAvailable(accountUID).get();
            result.hasBackup = hasBackup;
        }
    }

    public static class CloudAccountStatusTaskResult extends AbsCloudTask.CloudTaskResult {
        
        boolean hasBackup;
        
        @Override
        public String toString() {
            return super.toString() + "\nHas backup: " + hasBackup();
        }
        @Override
        public String errorCode() {
            return json.optString("error_code");
        }
        
        public long apiLevel() {
            return json.optLong("api");
        }
        
        public String accountUID() {
            return json.optString("account_uid");
        }

        public boolean hasBackup() {
            return hasBackup;
        }
        
        public boolean isNeedUpdate() {
            return json != null && TextUtils.equals("need_app_update", errorCode());
        }

        public boolean isNeedSignin() {
            return json != null && TextUtils.equals("need_signin", errorCode());
        }

        public boolean isAccountDeleted() {
            // Requires a failed reply as well as the "noaccount" code. The codes checked here
            // ("need_app_update", "need_signin") differ from those checked in the base class.
            return json != null && !isSuccess() && TextUtils.equals("noaccount", errorCode());
        }
    }
}
