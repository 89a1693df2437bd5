/*
 * Sends an "account_archive" cloud call for one account UID and does nothing further with the
 * reply.
 */
package com.fentavik.sync.tasks;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.models.ModelFields;

public class CloudAccountArchiveTask extends AbsCloudTask<CloudAccountArchiveTask.CloudAccountArchiveTaskResult> implements ModelFields.AccountModelFields {
    public CloudAccountArchiveTask(MightyORM orm, String accountUID, boolean isArchive) {
        super(orm, "account_archive", CloudAccountArchiveTaskResult.class);
        request.putParam("account_uid", accountUID);
        // The flag is sent as "1" to archive and "0" to unarchive.
        request.putParam("is_archive", isArchive ? "1" : "0");
    }
    
    public static class CloudAccountArchiveTaskResult extends AbsCloudTask.CloudTaskResult {
        
    }
}
