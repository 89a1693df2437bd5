/*
 * Creates an account on the cloud and mirrors it locally. With no account, it sends a default name
 * and a device record and, on success, builds a new local account through AccountCreateService.
 * With an existing local account, it sends that account's name, email and password and, on
 * success, rewrites the account with the cloud's values. Both paths run inside one database
 * transaction, fill result.account and clear the undo history.
 */
package com.fentavik.sync.tasks;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AccountCreateService;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.sync.register.CloudRegisterDeviceRunnable;
import com.renvatro.main.RenvaTro;

import org.json.JSONObject;

public class CloudCreateAccountTask extends AbsCloudTask<CloudCreateAccountTask.CloudCreateAccountTaskResult> implements
        AnalyticsConsts, ClientConsts.CloudDeviceRegisterConsts, ModelFields.AccountModelFields, ModelFields.AccountStatusConsts, SyncConsts {
    boolean mPopulateProducts;

    public CloudCreateAccountTask(MightyORM orm) {
        super(orm, "create_account", CloudCreateAccountTaskResult.class);
        _titleResId = R.string.msg_creating_account;
        _errorResId = R.string.msg_could_not_create_account;
        request.putParam("name", Rx.string(R.string.title_default_account));
        // Product import into the new account is switched off under tests.
        mPopulateProducts = !TestHelper.isInTests();
        
        CloudRegisterDeviceRunnable.CloudRegisterDeviceService service = new CloudRegisterDeviceRunnable.CloudRegisterDeviceService();
        // With a null account the service always builds a record, with is_owner and is_active set
        // to false.
        JSONObject deviceRecord = service.getDeviceRegistrationRecordIfNeeded(null);
        request.putParam("device", deviceRecord);
        

    }

    public CloudCreateAccountTask(MightyORM orm, AccountEntity account) {
        // Runs the default constructor first, so its "name" parameter is then replaced by the
        // account's own name.
        this(orm);
        existingAccount = account;
        request.putParam("name", account.name().get());
        request.putParam("email", account.email().get());
        request.putParam("password", account.password().get());
    }

    private AccountEntity existingAccount;

    @Override
    protected void onSuccess() {
        final JSONObject receivedAccount = result.receivedAccount();

        // Account settings are reset only when a brand-new account is created, not when an
        // existing one is uploaded.
        if(existingAccount == null) {
            SettingsNew.resetAccountSettingsToDefaults();
        }

        orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Create account") {
            @Override
            public void run() {
                onCreateAccount(receivedAccount);
            }
        }).awaitSafe();

        result.account.setIsReceivedFromCloud(false);
        
        Analytics.trackAction("Cloud Action", "Create account on Cloud", "Success");
    }

    private void onCreateAccount(JSONObject receivedAccount) {
        boolean isNewAccount = existingAccount == null;
        if(isNewAccount) {
            AccountCreateService accountCreateService = new AccountCreateService(orm()) {
                @Override
                protected void populateAccountFields(AccountEntity account) {
                    populateAccountEntity(receivedAccount, account);
                }
            };
            accountCreateService.isImportProducts = mPopulateProducts; //SKIPPED IN TESTS
            result.account = accountCreateService.createAccount().get();
        
        } else {
            AccountEntity account = orm().reloaded(existingAccount).get();
            populateAccountEntity(receivedAccount, account);
            // Both revision codes restart at zero for the account now bound to the cloud.
            account.revisionCode().set(0L);
            account.localRevisionCode().set(0L);
            result.account = account;
        }
        
        // Runs inside the same transaction, after the account change.
        orm().clearUndo().awaitSafe();
    }

    private void populateAccountEntity(JSONObject receivedAccount, AccountEntity account) {
        account.setField("uid", receivedAccount.optString("uid"));
        account.setField("name", receivedAccount.optString("name"));
        account.setField("login", receivedAccount.optString("login"));
        account.authToken().set(receivedAccount.optString("auth_token"));
        // Marked as unregistered, so a later getDeviceRegistrationRecordIfNeeded call for this
        // account returns a device record.
        account.isRegistered().set(false);
        
        // The locally stored password is replaced by the literal "n/a" once the cloud auth token
        // has been stored.
        account.password().set("n/a");
        account.status().setOk();
        account.isPending().set(false);
    }

    @Override
    protected void onFailed() {
        super.onFailed();
        Analytics.trackAction("Cloud Action", "Create account on Cloud", "Error");
    }
    
    public static class CloudCreateAccountTaskResult extends AbsCloudTask.CloudTaskResult {
        public AccountEntity account;
        public JSONObject receivedAccount() {
            return json.optJSONObject("account");
        }
    }

}
