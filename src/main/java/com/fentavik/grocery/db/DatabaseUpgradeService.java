/*
 * Runs after the database is opened, inside the caller's transaction, and brings data and settings
 * up to schema version 187. It tells apart three cases: a fresh install, a normal upgrade, and a
 * stored version left behind by an interrupted upgrade. On an upgrade it writes an upgrade backup
 * first, then runs the version-gated steps in onLogicalUpgradeInTransaction, repairs accounts, and
 * only then writes the new version into the schema table; a fresh install just writes the version.
 * The stored version is read again at the end, so a failed step leaves it unchanged and the whole
 * sequence runs again on the next open. Other helpers rename locale-specific lists, seed system
 * units and create a default groceries list.
 */
package com.fentavik.grocery.db;

import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.services.AccountHealth;
import com.fentavik.grocery.services.AccountValidator;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.sync.BackupService;
import com.fentavik.sync.MightyBackupFileNames;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.SQLiteSQLExecutor;
import com.renvatro.main.RenvaTro;

/**
 * Implements the model-field constant interfaces so their names can be used unqualified; database
 * work goes through the inherited orm().
 */
public class DatabaseUpgradeService extends MightyORMService 
implements AnalyticsConsts, ModelFields.AccountModelFields, ModelFields.AccountStatusConsts, ModelFields.ItemModelFields {


    public DatabaseUpgradeService(RenvaTro orm) {
        super(orm);
    }

    /**
     * Set as the terminal message in debug builds when the stored schema version is not 187,
     * asking the user to share the upgrade backup written during the upgrade.
     */
    final String UPGRADE_ERROR_MSG = "Application has not upgraded as expected. "
            + "Please contact support at help@support.example and send backup for investigation:"
            + "\n\nSettings > Backup > Share backup > upgrade-to-... > help@support.example";

    /**
     * The caller must already be in a transaction, which shouldBeInTransaction checks. The method
     * reads the dbOpener flags isCreated, isUpgraded, oldVersion and newVersion, and may rewrite
     * them before the upgrade branch uses them.
     */
    public void onAfterDatabaseOpen() {
        orm().shouldBeInTransaction();
        // # Upgrades we could detect, react.
        if (orm().dbOpener().isTestingOldVersions()) return;
        // ## Upgrade package / Crash during upgrade
        int oldV = orm().selectCurrentSchemaVersion();
        // Example: the stored version is 150 and the opener reports neither created nor upgraded.
        // The opener is rewritten to an upgrade from 150 to 187, so the upgrade branch below
        // replays every step whose boundary lies above 150.
        if (!orm().dbOpener().isCreated && !orm().dbOpener().isUpgraded && oldV != 187) {
            // Schema version mismatch without create/upgrade: a previous upgrade was interrupted.
            // Mark as upgraded so the upgrade routines are run again.
            orm().dbOpener().isUpgraded = true;
            orm().dbOpener().oldVersion = oldV; orm().dbOpener().newVersion = 187;
            MightyLog.e("DEBUG: onAfterDatabaseOpen: interrupted upgrade %s", GenericUtils.stacktrace());
            // The blocking message is set only in debug builds; release builds only log.
            if (GenericUtils.isDebugBuild()) {
                orm().setTerminalMessage(UPGRADE_ERROR_MSG);
            }
        }
        /*
        * On upgrade, step 1: backup!
        * */
        if (orm().dbOpener().isUpgraded) {
            // The backup is taken before any migration step runs, so the pre-upgrade data is what
            // gets saved.
            BackupService backupService = orm().backupService();
            MightyBackupFileNames fm = backupService.fileManager();
            fm.upgradeToNewBackupPath();
            //Without sync lock
            backupService.setNeedsSyncLock(false);
            {
                // Waits on the backup promise, so migration does not begin while the backup is
                // still being written.
                backupService.createUpgradeBackup().awaitSafe();
            }
            // * Upgrade
            onLogicalUpgrade(orm(), orm().dbOpener().oldVersion, orm().dbOpener().newVersion);
            // Stores that started below 184 get an extra check that re-applies the raw SQL updates
            // from 150 on when the items table lacks target_qty.
            if (orm().dbOpener().oldVersion < 184) {
                ensureUpgradeAfter150();
            }
        } else if (orm().dbOpener().isCreated){
            // A fresh database only needs its version written.
            onLogicalCreate(orm(), orm().dbOpener().newVersion);
        }

        // ## Verify the result
        int newV = orm().selectCurrentSchemaVersion();
        // Read again after all the work above. If a migration step threw, onLogicalUpgrade skipped
        // the version update, so the mismatch is logged here as well.
        if (newV != 187) {
            MightyLog.e("DEBUG: onAfterDatabaseOpen: interrupted upgrade %s", GenericUtils.stacktrace());
            if (GenericUtils.isDebugBuild()) {
                orm().setTerminalMessage(UPGRADE_ERROR_MSG);
            }
        }
    }

    private void onLogicalCreate(MightyORM orm, int newVersion) {
        updateSchemaVersion(orm, newVersion);
        //
        MightyLog.g("onLogicalCreate schema.version: %s", orm.schema().schemaVersion());
    }

    /**
     * The update has no WHERE clause and sets the version on every row of the schema table; the
     * 164 step rebuilds that table as a single row.
     */
    void updateSchemaVersion(RenvaTro orm, long newVersion) {
        MightyLog.g("Update schema.version to %s", newVersion);
        orm.execSQL("UPDATE schema SET schema_version = ?", new Object[]{ newVersion });
    }

    /**
     * Exceptions from the migration steps are logged and swallowed. Account repair still runs, but
     * the schema version is bumped only when every step finished, so the next open sees an
     * interrupted upgrade and runs the steps again.
     */
    public void onLogicalUpgrade(RenvaTro orm, long oldVersion, long newVersion) {
        boolean isMigrated = false;
        try {
            onLogicalUpgradeInTransaction(orm, oldVersion, newVersion);
            isMigrated = true;
        } catch (Exception ex) {
            MightyLog.e("Exception during LogicalUpgrade from %s to %s : %s", oldVersion, newVersion, ex);
        }
        //
        AccountHealth health = new AccountHealth(orm());
        health.fixAll().awaitSafe();
        //
        if (isMigrated) updateSchemaVersion(orm, newVersion);
    }

    /**
     * Each block runs only when the upgrade crosses its boundary, that is, oldVersion at or below
     * N-1 and newVersion at least N. For example, 150 to 187 runs the 164, 169 and 187 blocks but
     * skips 97, 120, 140, 147 and 148. Any exception escapes to onLogicalUpgrade and stops the
     * blocks after it.
     */
    protected void onLogicalUpgradeInTransaction(RenvaTro orm, long oldVersion, long newVersion) {
        MightyLog.g("DB Logical Upgrade from %s to %s via DatabaseUpgradeService", oldVersion, newVersion);
        //
        // populatePickListFromShoppingList
        if (oldVersion <= 96 && newVersion >= 97) {
            populatePickListFromShoppingList();
        }
        // rebuild full-text index
        if (oldVersion <= 119 && newVersion >= 120) {
            ProductEntity.ProductService productService = new ProductEntity.ProductService(orm);
            productService.recreateFullTextIndex().awaitSafe();
        }
        // Option - for lite version don't show Ads for premium features
        if (oldVersion <= 139 && newVersion >= 140) {
            if (GroceryProvider.isLiteVersion()) {
                SettingsWrapper.setAskedIfWantAdsForPremiumFeatures(false);
            }
        }
        // Automatic picks are turned off and sort by name is turned on. Cart separator and aisle
        // grouping get defaults only when no value was stored for them.
        if (oldVersion <= 146 && newVersion >= 147) {
            SettingsNew.isKeepAutomaticPicks().set(false);
            if (!SettingsWrapper.containsSetting("cartSeparator")) {
                SettingsWrapper.setCartSeparator(false);
            }
            if (!SettingsWrapper.containsSetting("aisleGrouping")) {
                SettingsWrapper.setAisleGrouping(true);
            }
            SettingsWrapper.setSortByName(true);
        }
        if (oldVersion <= 147 && newVersion >= 148) {
            // Stores 77 as the last version code. When the check below reads it back, 77 is under
            // 88, so the default list type becomes shopping.
            SettingsWrapper.setLastVersionCode(77);
        }
        // Users coming from version codes below 88 get listType = shopping
        int oldVc = SettingsWrapper.getLastVersionCode();
        // Not gated by schema version, so this check runs on every upgrade. A code of 0 or below
        // is skipped.
        if (oldVc > 0 && oldVc < 88) {
            SettingsWrapper.setDefaultListType("shopping");
        }
        if (oldVersion <= 163 && newVersion >= 164) {
            // The schema table is reset to one row with _id 1 and version 0, then given the
            // revision code read from settings. The real version is written later by
            // updateSchemaVersion.
            long oldRevisionCode = SettingsWrapper.getRevisionCodeOfOldVersionPreMG40();
            orm.execSQL("DELETE FROM schema");
            orm.execSQL("INSERT INTO schema (_id, schema_version) VALUES(1, 0)");
            orm.execSQL("UPDATE schema SET revision_code = ?", new Object[] {oldRevisionCode});
            // assign all records to a single account
            assignRecordsToAccountUpgradingTo40(oldRevisionCode);
        }
        if (oldVersion <= 168 && newVersion >= 169) {
            // Clears list account links, deletes the system list with _id 3, turns list 1 into the
            // anylist type with no aisle config, and resets item group_sort and product default
            // and aisle names.
            orm.execSQL("UPDATE lists SET account_uid = null");
            orm.execSQL("DELETE FROM lists WHERE _id = 3 AND is_system = 1");
            orm.execSQL("UPDATE lists SET listtype = ?, aislesconfig_id = null WHERE _id = 1", new Object[]{ "anylist" });
            orm.execSQL("UPDATE lists SET is_anylist = 0");
            orm.execSQL("UPDATE lists SET aislesconfig_id = null WHERE aislesconfig_id = 1");
            orm.execSQL("UPDATE items SET group_sort = 10 WHERE group_sort <> 10");
            orm.execSQL("UPDATE products SET default_name = null, aisle_name = null WHERE default_name IS NOT NULL OR aisle_name IS NOT NULL");
            // Lists of non-system list types are not system lists.
            orm.execSQL("UPDATE lists SET is_system = 0 WHERE listtype IN (??1)", new Object[]{ ListTypeModel.LISTTYPES_NON_SYSTEM });
            // Every account's auth token is replaced with the same fixed marker value.
            orm.execSQL("UPDATE accounts SET auth_token = ?", new Object[] { "upgraded" });
            // Don't keep passwords
            {
                EntityValues v = new EntityValues();
                v.put("password", null);
                v.put("guest_password", null);
                orm.updateNoUndo(AccountEntity.class, v, null, null, false);
            }
            // Pick up the recommended defaults
            SettingsNew.pollIntervalSec().setDefault();
            SettingsNew.pollIntervalIdleSec().setDefault();
        }
        //
        if (oldVersion <= 186 && newVersion >= 187) {
            // Runs inside the same try as the earlier steps, so an exception here also leaves the
            // version unwritten.
            AccountValidator accountValidator = new AccountValidator();
            accountValidator.validateAll();
        }
        //
        String label = String.format("%s > %s", oldVersion, newVersion);
        Analytics.trackAction("Cloud Action", "Data upgrade", label);
    }

    /**
     * Decides whether the 150+ schema is present by checking for a target_qty column in a one-row
     * items query with account filtering off. If the column exists, the method returns without
     * changing anything.
     */
    void ensureUpgradeAfter150() {
        {
            EntityList<ItemEntity> list = (EntityList) orm().select(ItemEntity.class)
                    .setIsFilterByAccount(false)
                    .where("_id = 1", null)
                    .get();
            if (list.columns().contains("target_qty")) {
                return;
            }
            MightyLog.i("Ensuring database upgrade 150+");
        }
        //
        SQLiteSQLExecutor exec = new SQLiteSQLExecutor(orm().db());
        // Ignoring exceptions lets later statements run even when an earlier one fails, for
        // example because its change is already there.
        exec.setIgnoreExceptions(true);
        // re-apply the schema updates from version 150 on
        exec.execUpdates(Rx.raw(R.raw.updates), "-- VERSION ", 150, -1);
    }

    /**
     * Moves all syncable data into one account. With no accounts it creates a blank one; with
     * exactly one it reuses it and marks it pending and ok; with two or more it marks them all old
     * and creates an aggregate account.
     */
    private void assignRecordsToAccountUpgradingTo40(long maxRevisionCode) {
        Long accountId;
        EntityList<AccountEntity> accounts = (EntityList) orm().select(AccountEntity.class).get();
        if (accounts.size() == 0) {
            // A null name skips the rename in createBlankAggregatorAccount, so this account keeps
            // the default name and status from creation.
            accountId = createBlankAggregatorAccount(null);
        } else if (accounts.size() == 1) {
            AccountEntity account = accounts.get(0);
            accountId = account.getId();
            account.isPending().set(true);
            account.status().setOk();
            orm().transaction().save(account);
        } else {
            // mark existing accounts as old
            EntityValues v = new EntityValues();
            v.put("status", "old");
            Promise p = orm().update(AccountEntity.class, v, null, null);
            p.awaitSafe();
            // create an aggregate account for the upgraded data
            accountId = createBlankAggregatorAccount(Rx.string(R.string.title_upgraded_account));
        }
        // assign all syncable records to the account
        for (Class<? extends Entity> entityCls : orm().syncableClasses()) {
            // Table names come from a sample instance of each syncable class, and every row in
            // each table gets the chosen account_id.
            Entity sample = orm().sampleOf(entityCls);
            String query = String.format("UPDATE %s SET account_id = ? ", sample.getTableName());
            orm().storage().execSQL(query, new Object[]{ accountId });
        }
        for (Class<? extends Entity> entityCls : orm().syncableClasses()) {
            Entity sample = orm().sampleOf(entityCls);
            // Revision codes that are null or outside 1..maxRevisionCode are reset to 1. With a
            // max of 500: null becomes 1, 0 becomes 1, 700 becomes 1, and 300 is left as is.
            String query = String.format("UPDATE %s SET revision_code = 1 WHERE revision_code IS NULL "
                            + "\tOR revision_code < 1 "
                            + "\tOR revision_code > ?"
                    , sample.getTableName());
            orm().storage().execSQL(query, new Object[]{ maxRevisionCode });
        }
        // Makes the chosen account the ORM's current account.
        orm().setAccountId(accountId);
    }

    /**
     * Creates an account without importing products, then wipes whatever data creation added. Only
     * a non-empty name also renames it and sets its status to aggregate.
     */
    private Long createBlankAggregatorAccount(String accName) {
        AccountCreateService accService = new AccountCreateService(orm());
        accService.isImportProducts = false;
        AccountEntity account = (AccountEntity)accService.createAccount().get();
        // wipe out the new account's data
        orm().accountService().wipeOutAccountData(account, false).awaitSafe();
        //
        if (!TextUtils.isEmpty(accName)) {
            account.name().set(accName);
            account.status().set("aggregate");
            orm().transaction().save(account);
        }

        Long accountId = account.getId();
        return accountId;
    }

    /**
     * For each linked item, copies its non-empty history and link fields onto the linked product
     * with the same fullname in the item's account. Account filtering is turned off, so items from
     * every account are covered.
     */
    public void populatePickListFromShoppingList() {
        orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Populate Pick List from Shopping list") {
            @Override
            public void run() {
                transaction().setIsFilterByAccount(false);
                //
                CursorBrowser<AbsItemEntity> items = (CursorBrowser<AbsItemEntity>)orm().select(AbsItemEntity.class)
                        .where("is_linked = 1", null)
                        .asBrowser();
                try {
                    for (AbsItemEntity item: items) {
                        String fullNamePK = (String)item.getField("fullname");
                        EntityValues values = new EntityValues();
                        for (String fieldname: ModelFields.ItemModelConsts.HISTORY_AND_LINK_COPY_FIELDS) {
                            String value = (String)item.getField(fieldname);
                            if (!TextUtils.isEmpty(value)) {
                                values.put(fieldname, value);
                            }
                        }

                        // Items with an empty fullname, or with no non-empty field to copy, are
                        // skipped.
                        if (values.size() > 0 && fullNamePK!= null && !TextUtils.isEmpty(fullNamePK)) {
                            // A failing product update is printed and the loop moves on to the
                            // next item.
                            try {
                                orm().updateNoUndo(ProductEntity.class, values, "fullname = ? AND is_linked = 1 AND account_id = ?", new Object[] { fullNamePK, item.accountId() }, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even when the loop
                    // throws.
                    items.close();
                }
            }
        }).awaitSafe();
    }

    /**
     * Renames the any-list and favorites list to the current locale's titles with undo off. It
     * returns the transaction promise without waiting on it.
     */
    public Promise<Boolean> ensureLocaleSpecificDatabaseRecords() {
        Promise<Boolean> p = orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Ensure locale-specific records") {
            @Override
            public void run() {
                transaction().setIsAllowUndo(false);
                // -- Any list
                {
                    String name = Rx.string(R.string.title_any_list);
                    orm().update(ListEntity.class, "name", name, "_id = ?", new Object[]{ orm().anyListId() });
                }
                // -- Favorites
                {
                    String name = Rx.string(R.string.title_favorites);
                    orm().update(ListEntity.class, "name", name, "_id = ?", new Object[]{ orm().favoritesListId() });
                }
            }
        });

        return p;
    }

    public void unitsSanityCheck() {
        // Check if units are populated
        long count = (Long)orm().countOf(UnitEntity.class).where("is_system = 1", null).get();
        if (count <= 0) {
            UnitEntity.UnitsService unitService = orm().unitsService();
            unitService.importUnits(unitService.getUnitsResId(), true).awaitSafe();
        }
    }

    public boolean hasAnyShoppingList() {
        // True when at least one list has a shopping or master list type.
        long count = (Long)orm().countOf(ListEntity.class)
                .where("listtype IN (??1)", new Object[]{ ListTypeModel.LISTTYPES_SHOPPING_AND_MASTER })
                .get();
        return (count > 0);
    }
    protected void populateListsByLocaleCountry() {
        // Shopping list for groceries
        {
            // Creates a single groceries shopping list with order_idx -1024 and waits for it to be
            // created.
            orm().newEntity(ShoppingListEntity.class, new RenvaTro.EntityCreator<ShoppingListEntity>() {
                @Override
                public void populate(ShoppingListEntity list) {
                    list.setName(Rx.string(R.string.title_groceries));
                    list.setField("order_idx", -1024);
                }
            }).get();
        }

    }
}
