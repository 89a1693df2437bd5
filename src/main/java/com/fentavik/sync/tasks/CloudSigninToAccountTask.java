/*
 * Signs the user in to cloud accounts by sending the login, the encoded password and an optional
 * passcode, then turns the response into local AccountEntity rows. After a successful request,
 * onSuccess takes one of three paths. It re-confirms the password of an online account passed to
 * setReplaceLocalAccount, or it tries a cloud backup restore when no current accounts come back,
 * or it creates or reuses accounts, pulls them when isPullWithSignIn is set, switches the ORM's
 * current account and deletes the replaced offline account. Every path reports through the shared
 * result's accounts list, isProcessSuccess and userMessage, so setReplaceLocalAccount and
 * setAllowObsoleteSignin must be called before prepareRequest runs.
 */
package com.fentavik.sync.tasks;

import android.text.TextUtils;

import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.sync.BackupService;
import com.fentavik.sync.register.CloudRegisterDeviceRunnable;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudSigninToAccountTask extends AbsCloudTask<CloudSigninToAccountTask.CloudSigninToAccountTaskResult> implements AnalyticsConsts, ModelFields.AccountModelFields, SyncConsts {
    /**
     * Static and shared by every instance; when false, onSuccess skips the per-account sync, so a
     * pull failure can no longer clear isProcessSuccess.
     */
    public static boolean isPullWithSignIn = true;
    /**
     * Offline account that is deleted only after the sign-in result reports success, inside its
     * own transaction.
     */
    protected AccountEntity mLocalAccountToReplace;
    /**
     * When set, prepareRequest sends this account's uid and onSuccess takes the confirm-password
     * path instead of creating accounts.
     */
    protected AccountEntity mConfirmPasswordAccount;
    /**
     * Read only by onSuccessObsoleteAccounts; while false, a response without current accounts
     * fails with the remove-all-accounts message and no backup is looked up.
     */
    boolean mCanRestoreBackup = false;

    public CloudSigninToAccountTask(MightyORM db, String login, String password) {
        super(db, "account_signin", CloudSigninToAccountTaskResult.class);
        _titleResId = R.string.msg_logging_into_cloud;
        _errorResId = R.string.msg_error_logging_in;
        request.putParam("login", login);
        // The password goes through the account service's encoder before it is put into the
        // request params.
        request.putParam("password", orm().accountService().encodePassword(password));
        String encodedProAccountPasscode = SettingsWrapper.getCloudPasscodeEncrypted();
        // The passcode param is left out entirely when no encrypted passcode is stored.
        if (!TextUtils.isEmpty(encodedProAccountPasscode)) {
            request.putParam("passcode", encodedProAccountPasscode);
        }
    }

    public void setReplaceLocalAccount(AccountEntity account) {
        // A null argument falls into the else branch and sets mLocalAccountToReplace to null,
        // leaving any earlier mConfirmPasswordAccount untouched.
        if (account != null && account.status().isOnline()) {
            mConfirmPasswordAccount = account; // if it's online account => confirm its password then sign in
        }
        else {
            mLocalAccountToReplace = account; // it's offline account => simply sign in to online and replace offline
        }
    }

    public void setAllowObsoleteSignin(boolean canRestoreBackup) {
        mCanRestoreBackup = canRestoreBackup;
    }

    @Override
    protected void prepareRequest() {
        // Base params are added first; the uid and device record are added on top of them.
        super.prepareRequest();
        if (mConfirmPasswordAccount != null) {
            request.putParam(ACCOUNT_UID_PARAM, mConfirmPasswordAccount.uid().get());
        }
        // In a plain sign-in this is null, so the device registration service is asked for a
        // record with no account.
        AccountEntity account = mConfirmPasswordAccount;
        CloudRegisterDeviceRunnable.CloudRegisterDeviceService service = new CloudRegisterDeviceRunnable.CloudRegisterDeviceService();
        JSONObject deviceParams = service.getDeviceRegistrationRecordIfNeeded(account);
        // The device param is only sent when the service returns a record.
        if (deviceParams != null) {
            request.putParam("device", deviceParams);
        }
    }

    @Override
    protected void onSuccess() {
        Analytics.trackAction("Cloud Action", "Sign in to account", "Success");
        final JSONArray receivedAccounts = result.receivedAccounts();
        // The confirm-password check comes first, so it runs even when the accounts array is
        // empty; otherwise a missing or empty accounts array leads to obsolete-account handling.
        if (mConfirmPasswordAccount != null) {
            onSuccessConfirmPassword();
        }
        else if (receivedAccounts == null || receivedAccounts.length() <= 0) {
            onSuccessObsoleteAccounts();
        }
        else
        {
            // sign in
            orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Sign in to account") {
                @Override
                public void run() {
                    transaction().setIsReceivedFromCloud(true);
                    for (int i=0; i<receivedAccounts.length(); i++) {
                        JSONObject accountJson = receivedAccounts.optJSONObject(i);
                        if (accountJson != null) {
                            final String uid = accountJson.optString(UID_PARAM);
                            AccountEntity account = null;
                            // Under tests the uid lookup is skipped, so every received account
                            // becomes a new entity.
                            if (!TestHelper.isInTests()) {
                                AccountEntity existingAccount = orm().selectOne(AccountEntity.class, "uid = ?", uid).get();
                                boolean signingIn = existingAccount != null && existingAccount.status().isSigningIn();
                                // An existing row with this uid that is not in signing-in status
                                // is logged and skipped; a row still in signing-in status is
                                // reused as is, without refreshing its fields from the JSON.
                                if (existingAccount != null && !signingIn) {
                                    MightyLog.e("Cannot reuse account %s", existingAccount);
                                    continue;
                                }
                                account = existingAccount;
                            }

                            if (account == null) {
                                // A new entity starts in signing-in status, is not current or
                                // registered, has cloud revision 0, and has its local and general
                                // revision codes set to the current local revision. A later sync
                                // therefore sends ax_cloud 0 for it.
                                account = orm().newEntity(AccountEntity.class, new RenvaTro.EntityCreator<AccountEntity>() {
                                    @Override
                                    public void populate(AccountEntity entity) {
                                        entity.setField("uid", uid);
                                        entity.setField("name", accountJson.optString("name"));
                                        entity.setField("login", accountJson.optString("login"));
                                        entity.setField("email", accountJson.optString("email"));
                                        entity.setField("auth_token", accountJson.optString("auth_token"));

                                        // custom fields to be nullified
                                        entity.isRegistered().set(false);
                                        entity.password().setNull();
                                        entity.guestPassword().setNull();

                                        // Only the exact string "1" makes the account an owner; a
                                        // missing field or any other value gives false.
                                        entity.isOwner().set(TextUtils.equals("1", accountJson.optString("is_owner")));
                                        entity.cloudRevisionCode().set(0L);
                                        entity.status().setSigningIn();
                                        entity.isCurrent().set(false);
                                        long currentRevisionCode = RevisionManager.getCurrentRevision();
                                        entity.localRevisionCode().set(currentRevisionCode);
                                        entity.revisionCode().set(currentRevisionCode);
                                    }
                                }).get();
                            }

                            if (account != null) {
                                CloudSigninToAccountTask.this.result.accounts.add(account);
                            }
                        }
                    }
                }
            }).awaitSafe();

            // pull now
            if (isPullWithSignIn) {
                // Accounts are synced one at a time in list order, and the loop stops at the first
                // failure. Accounts already created stay in result.accounts even though the
                // process is marked unsuccessful.
                boolean pullWithSignInSuccess = true;
                for (AccountEntity account : result.accounts) {
                    // get() waits for the sync to finish before the next account is handled.
                    CloudSyncAccountTask.SyncAccountTaskResult syncResult  = TaltaLioApp.app().sync().syncAccountNow(account).get();
                    if (!syncResult.isSuccess()) {
                        pullWithSignInSuccess = false;
                        break;
                    }
                }
                if (!pullWithSignInSuccess) {
                    result.isProcessSuccess = false;
                }
            }

            // If every received account was skipped, the sign-in fails even though the request
            // itself succeeded.
            if (result.accounts.size() <= 0) {
                result.isProcessSuccess = false;
            }

            // Called on both the success and the failure path, before the replacement step.
            orm().requestIsReadyToGo();

            if (result.isSuccess()) {
                // Now it's safe to replace local guest account with the online one
                orm().setAccountId(result.account().getId());
                orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Replace local account") {
                    @Override
                    public void run() {
                        // Null when setReplaceLocalAccount was never called or was given an online
                        // account, so nothing is deleted.
                        if (mLocalAccountToReplace != null) {
                            orm().accountService().deleteLocalAccount(mLocalAccountToReplace);
                        }
                    }
                }).awaitSafe();
            }
        }
    }


    /**
     * Uses the accounts array, or falls back to obsolete_accounts; if both are missing, nothing
     * changes and result.accounts stays empty. Every local row matching a received uid gets the
     * new auth token, an owner flag of "1" or "0", and registered set to "0". Uids with no local
     * row are ignored, and no entities are created.
     */
    protected void onSuccessConfirmPassword() {
        final JSONArray receivedAccounts = result.receivedAccounts() != null ? result.receivedAccounts() : result.obsoleteAccounts(); // fall back to obsolete accounts
        if (receivedAccounts != null) {
            orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Confirm account password") {
                @Override
                public void run() {
                    transaction().setIsReceivedFromCloud(true);
                    for (int i = 0; i < receivedAccounts.length(); i++) {
                        JSONObject accountJson = receivedAccounts.optJSONObject(i);
                        if (accountJson != null) {
                            final String uid = accountJson.optString(UID_PARAM);
                            final String authToken = accountJson.optString("auth_token");
                            final boolean isOwner = TextUtils.equals("1", accountJson.optString("is_owner"));

                            EntityList<AccountEntity> accountEntities = orm().select(AccountEntity.class).where("uid = ?", uid).get();
                            for(AccountEntity account : accountEntities) {
                                account.authToken().update(authToken);
                                account.isOwner().update(isOwner ? "1" : "0");
                                account.isRegistered().update("0");

                                CloudSigninToAccountTask.this.result.accounts.add(account);

                                MightyLog.i("Confirmed password for account [%s, %s] via Cloud SigninToAccountTask",
                                        account.formatLoginAndId(), isOwner ? "OWNER" : "GUEST");
                            }
                        }
                    }
                }
            }).awaitSafe();
        }
    }

    /**
     * A restore needs both setAllowObsoleteSignin(true) and a non-empty obsolete list. Obsolete
     * accounts are checked in order, and only the first one with a cloud backup is restored. For
     * example, with obsolete [A, B] where A has no backup and B has one, A is logged as missing
     * and B is restored.
     */
    protected void onSuccessObsoleteAccounts() {
        final JSONArray obsoleteAccounts = result.obsoleteAccounts();
        boolean isObsoleteAccounts = obsoleteAccounts != null && obsoleteAccounts.length() > 0;
        boolean proceedToRestore = mCanRestoreBackup && isObsoleteAccounts;
        if (proceedToRestore) {
            // look for an obsolete account that has a backup to restore
            String s3AccountId = null;
            BackupService service = new BackupService(orm());
            for (int i = 0; i < obsoleteAccounts.length(); i++) {
                JSONObject accountJson = obsoleteAccounts.optJSONObject(i);
                if (accountJson != null) {
                    final String accountId = accountJson.optString(UID_PARAM);
                    boolean backupExists = service.s3().isS3BackupAvailable(accountId).get();
                    if (backupExists) {
                        MightyLog.i("Found backup @ Cloud via CloudSignin for account [%s]", accountId);
                        s3AccountId = accountId;
                        break;
                    } else {
                        MightyLog.e("Missing backup @ Cloud for account [%s]", accountId);
                    }
                }
            }

            if (s3AccountId != null) {
                service.setNeedsSyncLock(false);
                boolean isSuccess = service.restoreBackupFromS3(s3AccountId).get();
                // isProcessSuccess follows the restore outcome, and a user message is only set
                // when the restore fails.
                result.isProcessSuccess = isSuccess;
                if (!isSuccess) {
                    result.userMessage = Rx.string(R.string.msg_error_restoring_backup);
                }
            }
            else {
                MightyLog.e("Could not sign in: there are no backups @ Cloud via CloudSignin");
                result.isProcessSuccess = false;
                result.userMessage = Rx.string(R.string.msg_no_backup_on_cloud);
            }
        }
        else {
            MightyLog.e("Could not sign in: there are no obsolete accounts via CloudSignin. can? %s, received: %s", mCanRestoreBackup, obsoleteAccounts);
            result.isProcessSuccess = false;
            // The message tells apart "restore not allowed" from "allowed, but the response listed
            // no obsolete accounts".
            if (!mCanRestoreBackup) {
                result.userMessage = Rx.string(R.string.msg_need_to_remove_all_accounts_to_restore_old_backup);
            } else {
                result.userMessage = Rx.string(R.string.msg_no_accounts_to_sign_in);
            }
        }
    }

    @Override
    protected void onFailed() {
        // Base failure handling runs before the error is tracked.
        super.onFailed();
        Analytics.trackAction("Cloud Action", "Sign in to account", "Error");
    }

    public static class CloudSigninToAccountTaskResult extends CloudTaskResult {
        public final EntityList<AccountEntity> accounts = new EntityList<>();

        @Override
        public boolean isSuccess() {
            return super.isSuccess();
        }

        public JSONArray receivedAccounts() {
            // org.json's optJSONArray returns null when the key is missing or is not an array,
            // which is why callers check for null.
            return json.optJSONArray(ACCOUNTS_PARAM);
        }

        public JSONArray obsoleteAccounts() {
            return json.optJSONArray(OBSOLETE_ACCOUNTS_PARAM);
        }

        public AccountEntity account() {
            // Returns the first account, or null when the list is empty.
            return accounts.size() > 0 ? accounts.get(0) : null;
        }
    }
}
