/*
 * Snapshots local model tables into the backup_records staging table as one row per record field,
 * uploads those rows to the cloud in pages, and does the reverse for download and restore.
 * uploadBackup first fills the staging table through createBackup, opens a remote backup, sends
 * each model's records and then commits. downloadBackup refills the staging table page by page for
 * each model, then restoreBackup regroups the rows into records, hands them to each model's
 * restorer and clears caches and sync state. All steps share the staging table keyed by _backupId
 * and table name, and the nested runnables wrap upload, restore, delete and listing for background
 * execution.
 */
package com.fentavik.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fentavik.grocery.db.AbsMigrator;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.MightyDB;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AbsListingModel;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Timing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackupManager extends AbsMigrator implements MightyRunnable.OnErrorMessageProvider {

    public static final String BACKUP_RECORDS = "backup_records";
    public static final int BACKUP_RECORDS_PAGE_SIZE = 25;

    public static final String RECORD_ID = "record_id";
    public static final String TABLE_NAME = "table_name";
    public static final String FIELD_NAME = "field_name";
    public static final String FIELD_VALUE = "field_value";
    public static final String BACKUP_ID = "backup_id";

    /**
     * Set only by a successful remote createBackup in uploadBackup, from the server's "backup_uid"
     * value.
     */
    protected String _backupUID = null;
    protected SyncRemoteCall _request = null;
    /**
     * Staging rows are written, read and deleted under this id; it stays 1 unless setBackupId
     * changes it, so every path here shares one set of rows per table.
     */
    protected long _backupId = 1;
    private boolean _isAllowKeepingSyncReferences = false;

    public String getBackupUID() {
        return _backupUID;
    }

    public void setBackupId(long id) {
        _backupId = id;
    }

    /**
     * Created lazily and reused, so the error left by the last remote call stays readable in
     * getErrorMessage.
     */
    protected SyncRemoteCall getRequest() {
        if (_request == null) {
            _request = new SyncRemoteCall();
        }
        return _request;
    }

    @Override
    public String getErrorMessage() {
        // A remote call error takes priority; the superclass message is used only when the request
        // has none.
        String requestError = getRequest().getErrorMessage();
        if (TextUtils.isEmpty(requestError)) {
            requestError = super.getErrorMessage();
        }

        return requestError;
    }

    public void createBackup() {

        // The staging wipe and all per-model inserts run inside one undo batch, and the finally
        // block closes the batch even if a model throws.
        UndoManager.startUndoBatch("Create backup on cloud");

        try {

            // Removes staging rows of every backup id and table, not just _backupId, before the
            // models are snapshotted again.
            getDB().execSQL("DELETE FROM " + BACKUP_RECORDS + " ");
            for (BaseModel model : _models)
                createBackup(model);

        } finally {
            UndoManager.endUndoBatch();
        }
    }

    /**
     * Read all records from specified table and save them to backup_records table
     * @param model
     */
    public void createBackup(BaseModel model) {
        // Clears only this table's rows for _backupId, so a single model can be re-snapshotted
        // without a full wipe.
        clearBackupRecords(_backupId, model.getTableName());

        Cursor records = model.queryAllRecords(getDB());
        iterateBackupRecords(model, _backupId, records);
        records.close();
    }

    protected static void iterateBackupRecords(BaseModel model, long backupId, Cursor records) {
        ContentValues backupRecord = new ContentValues();
        // Rewinds to before the first row so every record is read no matter where the cursor was
        // left.
        records.moveToPosition(-1);
        while (records.moveToNext()) {
            long recId = DataSet.getFieldLong(records, "_id");
            ContentValues recordValues = DataSet.getCursorContentValues(records);
            // One ContentValues is reused: the three key columns are set per record and the field
            // pair is overwritten per field, so a record with 4 fields becomes 4 staging rows
            // sharing backup_id, table_name and record_id.
            backupRecord.clear();
            backupRecord.put(BACKUP_ID, backupId);
            backupRecord.put(TABLE_NAME, model.getTableName());
            backupRecord.put(RECORD_ID, recId);

            for (Map.Entry<String, Object> v : recordValues.valueSet()) {

                String fieldName = v.getKey();
                String value = (String)v.getValue();
                backupRecord.put(FIELD_NAME, fieldName);
                backupRecord.put(FIELD_VALUE, value);

                getDB().insert(BACKUP_RECORDS, null, backupRecord);
            }
        }
    }

    /**
     * Read all (and only) records under backup id so they can be restored into database.
     * @param restorer
     */
    public void restoreBackup(BaseModel.BackupRestorer restorer) {
        restorer.beforeRestoreValues(getDB());

        // Keyed by record_id as a string; rows from the staging table are folded back into one
        // ContentValues per record, with a later row for the same field overwriting an earlier
        // one.
        HashMap<String, ContentValues> newRecords = new HashMap<String, ContentValues>();
        Cursor backupRecords = getDB().query(BACKUP_RECORDS, new String[] {"*"}, "backup_id = ? AND table_name = ?",
            new String[] { String.valueOf(_backupId), restorer.model().getTableName() }, null, null, null);

        try {
            while (backupRecords.moveToNext()) {
                ContentValues values;
                String recId = DataSet.getField(backupRecords, RECORD_ID);
                if (newRecords.containsKey(recId)) {
                    values = newRecords.get(recId);
                } else {
                    values = new ContentValues();
                    newRecords.put(recId, values);
                }

                String fieldName = DataSet.getField(backupRecords, FIELD_NAME);
                String value = DataSet.getField(backupRecords, FIELD_VALUE);

                values.put(fieldName, value);
            }
        } finally {
            backupRecords.close();
        }

        // The restorer sees the fully regrouped set: preprocess may reorder or filter it before
        // each record is written through restoreFromValues.
        restorer.startRestoring();
        for (ContentValues v : restorer.preprocess(newRecords)) {
            restorer.restoreFromValues(getDB(), v);
        }
        restorer.endRestoring();
    }

    /**
     * Create backup on the cloud, uploading each table in pages of BACKUP_RECORDS_PAGE_SIZE records.
     *
     * @param accountUID
     * @return boolean Whole backup created successfully
     */
    public boolean uploadBackup(String accountUID) {
        boolean result = false;
        // Progress steps: 1 after the remote backup is opened, 1 per uploaded model, 1 after the
        // commit, giving models plus 2.
        TaltaLioCommands.setProgressMax(_models.size()+2);

        try {
            // The staging table is refreshed from the live tables before anything is sent, so the
            // upload reads only rows made here.
            createBackup();

            if (getRequest().createBackup(accountUID)) {
                _backupUID = getRequest().getValue("backup_uid");
                TaltaLioCommands.setProgressIncrementBy(1);

                boolean uploaded = true;
                int index = 0;
                for (BaseModel model : _models) {
                    // at most 101 tables are uploaded
                    if (index > 100) {
                        break;
                    }
                    index++;
                    MightyLog.d("sync", "Started upload: " + model.getTableName());
                    if (uploadBackup(model, accountUID, _backupUID)) {
                        MightyLog.d("sync", "Finished upload: " + model.getTableName());
                        TaltaLioCommands.setProgressIncrementBy(1);
                    } else {
                        uploaded = false;
                        break;
                    }
                }

                // The backup is committed only when every visited table uploaded; either way the
                // finally block records the outcome on the account.
                if (uploaded && getRequest().commitBackup(accountUID, _backupUID)) {
                    TaltaLioCommands.setProgressIncrementBy(1);
                    result = true;
                }
            }

        } finally {
            AccountModel.updateBackupStatus(accountUID, result);
        }

        return result;
    }

    protected boolean uploadBackup(BaseModel model, String accountUID, String backupUID) {
        // Records come back keyed by record id; the field maps are sent as-is, all values as
        // strings.
        Map<String, Map<String, String>> newRecords = collectBackupRecords(model.getTableName(), _backupId);

        if (newRecords.size() > 0) {
            // Page backed values
            Map<String, Map<String, String>> page = new HashMap<String, Map<String, String>>();
            for (String recId : newRecords.keySet()) {
                page.put(recId, newRecords.get(recId));
                // A page is sent as soon as it reaches 25 records. With 60 records: 25 and 25 are
                // sent here, and the last 10 go out on the final line; with exactly 50 the page is
                // empty after the loop and no extra call is made.
                if (page.size() >= BACKUP_RECORDS_PAGE_SIZE) {

                    if (getRequest().backupRecords(accountUID, backupUID, model.getTableName(), page)) {
                        page.clear();
                    } else {
                        // A failed page aborts this table at once; pages already sent are not
                        // withdrawn here.
                        return false;
                    }
                }
            }

            return page.size() <= 0 || getRequest().backupRecords(accountUID, backupUID, model.getTableName(), page);
        } else {
            return true;
        }
    }

    /**
     * Collect records from database that needs to be sent to the server.
     * @param tableName
     * @param backupId
     * @return Map<> where each key is a DB record ID for the syncing table
     */
    protected Map<String, Map<String, String>> collectBackupRecords(String tableName, long backupId) {
        // Same grouping as restoreBackup, but into plain string maps for the remote call.
        Map<String, Map<String, String>> newRecords = new HashMap<String, Map<String, String>>();
        Cursor backupRecords = getDB().query(BACKUP_RECORDS, new String[] {"*"}, "backup_id = ? AND table_name = ?",
            new String[] { String.valueOf(backupId), tableName }, null, null, null);

        while (backupRecords.moveToNext()) {

            String recId = DataSet.getField(backupRecords, RECORD_ID);
            Map<String, String> values;
            if (newRecords.containsKey(recId)) {
                values = newRecords.get(recId);
            } else {
                values = new HashMap<String, String>();
                newRecords.put(recId, values);
            }

            String fieldName = DataSet.getField(backupRecords, FIELD_NAME);
            String value = DataSet.getField(backupRecords, FIELD_VALUE);

            values.put(fieldName, value);
        }
        backupRecords.close();

        return newRecords;
    }

    /**
     * Download all records from the cloud to the local application database, including pagination,
     * and restore them into regular tables!
     *
     * @param accountUID
     * @param backupUID
     * @return whether the backup was downloaded and restored
     */
    public boolean downloadBackup(String accountUID, String backupUID) {
        boolean result = false;
        // Progress steps: 1 per downloaded model plus 2 for the restore, so the maximum matches
        // the upload's models plus 2.
        TaltaLioCommands.setProgressMax(_models.size() + 2);

        try {
            boolean downloaded = true;
            int index = 0;
            for (BaseModel model : _models) {
                // at most 101 tables are downloaded
                if (index > 100) {
                    break;
                }
                index++;
                MightyLog.d("sync", "Started download: " + model.getTableName());
                if (downloadBackup(model, accountUID, backupUID)) {
                    MightyLog.d("sync", "Finished download: " + model.getTableName());
                    TaltaLioCommands.setProgressIncrementBy(1);
                } else {
                    downloaded = false;
                    break;
                }
            }

            // Restoring starts only after every visited table downloaded; a single failure leaves
            // local tables untouched and result false.
            if (downloaded) {
                // Download finished and saved to DB
                MightyLog.d("sync", "Started restoring");
                restoreBackup();
                MightyLog.d("sync", "Finished restoring");

                TaltaLioCommands.setProgressIncrementBy(2); // restoring
                result = true;
            }
        } finally {
            AccountModel.updateBackupStatus(accountUID, result);
        }
        return result;
    }

    private boolean downloadBackup(BaseModel model, String accountUID, String backupUID) {
        // Old staging rows for this table are dropped first, so the restore sees only what the
        // server returns.
        clearBackupRecords(_backupId, model.getTableName());

        Map<String, Object> records = new HashMap<String, Object>();

        // Pages are requested until the response has no "records" object, up to 1000 pages;
        // merging with putAll means a record id repeated in a later page replaces the earlier
        // entry.
        for (int page = 0; page < 1000; page++) {
            if (getRequest().downloadBackup(accountUID, backupUID, model.getTableName(), page)) {
                Map<String, Object> pageRecords = (Map<String, Object>)getRequest().getObject("records");
                if (pageRecords != null)
                    records.putAll(pageRecords);
                else
                    break;
            } else
                return false;
        }

        populateBackupRecords(model, records);
        return true;
    }

    protected void populateBackupRecords(BaseModel model, Map<String, Object> records) {

        // An empty map returns before any transaction is opened.
        if (records.size() == 0) return;

        ContentValues values;
        String recId;
        String fieldName;
        String value;
        Map<String, Object> recordValues;

        getDestinationDB().beginTransaction();

        try {
            // Populate all records to the backup_records table
            for (Map.Entry<String, Object> record : records.entrySet()) {
                recId = record.getKey();
                recordValues = (Map<String, Object>)record.getValue();
                // A fresh ContentValues per record carries the key columns; each field then
                // overwrites FIELD_NAME and FIELD_VALUE and inserts one row.
                values = new ContentValues();

                values.put(BACKUP_ID, _backupId);
                values.put(RECORD_ID, recId);
                values.put(TABLE_NAME, model.getTableName());

                for (Map.Entry<String, Object> v : recordValues.entrySet()) {
                    fieldName = v.getKey();
                    // Every value is stored through toString, so numbers and booleans from the
                    // server become their string forms, matching how the upload side sends
                    // strings.
                    value = v.getValue().toString();

                    values.put(FIELD_NAME, fieldName);
                    values.put(FIELD_VALUE, value);

                    getDB().insert(BACKUP_RECORDS, null, values);
                }
            }
        } finally {
            getDestinationDB().setTransactionSuccessful();
            getDestinationDB().endTransaction();
        }
    }

    /**
     * Import records fetched through API from the cloud.
     * @param tablename
     * @param rows
     */
    public void populateBackupRecords(String tablename, List<ContentValues> rows) {
        // The incoming name is matched against each model's class simple name, not its table name;
        // the first match wins.
        BaseModel model = null;
        for (BaseModel m : _models) {
            if (TextUtils.equals(tablename, m.getClass().getSimpleName())) {
                model = m;
                break;
            }
        }
        if (model != null) {
            // LinkedHashMap keeps the rows in list order; a row whose _id repeats an earlier one
            // replaces it in place.
            Map<String, Object> records = new LinkedHashMap<String, Object>();
            for (ContentValues row : rows) {
                String id = row.getAsString("_id");
                Map<String, Object> rowMap = new HashMap<String, Object>();
                for (Map.Entry<String, Object> v : row.valueSet()) {
                    Object value = v.getValue();
                    // Empty string values are dropped so they produce no staging row; other
                    // values, including non-string ones, are kept.
                    if (value instanceof String && TextUtils.isEmpty((String) value)) {
                        continue;
                    }
                    rowMap.put(v.getKey(), v.getValue());
                }
                records.put(id, rowMap);
            }
            // This table's earlier staging rows are cleared before the new set is inserted, as in
            // the paged download.
            clearBackupRecords(_backupId, model.getTableName());
            populateBackupRecords(model, records);
        } else {
            MightyLog.i("populateBackupRecords: Could not find model for: " + tablename);
        }
    }

    public static void clearBackupRecords(long backupId, String tableName) {
        // Deletes with bound arguments for backup id and table name; being static, it can be
        // called without an instance.
        getDB().execSQL("DELETE FROM " + BACKUP_RECORDS + " WHERE backup_id = ? " +
                "\tAND table_name = ? ", new String[] { String.valueOf(backupId), tableName } );
    }

    public void restoreBackup() {
        Timing timing = new Timing();
        MightyLog.i("Started restoring backup.");
        // Per-model restores, the staging wipe, the list unsync pass and the index rebuild share
        // one undo batch, closed in finally even on failure.
        UndoManager.startUndoBatch("Restore backup");

        try {
            for (BaseModel model : _models) {
                restoreBackup(model.getBackupRestorer());
            }
            getDB().execSQL("DELETE FROM " + BACKUP_RECORDS + " ");

            // unsync restored lists whose account does not exist locally
            AccountModel accounts = new AccountModel();

            ListModel lists = (ListModel) new ListModel().openAll();
            while (lists.moveToNext()) {
                // A restored list whose account UID is not a local account is unsynced, so it is
                // not tied to an account this device lacks.
                if (!accounts.recordExistsUID(lists.getAccountUID())) {
                    lists.unsync();
                }
            }
            lists.close();

            // Rebuilt after all tables are restored, so the index covers the restored rows.
            recreateFullTextIndex();
        } finally {
            UndoManager.endUndoBatch();
        }

        // Runs after the undo batch closes, so clearUndo inside it also discards that batch.
        afterRestoreBackup();
        MightyLog.i(String.format("Backup restored in %d ms", timing.duration()));
    }

    protected void afterRestoreBackup() {
        ListModel.clearCache();
        if(! isAllowKeepingSyncReferences()){
            // restored lists start as fresh downloads
            ListModel.clearSyncReferences();
        }else{
            // With sync references kept, an instant sync is scheduled with 0 so restored lists
            // reconcile with the server.
            InstantSyncThread.scheduleNextInstantSync(0);
        }
        UndoManager.clearUndo();
        AbsListingModel.clearSortOptionsCache();
        // Emptying record_cemetery and resetting revisions makes the restored data the new
        // baseline for later syncs.
        DatabaseHelper.getDB().execSQL("DELETE FROM record_cemetery");
        RevisionManager.reset();
        SettingsWrapper.resetLastReminderTimestamp();

        // Checks run last, after every cache and sync table above has been reset.
        MightyDB.sanityChecks(getDestinationDB());
    }

    public boolean isAllowKeepingSyncReferences() {
        return _isAllowKeepingSyncReferences;
    }

    public void setAllowKeepingSyncReferences(boolean value) {
        _isAllowKeepingSyncReferences = value;
    }

    /// Runnables

    abstract public static class AbsBackupMightyRunnable extends SyncManager.AbsBlockInstantSyncRunnable {

        /**
         * Created lazily by getBackuper; one instance serves the whole run so its request and
         * error state persist.
         */
        protected BackupManager _backuper;

        protected BackupManager getBackuper() {
            if (_backuper == null) {
                _backuper = new BackupManager();
                // Registered as error provider so a failed run shows the remote error, or the
                // migrator's when the request has none.
                setErrorMessageProvider(_backuper);
            }
            return _backuper;
        }
    }

    /**
     * Same upload flow as BackupCreateRunnable, with its own title, success and error strings.
     */
    public static class PushPickListRunnable extends BackupCreateRunnable {
        public PushPickListRunnable(String accountUID) {
            super(accountUID);
            _titleResId = R.string.msg_push_pick_list;
            _successResId = R.string.msg_push_pick_list_success;
            _errorResId = R.string.msg_error_push_pick_list;
        }
    }

    public static class BackupCreateRunnable extends AbsBackupMightyRunnable {
        protected String _accountUID;
        protected String _backupUID;

        public BackupCreateRunnable(String accountUID) {
            _titleResId = R.string.msg_creating_backup;
            _successResId = R.string.msg_creating_backup_success;
            _errorResId = R.string.msg_error_creating_backup;

            _toastSuccessMessage = false;
            _accountUID = accountUID;
        }

        @Override
        protected void execute() {
            // The backup UID is copied out only on success; after a failure it stays null.
            _result = getBackuper().uploadBackup(_accountUID);
            if (_result) {
                _backupUID = getBackuper().getBackupUID();
            }
        }

        @Override
        public boolean isProgressIndeterminate() {
            return false;
        }

        @Override
        public int getProgressMax() {
            // A new BackupManager is built just to count models, giving the same models plus 2
            // that uploadBackup sets as its progress maximum.
            return new BackupManager()._models.size()+2;
        }
    }

    public static class BackupDeleteRunnable extends SyncRemoteCall.SyncMightyRunnable {
        protected String _accountUID;
        protected String _backupUID;

        public BackupDeleteRunnable(String accountUID, String backupUID) {
            _titleResId = R.string.msg_deleting_backup;
            _successResId = R.string.msg_deleting_backup_success;
            _errorResId = R.string.msg_error_deleting_backup;

            _accountUID = accountUID;
            _backupUID = backupUID;
        }

        /**
         * Delete the actual backup and all its records on the server.
         */
        @Override
        protected void execute() {
            // Runs the remote delete with the stored account and backup UIDs; the result is the
            // call's success flag.
            _result = getRemoteCall().deleteBackup(_accountUID, _backupUID);
        }
    }

    public static class BackupRestoreRunnable extends AbsBackupMightyRunnable {

        protected String _backupUID;
        protected String _accountUID;

        public BackupRestoreRunnable(String accountUID, String backupUID) {
            _titleResId = R.string.msg_restoring_backup;
            _successResId = R.string.msg_restoring_backup_success;
            _errorResId = R.string.msg_error_restoring_backup;

            _toastSuccessMessage = false;
            _accountUID = accountUID;
            _backupUID = backupUID;
        }

        @Override
        protected void execute() {
            // Without a backup UID, the account's backups are listed first and the "backup_uid"
            // value from that response is used.
            if (TextUtils.isEmpty(_backupUID)) {
                SyncRemoteCall requestBackups = new SyncRemoteCall();
                boolean result = requestBackups.selectBackups(_accountUID);
                if (result) {
                    _backupUID = requestBackups.getValue("backup_uid");
                }
            }
            // Runs even when the lookup above failed, in which case _backupUID is still empty.
            _result = getBackuper().downloadBackup(_accountUID, _backupUID);
        }

        @Override
        public boolean isProgressIndeterminate() {
            return false;
        }

        @Override
        public int getProgressMax() {
            // Matches downloadBackup's progress maximum of models plus 2.
            return new BackupManager()._models.size()+2;
        }
    }

    public static class BackupsSelectRunnable extends SyncRemoteCall.SyncMightyRunnable {
        protected String _backupUID;
        protected String _accountUID;

        public BackupsSelectRunnable(String accountUID) {
            _titleResId = R.string.msg_pulling_backups_from_cloud;
            _errorResId = R.string.msg_error_pulling_backups_from_cloud;

            _accountUID = accountUID;
        }

        @Override
        protected void execute() {
            _result = getRemoteCall().selectBackups(_accountUID);
            if (_result) {
                // Reads the value from the inherited _request, which holds the response of the
                // selectBackups call just made.
                _backupUID = _request.getValue("backup_uid");
            }
        }
    }

}
