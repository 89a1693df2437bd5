/*
 * Syncs a set of accounts one after another on the calling thread and reports which IDs were
 * synced, which failed and which were skipped. Each account that can sync gets its own
 * CloudSyncAccountTask, which is run directly and read back from its promise; a connected result
 * triggers a data-change notice.
 */
package com.fentavik.sync.tasks;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;
import com.renvatro.main.EntityFields;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CloudInstantSyncTask extends AbsRunnableWithPromise<CloudInstantSyncTask.CloudInstantSyncResult> implements
        EntityFields {
    final Collection<Long> accountIds;

    public CloudInstantSyncTask(MightyORM orm, Collection<Long> accountIds) {
        super(orm);
        this.accountIds = accountIds;
        // Rejects a null collection; an empty one yields an empty result.
        if(accountIds == null)
            throw new RuntimeException("AccountIds should not be null");
    }

    @Override
    protected void internalRun() {
        CloudInstantSyncResult result = new CloudInstantSyncResult();
        
        for(Long id: accountIds) {
            Timing timing = new Timing();
            AccountEntity account = orm().selectOne(AccountEntity.class, id).get();
            // An account passes here when it is active, or when it is not yet registered even if
            // inactive. Missing, local or sync-invalid accounts are then skipped as well.
            boolean isActiveOrNotRegistered = account != null && (account.isActive().getBool() || !account.isRegistered().getBool()); //SKIP INACTIVE ACCOUNTS (EXCEPT NOT YET REGISTERED ONES)
            if(account == null || !isActiveOrNotRegistered || account.status().isLocal() || !account.status().isValidForSyncing()) {
                result.ignoredAccounts.add(id);
                continue;
            }
            
            MightyLog.g("Started syncing account [%s] via CloudInstantSyncTask", account.formatLoginAndId());
            CloudSyncAccountTask task = new CloudSyncAccountTask(orm(), account, false);
            // run() executes inline, so the promise is already resolved when get() reads it.
            task.run();
            CloudSyncAccountTask.SyncAccountTaskResult syncResult = task.promise().get();
            if(syncResult.isConnected()) {
                orm().notifyDataChange(account);
                result.syncedAccounts.add(id);
                
            } else {
                result.failedAccounts.add(id);
            }
            
            MightyLog.i("Finished syncing account [%s] in %s via CloudInstantSyncTask", account.formatLoginAndId(), timing);
            
            
        }
        promise().set(result);
    }

    public static class CloudInstantSyncResult {
        /**
         * Each loop pass adds its ID to one of these sets; a repeated ID is stored once per set.
         */
        public final Set<Long> syncedAccounts = new HashSet<Long>();
        public final Set<Long> failedAccounts = new HashSet<Long>();
        public final Set<Long> ignoredAccounts = new HashSet<Long>();
    }

}
