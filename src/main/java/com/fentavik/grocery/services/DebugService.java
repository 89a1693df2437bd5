/*
 * Builds a multi-line text report about one account for debugging. getAccountDebugInfo runs on a
 * background thread and first fetches the account's cloud status. It then waits on
 * getAccountSyncDebugInfo, which runs on this service's own queue and compares pending local
 * changes with changes on the cloud. That summary goes into formatDebugStats, which reads revision
 * codes and record counts inside a transaction. formatEntityCounts gives the count for each
 * syncable entity class, either limited by a where clause or with none. Each step blocks on the
 * previous promise with get(), so the report is put together strictly in that order.
 */
package com.fentavik.grocery.services;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.SchemaEntity;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.sync.CloudService;
import com.fentavik.sync.tasks.CloudAccountStatusTask;
import com.fentavik.sync.tasks.CloudSyncChangesTask;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.List;

public class DebugService extends MightyORMService {
    /**
     * Each DebugService gets its own queue, and the sync-status checks run on it.
     */
    OperationQueue queue = new OperationQueue();

    public DebugService(RenvaTro orm) {
        super(orm);
    }

    public  Promise<String> getAccountDebugInfo(AccountEntity account) {
        return ThisApp.instance().inBackground(new OperationQueue.BackgroundRunnable<String>("Get Account debug info") {
            @Override
            protected void internalRun() {
                CloudAccountStatusTask.CloudAccountStatusTaskResult cloudStatus = account.getCloudStatus();
                // get() blocks this background thread until the sync summary is ready, because
                // that string must be passed into the stats transaction.
                String syncDebugInfo = getAccountSyncDebugInfo(account).get();
                String result = formatDebugStats(account, cloudStatus, syncDebugInfo).get();
                promise().set(result);
            }
        });
    }

    Promise<String> formatDebugStats(final AccountEntity account, final CloudAccountStatusTask.CloudAccountStatusTaskResult cloudStatus, final String syncDebugInfo) {

        return orm().inTransaction(new MightyORM.MightyTransactionRunnable<String>("Collect account stats") {
            @Override
            public void run() {
                List<String> tokens = new ArrayList<String>();

                // Count records across all accounts, not only the current one
                transaction().setIsFilterByAccount(false);
                long localRev = RevisionManager.getCurrentRevision();
                String axLocal = account.localRevisionCode().get();
                String axCloud = account.cloudRevisionCode().get();
                String revisions = String.format("axCloud: %s, axLocal: %s, Local Rev: %d.", axCloud, axLocal, localRev);
                tokens.add(revisions);
                tokens.add("Sync status: " + syncDebugInfo);

                tokens.add("--- This account -------------------------");
                // The transaction's account filter is off, so this clause is the only thing that
                // limits counts to this account's rows; the second call passes no clause.
                tokens.add(formatEntityCounts("account_id = ?", new Object[]{account.id()}));

                tokens.add("--- All accounts -------------------------");
                tokens.add(formatEntityCounts(null, null));

                // Schema records are counted apart from the syncable classes, which is why they
                // are not part of either total above.
                tokens.add("Schema record count: " + orm().countOf(SchemaEntity.class).get());

                tokens.add("--- Account fields -------------------------");
                tokens.add(account.values().toString());

                tokens.add("----------------------------");
                tokens.add("Cloud status: " + cloudStatus);

                promise().set(TextUtils.join("\n", tokens));
            }
        });
    }

    Promise<String> getAccountSyncDebugInfo(final AccountEntity account) {
        return queue.run(new OperationQueue.BackgroundRunnable<String>("Get account status") {
            public void internalRun() {
                // quick is fixed to true, so only the count query runs and the branch that
                // collects the full change set is never taken.
                boolean quick = true;

                long localChangesCount;

                if(quick){
                    localChangesCount = orm().cloudService().countOfLocalChangesForAccount(account).get();
                }else{
                    CloudService.LocalChanges localChanges = orm().cloudService().collectLocalChangesForAccount(account).get();
                    localChangesCount = localChanges.count();
                }
                // Asks the cloud for its pending changes for this account and waits for the result
                // before any text is built.
                CloudSyncChangesTask.CloudSyncChangesResult cloudChanges = TaltaLioApp.app().sync().checkForChanges(account).get();

                List<String> tokens = new ArrayList<String>();
                // If the cloud check fails, only the local count is reported and the cloud side
                // shows "error". Revision and record details are added only when the cloud has
                // changes.
                if(cloudChanges.isSuccess()){
                    tokens.add(String.format("Changes: [local: %d, cloud: %d]", localChangesCount, cloudChanges.changesSize()));
                    if(cloudChanges.isAnyChangesOnCloud()){
                        tokens.add("Rev. " + cloudChanges.axCloud() + ", " + cloudChanges.changeRecords().toString());
                    }
                }else{
                    tokens.add(String.format("Changes: [local: %d, cloud: error]", localChangesCount));
                }
                promise().set(TextUtils.join("\n", tokens));
            }
        });
    }

    String formatEntityCounts(String where, Object[] args){
        List<String> counts = new ArrayList<String>();
        long total = 0;
        // Each syncable class adds one "table: count" entry. The total is inserted at index 0
        // after the loop, because it is only known once every count has been summed. For example,
        // counts of 3 and 4 give "Total: 7, a: 3, b: 4".
        for(Class<? extends Entity> entityClass : orm().syncableClasses()){
            long count = orm().countOf(entityClass).where(where, args).get();
            counts.add(String.format("%s: %d", orm().sampleOf(entityClass).getTableName(), count));
            total += count;
        }
        counts.add(0, "Total: " + total);
        return TextUtils.join(", ", counts);
    }
}
