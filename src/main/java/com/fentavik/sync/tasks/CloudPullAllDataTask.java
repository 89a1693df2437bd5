/*
 * Replaces an account's local data with a fresh copy from the cloud. It wipes the local data,
 * reloads the account, runs an immediate sync and resolves with whether that sync succeeded.
 */
package com.fentavik.sync.tasks;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.lib.Promise;

public class CloudPullAllDataTask extends AbsRunnableWithPromise<Boolean> {

    private AccountEntity account;

    public CloudPullAllDataTask(MightyORM orm, AccountEntity account) {
        super(orm);
        this.account = account;
    }

    @Override
    protected void internalRun() {
        orm().accountService().wipeOutAccountData(account, false).awaitSafe();

        //RELOAD ACCOUNT
        AccountEntity acc = orm().reloaded(account).get();
        // Uses the reloaded entity so that the sync sees the state left by the wipe.
        Promise<CloudSyncAccountTask.SyncAccountTaskResult> sync = TaltaLioApp.app().sync().syncAccountNow(acc);
        sync.awaitSafe();
        promise().set(sync.isSuccess());
    }

}
