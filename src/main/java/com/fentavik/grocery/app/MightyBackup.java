/*
 * Customizes the generic backup and restore for this app's database. The backup uses the current
 * table names from MightyCompatibility40. Preferences are read and restored through the
 * preferences service instead of a table. Credential fields of accounts are blanked, both in the
 * backed-up records and again after a restore. Restored file names with older model names are
 * mapped back to table names through MightyTableNames. After a restore, onAfterRestoreBackup
 * rebuilds search, cache and undo state, can run a logical schema upgrade, reattaches the account
 * id, waits for the ORM to be ready and triggers a full sync.
 */
package com.fentavik.grocery.app;

import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.DatabaseUpgradeService;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.SchemaEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.StorageDatabaseAdapter;
import com.renvatro.main.SweetBackup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MightyBackup extends SweetBackup implements ModelFields.TaltaLioTableNames {

    /**
     * When true, a restore ends by running the logical upgrade from the schema version stored in
     * the restored data up to DatabaseHelper.DATABASE_VERSION.
     */
    public boolean isSanityChecks = true;

    public MightyBackup(MightyORM orm) {
        super(orm);
        // Replaces the default name mapping, so restore files named after old models resolve to
        // current table names.
        mTableNames = new MightyTableNames();
    }

    public MightyORM orm() {
        return (MightyORM) super.orm();
    }

    @Override
    protected Collection<String> internalCollectTablesForBackup() {
        MightyCompatibility40 compatibility = new MightyCompatibility40();

        // The key set is copied into a HashSet because a HashMap key view rejects add and would
        // remove map entries. The result is the 15 mapped tables plus record_cemetery and schema,
        // minus preferences: 16 names.
        Set<String> result = new HashSet<String>(compatibility.newTables());
        result.add("record_cemetery");
        result.add("schema");
        result.remove("preferences");
        return result;
    }

    @Override
    public boolean canRestoreTable(String tableName) {
        // Preferences are restorable even though they are not in the collected table set, whatever
        // the superclass would decide.
        if (TextUtils.equals(tableName, "preferences"))
            return true;

        return super.canRestoreTable(tableName);
    }

    @Override
    protected boolean canDeleteTableRecords(String tableName) {
        // Rows of the schema table are never cleared by a restore.
        if ("schema".equals(tableName))
            return false;
        return super.canDeleteTableRecords(tableName);
    }

    @Override
    protected EntityList<Entity> collectFetchableTableRecords(String tableName) {
        if (TextUtils.equals("preferences", tableName)) {
            // Preferences are not queried from a table; the service exposes them as an entity
            // list.
            return orm().preferencesService().preferencesAsEntityList().findAll(Entity.class);
        }
        return super.collectFetchableTableRecords(tableName);
    }

    @Override
    public void onBeforeBackupRecords(String tableName, EntityList<Entity> listing) {
        super.onBeforeBackupRecords(tableName, listing);

        if (TextUtils.equals(tableName, "accounts")) {
            // is_registered is set without a hasField check, so every account entity reaching this
            // point must have that field. The other three fields are nulled only when present.
            String[] clearFields = {
                "auth_token",
                "password",
                "guest_password",
            };
            for (Entity e: listing) {
                // Auto-save is switched off on each record before its fields are altered.
                e.setIsAutoSaveEntity(false);
                for (String f: clearFields) {
                    if (e.hasField(f)) {
                        e.field(f).setNull();
                    }
                }
                e.field("is_registered").set(0L);
            }
        }
    }

    @Override
    protected void deleteTableRecords(StorageDatabaseAdapter storage, String tableName) {
        // Preference rows are left in place, since they are restored through the preferences
        // service, not by table inserts.
        if ( ! TextUtils.equals("preferences", tableName))
            super.deleteTableRecords(storage, tableName);
    }

    @Override
    protected void insertRecords(String tableName, EntityList<Entity> listing) {
        if (TextUtils.equals("accounts", tableName)) {
            TestHelper.isToStringFull = true;
            MightyLog.i("Preferences in accounts: restoring account records");
        }

        if (TextUtils.equals("preferences", tableName)) {
            // Each preference record is turned into ContentValues and handed to restoreSettings,
            // one record at a time.
            for (Entity e: listing) {
                orm().preferencesService().restoreSettings(e.values().asContentValues());
                MightyLog.g("TEST: Restore Preferences: %s via MightyBackup", e.values());
                MightyLog.g("TEST: Revision Code old: %s via MightyBackup", SettingsWrapper.getRevisionCodeOfOldVersionPreMG40());
            }
        } else {
            super.insertRecords(tableName, listing);
        }
    }

    /**
     * The steps run in order and each awaited call blocks until done. Undo is cleared only outside
     * tests.
     */
    protected void onAfterRestoreBackup() {
        super.onAfterRestoreBackup();

        ProductEntity.ProductService productService = new ProductEntity.ProductService(orm());
        productService.recreateFullTextIndex().awaitSafe();

        orm().clearCachedOptions();
        ListEntity.clearSortOptionsCache();

        if ( ! TestHelper.isInTests()) {
            orm().clearUndo().awaitSafe();
        }

        RevisionManager.reset();

        SettingsNew.lastEmergencyBackupTimestamp().setCurrentTime();

        MightyLog.g("TEST: Revision Code old: %s via MightyBackup", SettingsWrapper.getRevisionCodeOfOldVersionPreMG40());

        if (isSanityChecks) {
            // Reads the version from the restored data, so older backups get the logical upgrade
            // steps applied to their rows.
            int oldVersion = orm().selectCurrentSchemaVersion();
            int newVersion = DatabaseHelper.DATABASE_VERSION;
            DatabaseUpgradeService upgradeService = new DatabaseUpgradeService(orm());
            upgradeService.onLogicalUpgrade(orm(), oldVersion, newVersion);
        }

        SchemaEntity schema = orm().schema();
        // The account id is captured before the schema field is nulled below. If the schema holds
        // none, the highest account _id is used instead.
        Long accountId = schema.accountId().getLong();
        if (accountId == null) {
            accountId = orm().valueOf("MAX(_id)", AccountEntity.class).get().getLong();
        }

        EntityValues values = new EntityValues();
        values.put("auth_token", null);
        values.put("is_registered", 0L);
        values.put("password", null);
        values.put("guest_password", null);
        // No selection is given, so the credential blanking is meant for every account row, and it
        // is not recorded for undo.
        orm().updateNoUndo(AccountEntity.class, values, null, null, false);
        orm().clearCachedOptions();

        // The schema's account id is cleared and saved, then the ORM's account id is reset and set
        // to the value captured above.
        schema.accountId().setNull();
        orm().transaction().save(schema);
        orm().clearAccountId();
        orm().setAccountId(accountId);

        orm().requestIsReadyToGo().awaitSafe();
    }

    @Override
    protected void notifyUIWhenBackupRestored() {
        super.notifyUIWhenBackupRestored();
        // Sync of all data starts only after the UI has been told the restore finished.
        TaltaLioApp.app().sync().syncAll();
    }

    public static class MightyTableNames extends TableNames {

        @Override
        public String fromFilename(String filename) {
            String result = super.fromFilename(filename);
            MightyCompatibility40 compatibility = new MightyCompatibility40();
            String newTableName = compatibility.newTableFromOldTable().get(result);
            if (newTableName != null) {
                result = newTableName;
            }
            return result;
        }
    }
}
