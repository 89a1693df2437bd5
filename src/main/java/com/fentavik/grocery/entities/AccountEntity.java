/*
 * Models one row of the accounts table, which is either a local account with a null login or a
 * cloud account, and bundles account-level operations in the nested AccountService. Service
 * methods run inside ORM transactions and return Promises, and several block on get() to hand back
 * a plain value. Revision codes, status and flags are written straight to the row through
 * updateNoUndo. Status checks and preference access are delegated to lazily created AccountStatus
 * and AccountPreferences helpers that read this entity's fields.
 */
package com.fentavik.grocery.entities;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.AccountCreateService;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.sync.tasks.CloudAccountStatusTask;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

import java.util.Arrays;
import java.util.Collection;

public class AccountEntity extends MightyEntity
        implements ModelFields.AccountModelFields, ModelFields.AccountStatusConsts {

    /**
     * Groups account-wide operations; each body runs inside a transaction of the RenvaTro ORM
     * passed to the constructor and reports through the returned Promise.
     */
    public static class AccountService extends MightyORMService {

        public AccountService(RenvaTro orm) {
            super(orm);
        }

        /**
         * Deletes all of the account's data through the cloud service, then resets the account to
         * a starting state; with isImportEssentialData it also repopulates essential data,
         * excluding products.
         */
        public Promise<Boolean> wipeOutAccountData(final AccountEntity account, final boolean isImportEssentialData) {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Wipe out account data") {
                @Override
                public void run() {
                    MightyLog.g("Wiped out account %s", account.formatLoginAndId());

                    orm().cloudService().deleteAllData(account);

                    account.updateAxCloud(0 /* because we wiped out everything */);
                    // An online account goes back to signing-in, which makes it invalid for use
                    // until that finishes; a local one becomes ok directly.
                    if (account.status().isOnline()) {
                        account.status().setSigningIn();
                    } else {
                        account.status().setOk();
                    }
                    account.isPending().set(false);

                    if (isImportEssentialData) {
                        AccountCreateService service = new AccountCreateService(orm());
                        service.setIsImportProducts(false); // only essentials
                        service.populateEssentialData(account);
                        // Essential data now exists, so the account is marked ok even if it was
                        // just set to signing-in.
                        account.status().setOk();
                    }

                    // Blocks until the undo history is cleared, whereas deleteLocalAccount only
                    // starts the clear.
                    orm().clearUndo().awaitSafe();
                }
            });
        }

        public Promise<Boolean> deleteLocalAccount(final AccountEntity account) {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Delete local account") {
                @Override
                public void run() {
                    // Undo is disabled for this transaction before wiping, so neither the wipe nor
                    // the row deletion is recorded for undo.
                    transaction().setIsAllowUndo(false);
                    // The wipe runs without importing essentials because the account row is
                    // deleted right after.
                    wipeOutAccountData(account, false);
                    orm().delete(AccountEntity.class, account.getId());
                    orm().clearUndo();
                }
            });
        }

        public Promise<AccountEntity> disconnectAccount(final AccountEntity account) {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<AccountEntity>("Disconnect account") {
                @Override
                public void run() {
                    transaction().setIsAllowUndo(false);
                    // Works on a freshly reloaded copy rather than the caller's instance, and the
                    // promise resolves with that copy.
                    AccountEntity acc = orm().reloaded(account).get();
                    acc.updateAxCloud(0);
                    acc.updateAxLocal(0);

                    // Nulling login is what turns the account local, since AccountStatus.isLocal
                    // checks only for a null login.
                    acc.login().setNull();
                    acc.uid().setNull();
                    acc.status().setOk();
                    acc.isPending().set(false);
                    acc.isOwner().set(true);

                    transaction().save(acc);
                    orm().clearUndo();
                    promise().set(acc);
                }
            });
        }

        /**
         * Resolves the current list for the ORM's current account and blocks until the transaction
         * result is available.
         */
        public Long ensureCurrentShoppingList() {
            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("Ensure Current Shopping List") {
                @Override
                public void run() {
                    AccountEntity account = orm().account();
                    Long currentListId = ensureCurrentShoppingList(account);
                    promise().set(currentListId);
                }
            }).get();
        }

        /**
         * Returns null for a null account; otherwise it returns the account's current list id,
         * replacing that id first if it is not valid.
         */
        public Long ensureCurrentShoppingList(final AccountEntity account) {
            if (account == null) return null;

            return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("Ensure Current Shopping List") {
                @Override
                public boolean isInheritTransactionSettings() {
                    return false;
                }

                @Override
                public void run() {
                    transaction().setAccountId(account.getId());

                    // A null column reads as 0, which then goes through the validity check below.
                    Long currentListId = account.currentListId().getLong(0L);

                    // validation & fix
                    if (!orm().listService().canBeCurrentShoppingList(currentListId, account.getId())) {
                        // Falls back to any shopping list; when none exists, the stored current
                        // list becomes null and null is returned.
                        ListEntity someList = orm().listService().selectSomeShoppingList().get();
                        currentListId = someList != null ? someList.getId() : null;
                        account.currentListId().set(currentListId);
                        orm().transaction().save(account);
                    }

                    promise().set(currentListId);
                }
            }).get();
        }

        /**
         * Inserts a dash only into eight-character logins, e.g. "ABCD1234" becomes "ABCD-1234";
         * any other length, and empty or null input, is returned unchanged.
         */
        public static String formatLogin(String login) {
            if (!TextUtils.isEmpty(login) && login.length() == 8)
                login = login.substring(0, 4) + "-" + login.substring(4);
            return login;
        }

        /**
         * Deletes dst, calls copyFields on src with dst and the uid, login, email and name
         * columns, then marks src pending and saves it; dst itself is never saved here.
         */
        public Promise<Boolean> saveAccountAs(final AccountEntity src, final AccountEntity dst) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Save account as") {
                @Override
                public void run() {
                    transaction().delete(dst);
                    String[] copyFields = {
                            "uid",
                            "login",
                            "email",
                            "name"};
                    src.copyFields(dst, copyFields);
                    src.isPending().set(true);
                    transaction().save(src);
                }
            });
        }

        /**
         * Keeps only accounts that are not old, sick or signing in.
         */
        public Promise<EntityList<AccountEntity>> selectAccountsValidForUse() {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<AccountEntity>>("Select valid accounts") {
                @Override
                public void run() {
                    EntityList<AccountEntity> accounts = orm().select(AccountEntity.class).get()
                            .findAll(new EntityList.SimpleMatcher<AccountEntity>() {
                                @Override
                                public boolean isMatching(AccountEntity entity) {
                                    return entity.status().isValidForUse();
                                }
                            });
                    promise().set(accounts);
                }
            });
        }

        public String encodePassword(String newValue) {
            return SecurityUtils.md5(newValue);
        }

        /**
         * A null accountId updates is_registered on every account row; the flag is stored as 1 or
         * 0.
         */
        public Promise<Boolean> updateIsRegistered(final boolean isRegistered, final Long accountId) {
            return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Update accounts.is_registered") {
                @Override
                public void run() {
                    EntityValues values = new EntityValues();
                    values.put("is_registered", isRegistered ? 1L : 0L);
                    if (accountId == null) {
                        orm().updateNoUndo(AccountEntity.class, values, null, null, false);
                    } else {
                        orm().updateNoUndo(AccountEntity.class,
                                values, "_id = ?", new Object[]{accountId}, false);
                    }
                    promise().set(true);
                }
            });
        }

        /**
         * Unlike the other service methods, runs outside inTransaction and writes the token
         * directly to the row by id.
         */
        public void updateAuthToken(String authToken, long id) {
            EntityValues cv = new EntityValues();
            cv.put("auth_token", authToken);
            orm().updateNoUndo(AccountEntity.class, cv, "_id = ?", new Object[]{id}, false);
        }
    }

    /**
     * Latest cloud status result; getCloudStatus hides it unless it succeeded.
     */
    protected CloudAccountStatusTask.CloudAccountStatusTaskResult mCloudStatus;

    /**
     * Shown until setSyncDebugInfo replaces it; both setters refresh the UI.
     */
    protected String mSyncDebugInfo = "Checking status...";

    public static class ListSyncStatus {
        public boolean isError;
        public String msg;
    }

    AccountStatus mStatus;

    private AccountPreferences prefs;

    /**
     * Marker stored in password columns; isPasswordNA and clearPassword treat it as an already
     * cleared value.
     */
    public static final String NA = "n/a";

    public AccountEntity(RenvaTro orm_) {
        super(orm_);
    }

    @Override
    public String toString() {
        // Login and id are appended only for online accounts.
        return super.toString()	+
                (status().isOnline() ? " [" + formatLoginAndId() + "]" : "");
    }

    @Override
    public String getTableName() {
        return "accounts";
    }

    @Override
    public boolean canFilterByAccount() {
        return false;
    }

    public SweetField statusField() {
        return field("status");
    }

    public SweetField syncStatus() { return field("sync_status"); }

    public SweetField login() { return field("login"); }

    public SweetField email() { return field("email"); }

    public SweetField password() { return field("password"); }

    public SweetField guestPassword() { return field("guest_password"); }

    public SweetField isOwner() { return field("is_owner"); }

    public SweetField currentListId() { return field("currentlist_id"); }

    public SweetField isActive() { return field("is_active"); }

    public SweetField isRegistered() { return field("is_registered"); }

    public SweetField isCurrent() { return field("is_current"); }

    public SweetField isAutoBackup() { return field("is_auto_backup"); }

    public SweetField authToken() { return field("auth_token"); }

    public SweetField localRevisionCode() { return field("local_revision_code"); }

    public SweetField cloudRevisionCode() { return field("cloud_revision_code"); }

    public boolean isAutobackupOnCloud() { return getFieldBool("is_auto_backup"); }

    public String getAccountLogin() {
        // Local accounts get a synthetic label, such as "LOCAL-5" for id 5; online ones use the
        // dashed login.
        return status().isLocal() ? "LOCAL-" + getId() : formatLogin();
    }

    public boolean isPasswordNA() {
        return TextUtils.equals(password().get(), NA);
    }

    public SweetField isPending() { return field("is_pending"); }

    public String getSyncDebugInfo() {
        return mSyncDebugInfo;
    }

    public void setSyncDebugInfo(String syncDebugInfo_) {
        mSyncDebugInfo = syncDebugInfo_;
        updateUI();
    }

    public CloudAccountStatusTask.CloudAccountStatusTaskResult getCloudStatus() {
        // Null is returned both when no result was set and when the last one failed, so callers
        // cannot tell these cases apart.
        return (mCloudStatus == null || !mCloudStatus.isSuccess()) ? null : mCloudStatus;
    }

    public void setCloudStatus(CloudAccountStatusTask.CloudAccountStatusTaskResult cloudStatus_) {
        mCloudStatus = cloudStatus_;
        updateUI();
    }

    public AccountStatus status() {
        // Created on first use and kept for the life of this instance; it reads the status column
        // on every check.
        if (mStatus == null) mStatus = new AccountStatus(this);
        return mStatus;
    }

    public SweetField preferencesField() {
        return field("preferences");
    }

    public AccountPreferences preferences() {
        // Created once per instance and bound to this entity's preferences column.
        if (prefs == null) prefs = new AccountPreferences(this);
        return prefs;
    }

    @Override
    public boolean isRevisionTracking() {
        return mRevisionTracking;
    }

    @Override
    public void onBeforeInsert() {
        super.onBeforeInsert();
        // New accounts start current and active, with the current transaction's revision code as
        // their local revision.
        ensureFieldValue("is_current", 1L);
        ensureFieldValue("is_active", 1L);
        ensureFieldValue("local_revision_code", orm().transaction().revisionCode());
    }

    @Override
    public String format(String fieldName, String value) {
        // Names such as is_auto_backup_resource and the calc_ ones have no column of their own and
        // are derived here.
        if ("is_auto_backup_resource".equalsIgnoreCase(fieldName)) {
            // Only an exact stored value of 1 counts as checked.
            boolean isChecked = getFieldLong("is_auto_backup") == 1;
            return UIHelperMG.getCheckResourceString(isChecked);
        } else if ("calc_is_active_resid".equalsIgnoreCase(fieldName)) {
            boolean isChecked = isActive().getBool();
            return UIHelperMG.getCheckResourceString(isChecked);
        } else if ("calc_account_stats_short".equalsIgnoreCase(fieldName)) {
            return status().formatSyncStatsForListing();
        } else if ("login".equalsIgnoreCase(fieldName)) {
            // The login and email branches fall through to return the adjusted value; every other
            // name goes to the superclass.
            if (status().isLocal()) {
                return Rx.string(R.string.msg_local_tap_to_sync);
            } else {
                // For cloud accounts, the dashed login is followed by the owner or guest title in
                // parentheses.
                final String ownership = Rx.string(isOwner().getBool() ? R.string.title_owner : R.string.title_guest);
                value = AccountService.formatLogin(value) + String.format(" (%s)", ownership);
            }
        } else if ("email".equalsIgnoreCase(fieldName)) {
            // An empty or null email displays as a dash.
            if (TextUtils.isEmpty(value)) value = "-";
        } else {
            return super.format(fieldName, value);
        }
        return value;
    }

    public String formatLogin() {
        // Local accounts have a null login, so a fixed label is shown instead.
        return status().isLocal() ? "Local" : AccountService.formatLogin(login().get());
    }

    public String formatLoginAndPermission() {
        return formatField("login");
    }

    public String formatLoginAndId() {
        return formatLogin() + ", " + getId();
    }

    public long getTotalRecordCount() {
        // Counts every row owned by this account across the syncable classes, plus the account row
        // itself, and blocks until the total is known.
        return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("Get total record count") {
            @Override
            public void run() {
                // Account filtering is turned off so that the explicit account_id conditions
                // decide what is counted.
                transaction().setIsFilterByAccount(false);
                long total = 0;
                for (Class<? extends Entity> clazz : orm().syncableClasses()) {
                    long count = orm().countOf(clazz)
                            .where("account_id = ?", id())
                            .get();
                    total += count;
                }
                // the account row itself is counted by its own id
                total += orm().countOf(AccountEntity.class)
                        .where("_id = ?", id())
                        .get();
                promise().set(total);
            }
        }).get();
    }

    public long getCloudRevisionCode() {
        return getFieldLong("cloud_revision_code");
    }

    public long getLocalRevisionCode() {
        return getFieldLong("local_revision_code");
    }

    public Promise<Boolean> updateAxCloud(long axCloud) {
        // Skips the write when the stored value, with null read as 0, already matches, and returns
        // a finished promise.
        if (axCloud == this.cloudRevisionCode().getLong(0L)) {
            return new Promise<Boolean>().finish();
        } else {
            // The value is put into original() as well as written straight to the row by id.
            original().put("cloud_revision_code", axCloud);
            EntityValues cv = new EntityValues();
            cv.put("cloud_revision_code", axCloud);
            return orm().updateNoUndo(AccountEntity.class, cv, "_id = ?", new Object[]{id()}, true);
        }
    }

    public Promise<Boolean> updateAxLocal(long axLocal) {
        // Follows the same pattern as updateAxCloud, for local_revision_code.
        if (axLocal == this.localRevisionCode().getLong(0L)) {
            return new Promise<Boolean>().finish();
        } else {
            original().put("local_revision_code", axLocal);
            EntityValues cv = new EntityValues();
            cv.put("local_revision_code", axLocal);
            return orm().updateNoUndo(AccountEntity.class, cv, "_id = ?", new Object[]{id()}, true);
        }
    }

    public Promise<Boolean> updateListSyncStatus(ListSyncStatus syncStatus) {
        EntityValues values = new EntityValues();
        // Stamps the sync time with the current date in database format.
        values.put("list_synced", FormatHelper.formatDbDate());

        String msg = syncStatus.msg;
        // Without a message, the status text falls back to the success or failure title, chosen by
        // isError.
        if (TextUtils.isEmpty(msg)) {
            msg = Rx.string(syncStatus.isError ? R.string.title_failure : R.string.title_success);
        }
        values.put("sync_status", msg);

        return orm().updateNoUndo(getClass(), values, "_id = ?", new Object[]{id()}, true);
    }

    public Promise<Boolean> clearPassword(String fieldname) {
        SweetField field = field(fieldname);
        // A null or n/a value counts as cleared and resolves true without touching the row;
        // otherwise the named column is set to null.
        if (field.isNull() || TextUtils.equals(field.get(), NA)) {
            return new Promise<Boolean>().set(true);
        } else {
            EntityValues cv = new EntityValues();
            cv.put(fieldname, null);
            return orm().updateNoUndo(AccountEntity.class, cv, "_id = ?", new Object[]{id()}, false);
        }
    }

    @Override
    public boolean ensureCoreFields() {
        return true;
    }

    public void prepareForSync() {
        // Reduces the entity to these columns, so only they remain in its values.
        removeColumnsOtherThan(new String[] {
                "name",
                "email",
                "password",
                "guest_password",
                "is_active",
                "is_owner",
                "preferences"
        });
    }

    /**
     * Only these columns are accepted from cloud data, a narrower set than prepareForSync keeps.
     */
    public Collection<String> getAcceptableFieldsFromCloud() {
        return Arrays.asList(
                "name",
                "email",
                "preferences");
    }
}
