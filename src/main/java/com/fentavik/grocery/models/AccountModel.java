/*
 * Static helpers that find the owner account, meaning the row with is_owner = 1, and create one
 * through the cloud sync account task when asked; every member is marked deprecated.
 */
package com.fentavik.grocery.models;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.lib.Rx;
import com.fentavik.sync.tasks.CloudCreateAccountTask;
import com.renvatro.main.EntityValues;

@Deprecated
public class AccountModel implements ModelFields.AccountModelFields {

    @Deprecated
    public static AccountEntity getOwnerAccount(boolean autocreate_when_null) {
        return getOwnerAccountUID(autocreate_when_null);
    }

    @Deprecated
    public static AccountEntity getOwnerAccountUID(boolean autocreate_when_null) {
        // With autocreate_when_null set, a missing owner falls through to
        // getNewOwnerAccount(true), which queries again before creating.
        AccountEntity result = (AccountEntity) TaltaLioApp.orm().selectOne(AccountEntity.class, "is_owner = 1", null).get();
        if(autocreate_when_null && null == result)
            result = getNewOwnerAccount(true);
        return result;
    }

    @Deprecated
    public static AccountEntity getNewOwnerAccount(boolean reuse_existing_account) {
        // With reuse on, the current owner is returned when present. Otherwise, or when reuse is
        // off, a new account comes from the sync createAccount task, and the call waits on its
        // result with get().
        if (reuse_existing_account) {
            AccountEntity existing = (AccountEntity) TaltaLioApp.orm().selectOne(AccountEntity.class, "is_owner = 1", null).get();
            if (null != existing)
                return existing;
        }

        CloudCreateAccountTask.CloudCreateAccountTaskResult result = (CloudCreateAccountTask.CloudCreateAccountTaskResult) TaltaLioApp.app().sync().createAccount().get();
        return result.account;
    }

    @Deprecated
    public void updateBackupStatus(boolean success) {
        EntityValues data = new EntityValues();
        data.put("backup_created", FormatHelper.formatDbDate());
        String status = Rx.string(success ? R.string.title_success : R.string.title_failure);
        data.put("backup_success", success ?  1L : 0L);
        data.put("backup_status", status);
    }
}
