/*
 * Wraps one SQLite table as a cursor-backed record set whose current row can be read and edited
 * field by field. Reads go through getField, which prefers pending edits over cursor values;
 * writes go through setField, which keeps edits in one pending set for a new or single-row record,
 * or in a per-id map when the cursor holds several rows. A transaction depth counter decides when
 * commit actually inserts or updates rows, after removing "calc_" fields. Every open funnels
 * through internalOpen, which closes the previous cursor, clears pending state and re-registers
 * content observers that queue a requery while listening is on. Listener callbacks keep bound
 * views in step with cursor, record and field changes.
 */
package com.fentavik.grocery.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;

import com.taltalio.lib.ActivityStateListeners;
import com.taltalio.lib.SimpleContentObserver;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * Subclasses supply getTableName and may override the hooks for reading, changing, formatting,
 * observer registration and opening. The constructor calls create(), so each instance starts with
 * no cursor and one open transaction level.
 */
abstract public class DataSet extends DatabaseGuest implements BaseColumns,
        ActivityStateListeners.OnActivityStateListener {
    /**
     * "*" returns every column of the table; subclasses can return a narrower array from
     * getDefaultProjection.
     */
    protected static String[] DEFAULT_PROJECTION = new String[] { "*" };
    public static final String _NAME = "name";
    public static final String _CODE = "code";
    /**
     * Shared by all instances: raised in addContentObserverFor, lowered in
     * unregisterContentObservers, and read only for log messages.
     */
    public static int _observerCount = 0;

    public class BindingParameters {
        public boolean isEditable = true;
    };

    public interface OnDataSetChangeListener {
        void onChangedDataset(DataSet dataset);
    }

    /**
     * recId is the id of the record that was just committed.
     */
    public interface OnRecordChangeListener {
        void onUpdatedRecord(DataSet dataset, long recId);
    }

    public interface OnCursorUpdateListener {
        void onUpdatedCursor(Cursor cursor);
    }

    /**
     * Called from internalAfterCursorReread after every open, attach, insert reread and requery,
     * and the cursor passed may be null.
     */
    public interface OnCursorReopenListener {
        void onReopenedCursor(Cursor cursor);
    }

    public interface OnShowFieldListener {
        void onShowField(DataSet dataSet, String fieldName);
    }

    abstract public String getTableName();

    /**
     * Set by open(DataSetSelector) and left in place by the other open calls.
     */
    protected DataSetSelector _selector = null;
    /**
	 * SQLite results.
	 */
    private Cursor _cursor;
    /**
     * Field name to format string, applied by getFieldDisplayValue through FormatHelper.formatAs;
     * any key here also makes isNumericKeyPad return true.
     */
    private HashMap<String, String> _fieldFormatting = new HashMap<String, String>();
    /**
	 * Pending changes of the current record.
	 */
    private ContentValues _changedValues = new ContentValues();
    /**
	 * Key = recordId. Values are array of edits
	 */
    private HashMap<Long, ContentValues> _multiChangedValues = new HashMap<Long, ContentValues>();
    /**
	 * Records whose pending edits have already been committed
	 */
    private HashSet<Long> _multiCommittedIds = new HashSet<Long>();

    /**
	 * Fields currently being changed; nested changes of the same field are ignored.
	 */
    private HashMap<String, Integer> _changingFields = new HashMap<String, Integer>();

    /**
	 * When one field is changed, other fields (maybe calculated) also should
	 * change
	 */
    private HashMap<String, ArrayList<String>> _dependentFields = new HashMap<String, ArrayList<String>>();

    /**
	 * Support nested transactions. Only when level=0, the record is persisted
	 * to database. For each transaction level should exist one commit.
	 */
    private int _inTransactionDepth = 0;
    /**
	 * Listen any database changes and auto-requery
	 */
    private ArrayList<DataSetContentObserver> _contentObservers = new ArrayList<DataSetContentObserver>();
    /**
     * Set once onRegisterContentObservers has run for the current cursor, so registration happens
     * at most once until unregisterContentObservers clears it.
     */
    private boolean _registeredContentObservers = false;
    private OnShowFieldListener _showFieldListener = null;
    private OnCursorReopenListener _cursorReopenListener = null;
    private OnCursorUpdateListener _cursorUpdatedListener = null;
    /**
	 * Listen any database changes and auto-requery
	 */
    private boolean _isListenToChanges = false;
    /**
     * When true, onUpdate hands the UPDATE to TaltaLioCommands.doTaskInBackground instead of
     * running it on the caller's thread.
     */
    private boolean _backgroundQueries = false;
    /**
     * When true, every effective setField ends with commit(); subclasses can clear it to batch
     * edits until an explicit commit.
     */
    protected boolean _isAutoCommit = true;

    /**
     * When true, commit still walks pending edits and notifies record listeners, but no insert or
     * update reaches the database.
     */
    public boolean _isNoDatabaseCommits = false;
    /**
     * True while the cursor came from attachTo; close then leaves that cursor open for its owner
     * and only drops the reference.
     */
    protected boolean _isAttached = false;
    private OnRecordChangeListener _recordUpdateListener;
    public DataSet.BindingParameters _bindingParams = new DataSet.BindingParameters();

    /**
     * The base returns an empty array and nothing in this class reads it.
     */
    public String[] getNullableFields() {
        return new String[0]; // override me
    }

    /**
     * create() leaves the transaction depth at 1, so edits on a new record pile up in
     * _changedValues until one extra commit() brings the depth to 0 and inserts them.
     */
    public DataSet() {
        create();
    }

    public Cursor getCursor() {
        return _cursor;
    }

    public int getCount() {
        // A data set with no cursor reports 0 rows.
        return (getCursor() != null ? getCursor().getCount() : 0);
    }

    public boolean isValidRecord() {
        // As a side effect, a cursor still before its first row is moved onto row 0, so fields can
        // be read right after an open without moving first.
        return _cursor != null && !_cursor.isClosed() && _cursor.getCount() > 0
                && (_cursor.getPosition() >= 0 || _cursor.moveToFirst());
    }

    /**
	 * Fields that are saved even when their value did not change
	 */
    protected ArrayList<String> _ensureChangedFields = new ArrayList<String>();

    /**
     * Set lazily to a random long by the first DataSetContentObserver.getTag call and then shared
     * by all observers of this data set, so DataSetChangeTracker sees one key per data set.
     */
    protected Long _datasetTag = null;

    /**
     * Observes one Uri; on a change it queues a requery of the outer data set under the data set's
     * tag instead of requerying at once.
     */
    protected class DataSetContentObserver extends SimpleContentObserver {
        int _rand = new Random().nextInt();
        Uri _uri;

        public DataSetContentObserver(final Uri uri) {
            this._uri = uri;
        }

        public Long getTag() {
            if (_datasetTag == null) {
                _datasetTag = new Random().nextLong();
            }
            return _datasetTag;
        }

        /**
         * Two observers match when their Uris are equal or both null; addContentObserverFor uses
         * this to skip duplicates.
         */
        public boolean sameAs(DataSetContentObserver o) {
            boolean same = false;
            if (o != null) {
                if (_uri == null && o._uri == null) {
                    same = true;
                } else if (_uri != null) {
                    same = _uri.equals(o._uri);
                }
            }
            return same;
        }

        @Override
        public void onChange(boolean selfChange) {
            // In a closed state the change is only logged; otherwise the requery is queued only
            // while listening is on.
            if (isClosed()) {
                MightyLog.d("refresh", "onChange called for closed cursor");
            } else if (_isListenToChanges && !isClosed()) {
                // The requery is handed to DataSetChangeTracker keyed by this data set's tag, so
                // the tracker decides when it runs rather than this callback.
                DataSetChangeTracker.add(getTag(), new Runnable() {
                    @Override
                    public void run() {
                        String message = String.format("Requery for %s due to %s, tag=%d",
                                DataSet.this.getClass().getSimpleName(), _uri.toString(), _datasetTag);
                        MightyLog.d("refresh", message);
                        DataSet.this.requery();
                    }
                });

            }
        }
    };

    public void registerContentObservers() {
        // Registers only with a cursor present, only once per open, and only while listening is
        // on; internalAfterCursorReread calls this after every open and setListenToChanges calls
        // it when listening is switched on.
        if (_cursor != null && !_registeredContentObservers && _isListenToChanges) {
            synchronized (_contentObservers) {
                onRegisterContentObservers();
                _registeredContentObservers = true;
            }
        }
    }

    /**
     * Subclasses call addContentObserverFor here for each Uri whose changes should trigger a
     * requery.
     */
    protected void onRegisterContentObservers() {
        // override me
    }

    protected void addContentObserverFor(final Uri uri) {
        // Null Uris and Uris already observed are skipped; otherwise the observer is stored,
        // registered through DatabaseHelper and counted once.
        if (uri != null) {
            DataSetContentObserver observer = new DataSetContentObserver(uri);
            for (DataSetContentObserver o : _contentObservers) {
                if (observer.sameAs(o)) {
                    // already existing this content observer
                    return;
                }
            }
            addContentObserverFor(observer);
            DatabaseHelper.registerContentObserver(uri, observer);
            _observerCount++;
            MightyLog.d("debug", "Registered Content Observer, tag = " + observer.getTag() + ", count = "
                    + _observerCount + ", listen to " + uri);
        }
    }

    protected void addContentObserverFor(DataSetContentObserver observer) {
        _contentObservers.add(observer);
    }

    private void unregisterContentObservers() {
        // Unregisters each stored observer, then clears the list and the flag so the next open can
        // register afresh.
        if (_registeredContentObservers) {
            synchronized (_contentObservers) {
                for (DataSetContentObserver o : _contentObservers) {
                    MightyLog
                            .d("debug", "Removed Content Observer, tag = " + o.getTag() + ", count = " + (_observerCount - 1));
                    DatabaseHelper.unregisterContentObserver(o);
                    _observerCount--;
                }
                _contentObservers.clear();
                _registeredContentObservers = false;
            }
        }
    }

    public void close() {
        // Observers go first, then the cursor is closed unless attached, reported released,
        // nulled, and the cursor listener receives null. With no cursor only the observers are
        // dropped.
        unregisterContentObservers();
        if (_cursor != null) {
            if (!_isAttached) {
                _cursor.close();
            }
            ResourceAllocationTracker.closed(_cursor);
            _cursor = null;
            notifyCursorChanged();
        }
    }

    public DataSet attachTo(Cursor cursor) {
        // The flag is set before internalOpen so close() and later opens leave this externally
        // owned cursor open.
        _isAttached = true;
        return internalOpen(cursor);
    }

    public void detach() {
        // close runs while the flag is still set, so the attached cursor is released but not
        // closed.
        close();
        _isAttached = false;
    }

    /**
	 * Hook to adjust the value returned by getField.
	 */
    public String onGetFieldValue(DataSet dataSet, String fieldName, String value) {
        return value;
    }

    public String onBeforeChangeField(String fieldName, String value) {
        // Receives the value after empty strings were turned into null; whatever it returns is
        // what gets stored.
        return value;
    }

    /**
	 * Override in the descendant
	 */
    protected boolean onFieldChanged(DataSet dataSet, String fieldName, String oldValue, String newValue) {
        // override me
        return true;
    }

    /**
	 * Override accordingly
	 */
    public String onFormatValue(DataSet dataSet, String fieldName, String value) {
        // Receives the value after any format from setFieldFormatting has been applied.
        return value;
    }

    public String[] getDefaultProjection() {
        return DEFAULT_PROJECTION;
    }

    public String getDefaultOrderBy() {
        // Sorts by name case-insensitively, with _id breaking ties so rows with equal names keep a
        // stable order.
        return String.format("%s COLLATE NOCASE, %s", _NAME, _ID);
    }

    public DataSet getDataSet() {
        return this;
    }

    public long getId() {
        // Read through getField, so a pending _id edit wins over the cursor value.
        return getFieldLong(_ID);
    }

    public String getName() {
        return getField(_NAME);
    }

    public String getNameForUI() {
        return getFieldDisplayValue(_NAME);
    }

    public void setName(String value) {
        setField(_NAME, value);
    }

    public static SQLiteDatabase getDB() {
        return DatabaseHelper.getDB();
    }

    /**
     * Lookup order: pending edits, then the cursor row, then "". With several rows the pending set
     * is the one stored under the current row's _id; with zero or one row it is _changedValues.
     * Example: a 3-row cursor on id 7 with a pending name edit returns that edit, and moving to id
     * 8 returns the cursor's name. The result passes through onGetFieldValue and is never null.
     */
    public String getField(String fieldName) {
        ContentValues values = null;
        if (isValidRecord() && _cursor.getCount() > 1) {
            // _id is read straight from the cursor, since getId would call getField again and
            // recurse.
            Long recId = getFieldLong(_cursor, _ID);
            if (_multiChangedValues.containsKey(recId)) {
                values = _multiChangedValues.get(recId);
            }
        } else {
            values = _changedValues;
        }
        String value;
        if (values != null && values.containsKey(fieldName)) {
            value = values.getAsString(fieldName);
        } else if (isValidRecord()) {
            value = getField(_cursor, fieldName);
        } else {
            value = ""; // always no NULL pointers
        }
        value = onGetFieldValue(this, fieldName, value);
        if (value == null) {
            value = ""; // always no NULL pointers
        }
        return value;
    }

    public float getFieldFloat(String fieldName) {
        return FormatHelper.parseFloat(this.getField(fieldName));
    }

    public long getFieldLong(String fieldName) {
        return FormatHelper.parseLong(this.getField(fieldName));
    }

    public Date getFieldDate(String fieldName) {
        Date result = FormatHelper.parseDbDate(this.getField(fieldName));
        return result;
    }

    public boolean isNullField(String fieldName) {
        return FormatHelper.isNull(this.getField(fieldName));
    }

    /**
     * Raw field value, then the registered format if any, then the onFormatValue hook.
     */
    public String getFieldDisplayValue(String fieldName) {
        String value = this.getField(fieldName);
        if (_fieldFormatting.containsKey(fieldName)) {
            value = FormatHelper.formatAs(_fieldFormatting.get(fieldName), value);
        }
        return onFormatValue(this, fieldName, value);
    }

    public void setFieldFormatting(String fieldName, String format) {
        _fieldFormatting.put(fieldName, format);
    }

    public boolean isNumericKeyPad(String fieldName) {
        return _fieldFormatting.containsKey(fieldName);
    }

    /**
     * Marks the field so setField stores it even when unchanged, then sets its current value
     * again; the value is written at once when auto-commit is on and no outer transaction is open.
     */
    public void ensureChangeOf(String fieldName) {
        if (!_ensureChangedFields.contains(fieldName)) {
            _ensureChangedFields.add(fieldName);
        }
        setField(fieldName, getField(fieldName));
    }

    public void setField(String fieldName, String value) {
        // Empty strings become null, so both are stored as SQL NULL.
        if (TextUtils.isEmpty(value)) {
            value = null;
        }
        // A nested call for a field already being changed, such as one made from inside
        // onFieldChanged, returns at once, which stops dependency loops.
        if (isChangingField(fieldName)) {
            return;
        }
        value = onBeforeChangeField(fieldName, value); // lets descendants adjust the new value
        String oldValue = getField(fieldName);
        // Only a real change, or a field listed in _ensureChangedFields, opens a transaction level
        // and records the value.
        if (!TextUtils.equals(oldValue, value) || _ensureChangedFields.contains(fieldName)) {
            startTransaction();
            ContentValues values;
            // Several rows keep one pending set per record id so edits survive moving the cursor;
            // a new edit removes the id from _multiCommittedIds so the next commit writes it
            // again.
            if (isValidRecord() && _cursor.getCount() > 1) {
                Long recId = getId();
                if (_multiChangedValues.containsKey(recId)) {
                    values = _multiChangedValues.get(recId);
                } else {
                    values = new ContentValues();
                    _multiChangedValues.put(recId, values);
                }
                _multiCommittedIds.remove(recId);
            } else {
                values = _changedValues;
            }
            if (value != null) {
                values.put(fieldName, value);
            } else {
                values.putNull(fieldName);
            }
            // try/finally keeps the counter balanced, so an exception in onFieldChanged cannot
            // leave the field locked against later changes.
            startChangingField(fieldName);
            try {
                onFieldChanged(this, fieldName, oldValue, value);
            } finally {
                stopChangingField(fieldName);
            }
            // commit closes the level opened above; without auto-commit the level stays open and
            // the caller must commit.
            if (_isAutoCommit) {
                commit();
            }
            notifyShowField(fieldName); // All fields dependent on that one should
                                               // update too! (On screen these are
                                               // visible)
        }
    }

    public DataSet create() { // prepare, but not insert to database (wait for
                                  // the first commit to notice "inserted_record_id" to
                                  // the caller)
        DataSet result = internalOpen(null);
        if (result != null) {
            result.startTransaction(); // The database isn't actual until first
                                       // fill + commit
        }
        return result;
    }

    public DataSet open(long id) {
        // Selects at most the row with that _id through a bound parameter; an unknown id gives an
        // empty cursor, which isNew treats as a new record.
        Cursor cursor = getDB().query(getTableName(), this.getDefaultProjection(), _ID + " = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        return internalOpen(cursor);
    }

    public DataSet openAll() {
        Cursor cursor = getDB().query(getTableName(), this.getDefaultProjection(), "1=1", null, null, null,
                getDefaultOrderBy());
        return internalOpen(cursor);
    }

    public DataSet open(DataSetSelector selector) {
        _selector = selector;
        // The selector is kept in _selector and its query supplies the cursor.
        return internalOpen(_selector.query());
    }

    protected DataSet internalOpen(Cursor cursor) {
        // Every way of opening ends here: the previous cursor is closed unless attached, and the
        // new one is tracked by ResourceAllocationTracker.
        close();
        this._cursor = cursor;
        if (cursor != null) {
            ResourceAllocationTracker.opened(this.getClass().getName(), cursor);
        }
        internalAfterCursorReread();
        return this;
    }

    /**
     * Pending edits are cleared before observers and listeners run, so listeners see only cursor
     * values; the transaction depth is reset to 0, dropping any open levels.
     */
    protected void internalAfterCursorReread() {
        _changedValues.clear();
        _ensureChangedFields.clear();
        _multiChangedValues.clear();
        _multiCommittedIds.clear();
        resetTransaction();
        registerContentObservers();
        onAfterOpen();
        notifyCursorChanged();
        notifyShowField(null);
        if (_cursorReopenListener != null) {
            _cursorReopenListener.onReopenedCursor(_cursor);
        }
    }

    protected void onAfterOpen() {
        // override me
    }

    public void setField(String fieldName, long value) {
        setField(fieldName, String.valueOf(value));
    }

    public void setField(String fieldName, float value) {
        setField(fieldName, String.valueOf(value));
    }

    public void setFieldDate(String fieldName, Date value) {
        setField(fieldName, FormatHelper.formatDbDate(value));
    }

    public void setField(String fieldName, Object value) {
        // Dates go through the database date format; null stays null and any other object uses
        // String.valueOf.
        if (value instanceof Date) {
            setFieldDate(fieldName, (Date) value);
        } else {
            setField(fieldName, (String) (value == null ? value : String.valueOf(value)));
        }
    }

    public ContentValues getNewValues() {
        // Returns the live pending set, not a copy; writing into it skips the setField hooks and
        // notices.
        return _changedValues;
    }

    /**
	 * Commit and autofill (example: autofill id)
	 */
    public void commit() {
        // Each call closes one level; writing happens only when the depth reaches 0, and surplus
        // commits clamp it back to 0 instead of going negative.
        _inTransactionDepth--;
        if (_inTransactionDepth <= 0) {
            _inTransactionDepth = 0;
            // For each edited id not yet committed: mark it committed, strip calc_ fields, update
            // the row, move the cursor to it with find so notifyRecordChanged reports that id,
            // then restore the saved position. Example: edits on ids 4 and 9 with the cursor at
            // position 2 give two UPDATEs, two record notices and the cursor back at 2. The
            // pending maps are kept, so a later commit with no new edits writes nothing.
            if (_multiChangedValues.size() > 0) { // Update by dataset + selector
                int savedPosition = getCursor().getPosition();
                for (Long id : _multiChangedValues.keySet()) { // Update by
                                                               // dataSet+selector.
                                                               // Save multirecord
                                                               // edits
                    if (!_multiCommittedIds.contains(id)) {
                        _multiCommittedIds.add(id);
                        ContentValues commitValues = getValuesForDB(_multiChangedValues.get(id));
                        if (commitValues.size() > 0) {
                            if (!_isNoDatabaseCommits) {
                                onUpdate(id, commitValues);
                            }
                            find(getCursor(), _ID, String.valueOf(id));
                            notifyRecordChanged();
                        }
                    }
                }
                if (savedPosition >= 0) {
                    getCursor().moveToPosition(savedPosition);
                }
            } else {
                // One record: a new one is inserted and the data set reopened on the inserted row;
                // an existing one is updated by its current id.
                ContentValues commitValues = getValuesForDB(_changedValues);
                if (commitValues.size() > 0) { // Что касается сохранения, то он стандартно
                                               // сохраняет в стандартную БД
                    if (!_isNoDatabaseCommits) {
                        if (isNew()) {
                            onInsert(commitValues);
                            // Runs the reset and cursor notifications again after onInsert has
                            // reopened on the new row.
                            internalAfterCursorReread();
                        } else {
                            onUpdate(getId(), commitValues);
                        }
                    }
                    notifyRecordChanged();
                }
            }
        }
    }

    public boolean isNew() {
        // New means no cursor, a closed one or zero rows, which covers both create() and open of a
        // missing id.
        return getCursor() == null || getCursor().isClosed() || getCursor().getCount() == 0;
    }

    protected ContentValues getValuesForDB(ContentValues values) {
        // Copies the values and drops each key starting with "calc_", so calculated fields can sit
        // in pending values and be shown but are not written. Example: {name, calc_total} commits
        // only name.
        ContentValues commitValues = new ContentValues(values);
        for (Map.Entry<String, Object> x : values.valueSet()) {
            if (isCalculated(x.getKey())) {
                commitValues.remove(x.getKey());
            }
        }
        return commitValues;
    }

    protected void onInsert(ContentValues commitValues) {
        if (!_isNoDatabaseCommits) {
            String tableName = getTableName();
            // After the insert the new row is read back by the returned id so the data set points
            // at it and getId yields the generated key; in tests the id is also reported to
            // DatabaseHelper.
            long id = getDB().insert(tableName, null, commitValues);
            Cursor cursor = getDB().query(tableName, this.getDefaultProjection(), _ID + " = ?",
                    new String[] { String.valueOf(id) }, null, null, null);
            internalOpen(cursor);
            if (TestHelper.isInTests()) {
                DatabaseHelper.onInsertTestRecord(getTableName(), id);
            }
        }
    }

    protected void onUpdate(final ContentValues commitValues) {
        onUpdate(this.getId(), commitValues);
    }

    protected void onUpdate(final long id, final ContentValues commitValues) {
        if (!_isNoDatabaseCommits) {
            // The values are copied before building the Runnable, so later edits to the caller's
            // set do not change what a background update writes.
            final ContentValues innerContentValues = new ContentValues(commitValues);
            final long innerId = id;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getDB().update(DataSet.this.getTableName(), innerContentValues, _ID + " = ?",
                            new String[] { String.valueOf(innerId) });
                }
            };
            if (_backgroundQueries) {
                TaltaLioCommands.doTaskInBackground("Update dataset", r);
            } else {
                r.run();
            }
        }
    }

    /**
	 * Returns count of deleted records
	 */
    public int delete(long id) {
        // Deletes by _id through a bound parameter; 0 means no row had that id.
        return getDB().delete(getTableName(), _ID + " = ?", new String[] { String.valueOf(id) });
    }

    public int deleteSelf() {
        return delete(this.getId());
    }

    public boolean moveToReset() {
        // Position -1 lies before the first row, so a following moveToNext lands on row 0; these
        // moves assume an open cursor.
        return _cursor.moveToPosition(-1);
    }

    public boolean moveToFirst() {
        return _cursor.moveToFirst();
    }

    public boolean moveToNext() {
        return _cursor.moveToNext();
    }

    public boolean moveToPrevious() {
        return _cursor.moveToPrevious();
    }

    public boolean moveToPosition(int idx) {
        return _cursor.moveToPosition(idx);
    }

    public int getPosition() {
        return _cursor.getPosition();
    }

    public void copyFields(DataSet srcItem, String[] fieldNames) {
        // Goes through setField, so hooks, dependency notices and auto-commit apply to each field.
        for (String s : fieldNames) {
            this.setField(s, srcItem.getField(s));
        }
    }

    public void copyFieldsUnsafe(DataSet srcItem, String[] fieldNames) {
        // With zero or one row the values go straight into _changedValues, skipping empty-to-null
        // conversion, hooks, notices and commit; several rows fall back to copyFields, since
        // pending edits there are keyed by id.
        if (isValidRecord() && _cursor.getCount() > 1) {
            copyFields(srcItem, fieldNames);
        } else {
            for (String s : fieldNames) {
                this._changedValues.put(s, srcItem.getField(s));
            }
        }
    }

    public boolean isChangingField(String fieldName) {
        boolean changing;
        // A field counts as changing while its counter is above 0.
        if (!_changingFields.containsKey(fieldName)) {
            changing = false;
        } else {
            int depth = _changingFields.get(fieldName);
            changing = depth > 0;
        }
        return changing;
    }

    public void startChangingField(String fieldName) {
        updateChangingFieldCount(fieldName, 1);
    }

    public void stopChangingField(String fieldName) {
        updateChangingFieldCount(fieldName, -1);
    }

    protected void updateChangingFieldCount(String fieldName, int delta) {
        // Counters start at 0 on first use; setField pairs each +1 with a -1.
        if (!_changingFields.containsKey(fieldName)) {
            _changingFields.put(fieldName, 0);
        }
        int depth = _changingFields.get(fieldName);
        _changingFields.put(fieldName, depth + delta);
    }

    public boolean isFieldFloat(String fieldName) {
        return FormatHelper.isFloat(getField(fieldName));
    }

    protected boolean isCalculated(String fieldName) {
        // Prefix test only; the name "calc_" alone, five characters long, is not treated as
        // calculated.
        return fieldName != null && fieldName.length() > 5
                && TextUtils.equals("calc_", fieldName.substring(0, 5));
    }

    private void resetTransaction() {
        _inTransactionDepth = 0;
    }

    /**
	 * Don't forget to commit, if you use this method
	 */
    public void startTransaction() {
        _inTransactionDepth++;
    }

    public void requery() {
        // Re-runs an open cursor's query in place; pending edits and transaction depth are reset
        // even when there is no cursor.
        if (null != _cursor && !_cursor.isClosed()) {
            _cursor.requery();
        }
        internalAfterCursorReread();
    }

    public boolean isBackgroundQueries() {
        return _backgroundQueries;
    }

    public void setBackgroundQueries(boolean isBackground) {
        _backgroundQueries = isBackground;
    }

    public void setShowFieldListener(OnShowFieldListener listener) {
        _showFieldListener = listener;
        // Calls the new listener at once with null so a view fills every field.
        notifyShowField(null);
    }

    public void setRecordUpdateListener(OnRecordChangeListener listener) {
        _recordUpdateListener = listener;
    }

    public void setCursorUpdateListener(OnCursorUpdateListener listener) {
        _cursorUpdatedListener = listener;
        // Setting a cursor listener turns listening on; clearing it with null leaves listening as
        // it was.
        if (listener != null) { // you can't have cursor listener without
                                // listenToChanges
            setListenToChanges(true);
        }
    }

    public void setCursorReopenListener(OnCursorReopenListener listener) {
        _cursorReopenListener = listener;
    }

    public boolean isListenToChanges() {
        return _isListenToChanges;
    }

    public void setListenToChanges(boolean listenToChanges) {
        // Registers or drops observers at once; with no cursor, registration waits for the next
        // open.
        _isListenToChanges = listenToChanges;
        if (_isListenToChanges) {
            registerContentObservers();
        } else {
            unregisterContentObservers();
        }
    }

    /**
	 * Trigger to change a dependent field.
	 * If field = null, re-fill all fields
	 */
    public void notifyShowField(String fieldName) {
        // Nothing is sent without a listener or a valid record; a null field name means refill
        // all. Dependents follow the field itself, one level deep only.
        if (_showFieldListener != null && isValidRecord()) {
            _showFieldListener.onShowField(this, fieldName);
            if (_dependentFields.containsKey(fieldName))
                for (String linkedField : _dependentFields.get(fieldName)) {
                    _showFieldListener.onShowField(this, linkedField);
                }
        }
    }

    protected void notifyRecordChanged() {
        if (_recordUpdateListener != null) {
            _recordUpdateListener.onUpdatedRecord(this, this.getId());
        }
    }

    protected void notifyCursorChanged() {
        if (this._cursorUpdatedListener != null) {
            this._cursorUpdatedListener.onUpdatedCursor(getCursor());
        }
    }

    public void addFieldDependency(String changingField, String dependentField) {
        ArrayList<String> list;
        // Duplicates are kept, so adding the same pair twice notifies the dependent twice.
        if (_dependentFields.containsKey(changingField)) {
            list = _dependentFields.get(changingField);
        } else {
            list = new ArrayList<String>();
            _dependentFields.put(changingField, list);
        }
        list.add(dependentField);
    }

    public void onPopulateBindings(DataSetBinding bindings) {
        // The default binding shows the name column in android.R.id.text1.
        bindings.addBinding(DataSet._NAME, android.R.id.text1);
    }

    public void bindView(DataSetBinding bindings, View rowView, boolean isEditMode) {
        // A field may map to several view ids; each is filled from the current row through
        // UIHelperMG.
        for (String fieldName : bindings.getBindingRecords().keySet()) {
            for (Integer viewId : bindings.getBindingRecords().get(fieldName)) {
                UIHelperMG.bindView(this, fieldName, rowView, viewId);
            }
        }
    }

    public void bindEditActivity(DataSetBinding bindings, Activity activity) {
        for (String fieldName : bindings.getBindingRecords().keySet()) {
            for (Integer viewId : bindings.getBindingRecords().get(fieldName)) {
                UIHelperMG.bindView(this, fieldName, activity, viewId);
            }
        }
    }

    public static float getFieldFloat(Cursor cursor, String columnName) {
        float result = 0;
        // A missing column gives 0 instead of an exception.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            Float value = cursor.getFloat(columnIndex);
            if (value != null) {
                result = value.floatValue();
            }
        }
        return result;
    }

    public static long getFieldLong(Cursor cursor, String columnName) {
        long result = 0;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            Long value = cursor.getLong(columnIndex);
            if (value != null) {
                result = value.longValue();
            }
        }
        return result;
    }

    public static String getField(Cursor cursor, String columnName) {
        String string;
        // A missing column and SQL NULL both give "", so callers never receive null.
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            string = cursor.getString(columnIndex);
            if (string == null) {
                string = ""; // always no NULL pointers
            }
        } else {
            string = "";
        }
        return string;
    }

    public static boolean hasField(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);
        return columnIndex >= 0;
    }

    /**
     * Gives the row index of the first match, or -1, and puts the cursor back where it was.
     */
    public static int findPosition(Cursor cursor, String columnName, String value) {
        int position;
        if (cursor.isClosed()) {
            position = -1;
        } else {
            int prevPosition = cursor.getPosition();
            position = -1;
            if (find(cursor, columnName, value)) {
                position = cursor.getPosition();
            }
            cursor.moveToPosition(prevPosition);
        }
        return position;
    }

    /**
     * Scans from the first row comparing text values and stops on the first match, leaving the
     * cursor there. An empty or null search value matches the first empty or NULL value. Without a
     * match the cursor ends past the last row.
     */
    public static boolean find(Cursor cursor, String columnName, String value) {
        boolean found = false;
        if (cursor != null && !cursor.isClosed()) {
            String fieldValue;
            int columnIndex = cursor.getColumnIndex(columnName);
            if (cursor.moveToFirst()) {
                do {
                    fieldValue = cursor.getString(columnIndex);
                    if (TextUtils.isEmpty(value) && TextUtils.isEmpty(fieldValue)) {
                        return true; // empty is equal to empty
                    }
                    if (TextUtils.equals(value, fieldValue)) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        }
        return found;
    }

    public boolean find(String columnName, Object value) {
        // String.valueOf turns a null value into the text "null", which is then searched for.
        return find(this.getCursor(), columnName, String.valueOf(value));
    }

    /**
	 * Builds a read-only DataSet from two string-array resources (codes and names)
	 */
    public static DataSet openStringArray(int listtypes, int listtypeNames, int maxCount) {
        // The anonymous subclass reports table "dual"; its rows come from a UNION of constant
        // SELECTs, one per array entry, with _id counting from 1. Example: codes {a,b} and names
        // {A,B} give ids 1 and 2 with those codes and names.
        DataSet dataset = new DataSet() {
            @Override
            public String getTableName() {
                return "dual";
            }
        };
        String[] codes = DatabaseHelper.getContext().getResources().getStringArray(listtypes);
        String[] names = DatabaseHelper.getContext().getResources().getStringArray(listtypeNames);
        // Rows past maxCount or past the codes array are dropped; names must have at least this
        // many entries.
        int countRows = Math.min(maxCount, codes.length);
        String[] rows = new String[countRows];
        for (int i = 0; i < countRows; i++) {
            // quotes are doubled so texts with apostrophes stay valid SQL literals
            rows[i] = String.format("SELECT %d AS _id, '%s' AS code, '%s' AS name FROM dual", i + 1,
                    String.valueOf(codes[i]).replace("'", "''"), String.valueOf(names[i]).replace("'", "''"));
        }
        String sql = TextUtils.join(" UNION ", rows);

        Cursor cursor = getDB().rawQuery(sql, null);
        return dataset.internalOpen(cursor);
    }

    public CharSequence[] getCursorAsArray(String fieldName) {
        CharSequence[] result;
        // An empty cursor gives an empty array; otherwise every row's display value is collected,
        // leaving the cursor past the last row.
        if (!moveToFirst()) {
            result = new CharSequence[0];
        } else {
            result = new CharSequence[getCursor().getCount()];
            int index = 0;
            do {
                result[index] = getFieldDisplayValue(fieldName);
                index++;
            } while (moveToNext());
        }
        return result;
    }

    public boolean isClosed() {
        // Closed means no cursor reference; a closed cursor that is still referenced does not
        // count.
        return getCursor() == null;
    }

    @Override
    public void onStart() {
        // After onStop the cursor is null, so this requery only resets pending state and does not
        // reload rows; reloading needs one of the open calls.
        requery();
    }

    @Override
    public void onStop() {
        close();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /*
	 * Save value as ContentValues
	 */
    public static ContentValues getCursorContentValues(Cursor cursor) {
        // Snapshot of the cursor's current row as strings, with empty and NULL columns left out.
        ContentValues result = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String fieldName = cursor.getColumnName(i);
            String value = DataSet.getField(cursor, fieldName);
            if (!TextUtils.isEmpty(value)) {
                result.put(fieldName, value);
            }
        }
        return result;
    }

    public ContentValues getContentValues() {
        // Without a cursor the pending values are copied; with one, each cursor column goes
        // through getField so pending edits win, and empty values are dropped. Pending fields that
        // are not cursor columns are not included.
        ContentValues result;
        Cursor cursor = this.getCursor();
        if (cursor == null) {
            result = new ContentValues(_changedValues);
        } else {
            result = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String fieldName = cursor.getColumnName(i);
                String value = getField(fieldName);
                if (!TextUtils.isEmpty(value)) {
                    result.put(fieldName, value);
                }
            }
        }
        return result;
    }

    public DataSetRecord getRecord() {
        // Wraps the same snapshot that getContentValues builds.
        DataSetRecord dr = new DataSetRecord(getContentValues());
        return dr;
    }

    public int columnCount() {
        return _cursor.getColumnCount();
    }

    public String[] columns() {
        // Column names in cursor order; row() returns values at the same indexes.
        String[] result = new String[columnCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = _cursor.getColumnName(i);
        }
        return result;
    }

    public String[] row() {
        // Values come through getField, so pending edits replace cursor values in the result.
        String[] result = new String[columnCount()];
        String[] columns = columns();
        for (int i = 0; i < result.length; i++) {
            result[i] = getField(columns[i]);
        }
        return result;
    }
}
