/*
 * Abstract base for table-backed models built on DataSet. It registers directory and single-item
 * content URIs with GroceryProvider and runs insert, update and delete against getDB() inside
 * paired UndoManager batches. Each write runs onBefore hooks (which stamp the revision code when
 * tracking is on), creates an undo step, does the database call, then runs onAfter hooks, and
 * fires a change notification in a finally block. Opening stores a selector and the source URI in
 * _openUri, so requery can rerun the same query synchronously or on a background task. Static
 * state shared by every model holds notifications deferred while UndoManager holds them, and
 * per-URI id lists that processLazyStatUpdates hands to the model registered for each URI.
 */
package com.fentavik.grocery.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.db.CemeteryRecord;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyAsyncTaskQueue;
import com.fentavik.grocery.ui.MightyAsyncTask;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class BaseModel extends DataSet{
	/**
	 * URI the dataset was last opened with or inserted at. requery reuses it, getOpenId parses the
	 * id from it, and onUpdate(ContentValues) writes to it. It stays null until something opens
	 * the dataset, and internalOpen(Cursor) then falls back to getUri().
	 */
	protected Uri _openUri = null;
	
	public final static String UID = "uid";
	public final static String NAME ="name";
	public final static String COMMENTS = "comments";
	public final static String DETAILS = "details";
	public final static String FULLNAME = "fullname";
	public final static String PHOTOS = "photos";
	public final static String REVISION_CODE = "revision_code";
	/**
	 * Joins name and details into the fullname value. takeCareOfNameChanges splits fullname on
	 * NEWLINE, so the two constants must stay equal for a fullname to split back into the same
	 * name and details.
	 */
	public final static String FULLNAME_CONCAT = "\n";  
	public final static String NEWLINE = "\n";
	public final static String CALC_EMPTY = "calc_empty";
	public final static String CALC_COMMENTS_IN_LIST = "calc_comments_in_list";
	/**
	 * getCleanValues strips keys with this prefix before every database write and before undo
	 * steps are built. Such keys can carry flags through the hooks without reaching the table.
	 */
	public final static String FLAG_PREFIX = "!_flag_";

	/**
	 * Shared by all models and keyed by items URI. Once a URI's list is null it stays null until
	 * the map is cleared, and later ids registered for that URI are dropped.
	 */
	protected static HashMap<Uri,List<Long>> _lazyStatUpdates = new HashMap<Uri,List<Long>>();
	/**
	 * True while processLazyStatUpdates is dispatching, so registrations made during dispatch are
	 * ignored rather than altering the map being iterated.
	 */
	protected static boolean _isProcessingLazyUpdates = false;
	

    /**
     * Registers two provider routes for this model: the bare type name with the directory content
     * type, and typename/# (one numeric id) with the matching item content type.
     */
    protected void internalAddModels() {
        String typename = this.getTypeName();
        String contentType = getContentType();
        String itemContentType = "vnd.android.cursor.item/vnd.taltalio." + typename;
        GroceryProvider.addModel(this, GroceryProvider.getAuthority(), typename, contentType);
        GroceryProvider.addModel(this, GroceryProvider.getAuthority(), typename + "/#", itemContentType);
    }
	public String getContentType(){
		String contentType = "vnd.android.cursor.dir/vnd.taltalio." + getTypeName();
	    return contentType;
	}
	protected Uri getContentUri(){
    	return Uri.parse("content://" + GroceryProvider.getAuthority() + "/" + getTypeName());
    }
    
	
    /**
     * Defaults to the table name, so URIs, MIME types and provider routes follow the table unless
     * a subclass overrides this.
     */
    protected String getTypeName(){
    	return getTableName();
    }
    
    
    
    /**
     * insert passes a copy of the caller's values here, so the revision stamp never lands in the
     * caller's ContentValues.
     */
    protected void onBeforeInsert(ContentValues values) {
    	if(isRevisionTracking()){
    		values.put(REVISION_CODE, RevisionManager.getCurrentRevision());
    	}
    }
    /**
     * update creates its undo step from a cleaned copy before this hook runs, so the undo step's
     * values lack the revision stamp added here.
     */
    protected void onBeforeUpdate(UndoStep undo, ContentValues values) {
        if(isRevisionTracking()){
            values.put(REVISION_CODE, RevisionManager.getCurrentRevision());
        }
    }
    protected void onBeforeDelete(Uri uri) {
    }
	
    
    @Override
    protected void onInsert(ContentValues commitValues) {
        // Inserts through the ContentResolver rather than getDB() and keeps the returned row URI
        // as _openUri. It then queries that single row with the default projection and opens the
        // dataset on it.
        _openUri = this.getContext().getContentResolver().insert(getUri(), commitValues);
        Cursor cursor = this.query(_openUri,getDefaultProjection(), null, null, null);
        super.internalOpen(cursor);
    }    
    @Override
    protected void onUpdate(ContentValues commitValues) {
        onUpdate(_openUri, commitValues);
    }    
    @Override
    protected void onUpdate(long dataId, ContentValues commitValues) {
        onUpdate(getUri(dataId), commitValues);
    }
    /**
     * Copies the values first because the runnable may run later on a background task, after the
     * caller has reused or changed commitValues. Under tests the update is not wrapped in
     * try/catch, so a failure propagates. Otherwise any exception is caught and shown as a toast.
     */
    protected void onUpdate(final Uri innerUri, ContentValues commitValues) {
        // When database commits are switched off, the change is neither written nor queued.
        if(_isNoDatabaseCommits){
            return;
        }
        final ContentValues innerContentValues = new ContentValues(commitValues);
        Runnable doInsert = new Runnable(){
            public void run() {
                if(TestHelper.isInTests()){
                    getContext().getContentResolver().update(innerUri, innerContentValues, null, null);
                    return;
                    
                }
                try{
                    getContext().getContentResolver().update(innerUri, innerContentValues, null, null);
                }catch(Exception ex){
                    // the update may fail on an invalid field value; report it to the user
                    TaltaLioCommands.toastMessage(R.string.msg_error_invalid_field_value);
                    ex.printStackTrace();
                }
            }    
        };
        if(isBackgroundQueries()){
            TaltaLioCommands.doTaskInBackground("Update " + getTableName(), doInsert);
        }else{
            doInsert.run();
        }
    }
    
    /**
     * Tells the new-items hub about the directory URI and new id before the shared after-change
     * hook runs.
     */
    protected void onAfterInsert(UndoStep undo, Uri uri, long id, ContentValues values) {
    	AbsItemsHub.NewItemsHub.getInstance().notifyNewItem(getUri(), id);
    	onAfterChange(undo, uri,values);
    }
 
    protected void onAfterUpdate(UndoStep undo, Uri uri, ContentValues values) {
    	onAfterChange(undo, uri,values);
    }
    /**
     * The undo step was built before the rows were deleted, so its saved values still hold every
     * removed row. Each saved row that has a uid gets a cemetery record, and rows without a uid
     * are skipped.
     */
    protected void onAfterDelete(UndoStep undo, Uri uri) {
    	onAfterChange(undo, uri,null);
    	// let's create cemetery record
    	String uid;
    	for(ContentValues values : undo.getSavedValues().values()) {
    		if(!values.containsKey("uid"))continue;
    		uid = values.getAsString("uid");
    		putRecordToCemetery(values, uid);
    	}
    }
    
    /**
     * Empty hook called from all three after-write hooks. For deletes, values is null.
     */
    protected void onAfterChange(UndoStep undo, Uri uri, ContentValues values) {
    }    
    
    
    /**
     * Stamps the values that undo will write back, so rows restored by undo carry the current
     * revision code just like normal writes.
     */
    public void onBeforeUndo(UndoStep undo, ContentValues lostValues){
        if(isRevisionTracking() && lostValues != null){
            lostValues.put(REVISION_CODE, RevisionManager.getCurrentRevision());
        }
    }
    /**
     * Only undoing an insert removes a row, so only that case creates a cemetery record, and only
     * when revision tracking is on. Past the first check, lostValues must not be null.
     */
    public void onAfterUndo(UndoStep undo, ContentValues lostValues){
        if(!isRevisionTracking() || !(undo instanceof UndoInsertStep)){
            return;
        }
        if(!lostValues.containsKey("uid")){
            return;
        }
        String uid = lostValues.getAsString("uid");
        putRecordToCemetery(lostValues, uid);
    }
    
    protected String getAccountForCemeteryRecord(ContentValues values, String uid) {
    	// override to provide accountCode, if necessary
    	return null;
    }
    
    /**
     * The base getAccountForCemeteryRecord returns null, so outside tests nothing is recorded
     * unless a subclass supplies an account. In tests a missing account becomes "any", so cemetery
     * records are still created.
     */
    protected void putRecordToCemetery(ContentValues values, String uid) {
    	String accountUID = getAccountForCemeteryRecord(values, uid);
    	if(TestHelper.isInTests() && accountUID == null){
    		accountUID = "any";
    	}
        if(accountUID != null){
        	CemeteryRecord.create(getTableName(), uid, accountUID);
        }
    }
    
    @Override
    protected void onRegisterContentObservers() {
    	super.onRegisterContentObservers();
    	MightyLog.d("debug", "Register observers for " + getOpenUri());
    	addContentObserverFor(getOpenUri());
    }
    
    
    /**
     * While UndoManager's hold depth is above zero, the URI is queued once in _heldNotifications
     * instead of fired, so repeated writes to the same URI collapse into one entry. Otherwise it
     * notifies through the resolver if a context and resolver exist.
     */
    protected static void notifyDataChanges(Uri uri){
    	if(UndoManager._holdNotificationsDepth > 0){
    		if(!_heldNotifications.contains(uri)){
    			_heldNotifications.add(uri);
    		}
    		return;
    	}
    	if(getContext() != null
        && getContext().getContentResolver() != null){
    	    getContext().getContentResolver().notifyChange(uri,null);	
            MightyLog.d("refresh", "Firing change notification: " + uri);
    	}    	
    }
    /**
     * Static and shared by every model. It keeps insertion order and holds no duplicate URIs.
     */
    protected static ArrayList<Uri> _heldNotifications = new ArrayList<Uri>();
    protected void notifyDataChanges(long id) {
        notifyDataChanges(getUri(id));		
	}
    public void notifyNestedDataChanges(Uri innerUri){
        notifyDataChanges(innerUri);     
    }
    public void notifyDataChanges() {
        notifyDataChanges(getUri());
    }
    /**
     * Default fields an undo step needs. Subclasses can extend this list.
     */
    protected String[] getRequiredUndoFields() {
    	return new String[]{"_id"};
    }
    
   
    // ---------------------------------------------
    // General
    // ---------------------------------------------
    public BaseModel addModels() {
        internalAddModels();
        return this;
    }
    
    public Uri getUri(){
    	return getContentUri();    	
    }
    public Uri getUriLite(){
        return Uri.parse("content://" + GroceryProvider.getAuthorityLite() + "/" + getTypeName());
    }
    public Uri getUriFull(){
        return Uri.parse("content://" + GroceryProvider.getAuthorityFull() + "/" + getTypeName());
    }
    public Uri getUri(long id) {
		Uri result = ContentUris.withAppendedId(getContentUri(), id);		
		return result;
	}

	/**
	 * Fills the field only when it is absent or its string form is empty. For example, {qty: ""}
	 * with 5 becomes {qty: 5}, while {qty: "3"} is left alone. A key present with a null value is
	 * also replaced.
	 */
	public static void ensureFieldValue(ContentValues values, String field, long value){
        if(!values.containsKey(field)
        ||  TextUtils.isEmpty(values.getAsString(field))){
            values.put(field, value);
        }
    }
    
    public static void ensureFieldValue(ContentValues values, String field, String value){
        if(!values.containsKey(field)
                ||  TextUtils.isEmpty(values.getAsString(field))){
                values.put(field, value);
            }
        
    }
    /**
     * Turns a missing or empty field into an explicit null. insertOrUpdate uses this so an update
     * clears nullable columns the incoming values leave out, instead of keeping their old
     * contents.
     */
    public static void ensureNull(ContentValues values, String field){
        if(!values.containsKey(field)
           ||  TextUtils.isEmpty(values.getAsString(field))){
            values.putNull(field);
        }
    }

     

    /**
     * Each call builds a fresh selector for this model and URI and runs it. query does not store
     * the selector, unlike open.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        
        BaseModelSelectorByUri selector = new BaseModelSelectorByUri(
                this,
                uri, 
                projection, 
                selection, 
                selectionArgs, 
                sortOrder);
        return selector.query();
    }
    
    /**
     * The URI argument is not used. SQLiteDatabase.insert returns -1 on failure, which fails the
     * rowId > 0 test and yields null.
     */
    public Uri insert(Uri u, ContentValues initialValues) {
        long rowId = insert(initialValues);

        if (rowId > 0) {
            Uri uri = getUri(rowId);
            return uri;
        }
        return null;
    }    
    /**
     * Works on a copy, so hooks and the revision stamp never touch the caller's object. Flag keys
     * are stripped both for the write and for the undo step. onAfterInsert receives the caller's
     * original values, which may be null, not the stamped copy.
     */
    public long insert(ContentValues values)  {
    	ContentValues originalValues;
    	if(values != null){
    		originalValues = new ContentValues(values);
    	}else{
    		originalValues = new ContentValues();
    	}
    	long id = 0;
        UndoManager.startUndoBatch("Insert " + this.getClass().getSimpleName());
        try {
        	onBeforeInsert(originalValues);
            id = getDB().insert(getTableName(), null, getCleanValues(originalValues));
	
            UndoStep undo = UndoManager.createInsertUndoStep(this, id, getUri(id), getTableName(), getCleanValues(originalValues));
            if(TestHelper.isInTests()
            && DatabaseHelper.isTrackInsertRecords()){
                DatabaseHelper.onInsertTestRecord(getTableName(), id);
            }
            onAfterInsert(undo, getUri(id), id, values);
        } finally {
        	// endUndoBatch sits in finally, so the batch opened above is always closed even if the
        	// insert or a hook throws. The notification follows it.
        	UndoManager.endUndoBatch();
            notifyDataChanges(id);	
    	}
        return id;
    }
    
    /**
     * A Long is stored as a number and anything else through String.valueOf, so an Integer 5 is
     * written as "5".
     */
    public int update(String fieldName, Object value,  String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        if(value instanceof Long){
            values.put(fieldName, (Long)value);    
        }else{
            values.put(fieldName, String.valueOf(value));
        }
        return update(getUri(), values, selection, selectionArgs);
    }
        
    public int update(ContentValues values,  String selection, String[] selectionArgs) {
    	return update(getUri(), values, selection, selectionArgs);
    }
    
    /**
     * The undo step is created before onBeforeUpdate and the write, using the selection derived
     * from the URI, selection and args. The same derived selection drives the actual update, so
     * both cover the same rows. The notification goes to the URI passed in.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues originalValues;
    	if(values != null){
            originalValues = new ContentValues(values);
        }else{
            originalValues = new ContentValues();
        }
        int rows = 0;
        UndoManager.startUndoBatch("Update " + this.getClass().getSimpleName());
        try {
            EntitySelectionArgs eid = new EntitySelectionArgs(uri, selection, selectionArgs);
            UndoStep undo = UndoManager.createUpdateUndoStep(this, uri, getTableName(), getCleanValues(originalValues), eid._selection,eid._selectionArgs);
            onBeforeUpdate(undo, originalValues);
            rows = getDB().update(getTableName(), getCleanValues(originalValues), eid._selection, eid._selectionArgs);
            onAfterUpdate(undo, uri,originalValues);
        }finally{
            UndoManager.endUndoBatch();
            notifyDataChanges(uri);
        }
        return rows;
    }
    
    /**
     * Skips the undo batch and all before/after hooks, so no revision stamp is applied. It always
     * targets the directory URI and notifies only when asked.
     */
    public int updateNoUndo(ContentValues values, String selection, String[] selectionArgs, boolean notifyChanges) {
        ContentValues originalValues;
        Uri uri = getUri();
        if(values != null){
            originalValues = new ContentValues(values);
        }else{
            originalValues = new ContentValues();
        }
        int rows = 0;
        try {
            EntitySelectionArgs eid = new EntitySelectionArgs(uri, selection, selectionArgs);
            rows = getDB().update(getTableName(), getCleanValues(originalValues), eid._selection, eid._selectionArgs);
        }finally{
            if(notifyChanges){
                notifyDataChanges(uri);        
            }
        }
        return rows;
    }
    /**
     * Removes keys from the copy while iterating the original, which avoids changing the set being
     * iterated. For example, {name: "Milk", "!_flag_x": 1} gives {name: "Milk"}.
     */
    protected ContentValues getCleanValues(ContentValues rawValues){
        ContentValues copy = new ContentValues(rawValues);
        for(Map.Entry<String, Object> entry : rawValues.valueSet()){
            if(entry.getKey().startsWith(FLAG_PREFIX)){
                copy.remove(entry.getKey());
            }
        }
        return copy;
    }
    
    public int delete(final String where, final String[] whereArgs) {
        return delete(getUri(), where, whereArgs);
    }
    /**
     * Order matters here. The undo step is created before the rows are deleted so it can hold
     * them, and onAfterDelete reads those saved rows to write cemetery records.
     */
    public int delete(Uri uri, final String where, final String[] whereArgs) {
    	int rows = 0;
        UndoManager.startUndoBatch("Delete " + this.getClass().getSimpleName());
    	try{
            onBeforeDelete(uri);
            EntitySelectionArgs eid = new EntitySelectionArgs(uri, where, whereArgs);
        	UndoStep undo = UndoManager.createDeleteUndoStep(this, uri, getTableName(), eid._selection,eid._selectionArgs);        
        	rows = getDB().delete(getTableName(), eid._selection, eid._selectionArgs);
        	onAfterDelete(undo, uri);
    	} finally {
        	UndoManager.endUndoBatch();
    		notifyDataChanges(uri);
    	}
    	return rows;
    }
    public int delete(long id){
        return delete(getUri(id), null, null);
    }
    public int deleteAll() {
		return delete(getUri(), null, null);
	}    
    /**
     * Deletes every row whose name matches exactly, not just the first.
     */
    public int deleteByName(String name){
        return delete(getUri(),"name = ?", new String[]{name});
    }
    public boolean recordExists(long id) {
        return recordCount("_id = ?", new String[]{String.valueOf(id)}) > 0; 
    }
    public boolean recordExistsUID(String uid) {
    	return recordCount("uid = ?", new String[]{uid}) > 0; 
    }
    /**
     * Queries the table directly through getDB(), bypassing the URI selector, so no URI-based
     * filtering applies. It returns 0 when no row comes back.
     */
    public int recordCount(String where, String[] whereArgs) {
    	int result = 0;
        Cursor c = getDB().query(getTableName(), new String[]{"COUNT(*)"}, where, whereArgs, null, null, null);
        if(c.moveToFirst()){
        	result = c.getInt(0);
        }
        c.close();
        return result;
    }
	public long queryRecordCount(String where, String[] whereArgs) {
		return queryRecordCount(getUri(), where, whereArgs);
	}	
    /**
     * Goes through query() and the URI selector, unlike recordCount. The aliased COUNT is read by
     * column index 0.
     */
    public long queryRecordCount(Uri uri,String where, String[] whereArgs) {
        long result = 0;
        Cursor c = this.query(uri, new String[]{"COUNT(*) AS record_count"}, where, whereArgs, null);
        try{
            if(c.moveToFirst()){
                result = c.getLong(0);
            }
        }finally{
            c.close();            
        }
        return result;
    }
    
    public String queryField(Uri uri, String fieldExpr, String defaultValue){
        return queryField(uri, fieldExpr, null ,null, defaultValue);
    }    
    /**
     * The default is turned into a string for the lookup and parsed back with
     * FormatHelper.parseLong, like any value found.
     */
    public long queryFieldLong(String fieldExpr, String where, String[] whereArgs, long defaultValue){
        String value = DatabaseHelper.queryField(fieldExpr, getTableName(), where, whereArgs,String.valueOf(defaultValue));
        return FormatHelper.parseLong(value);
    }
    public long queryFieldLong(Uri uri, String fieldExpr, String where, String[] whereArgs, long defaultValue){
        String value  = queryField(uri, fieldExpr, where, whereArgs, String.valueOf(defaultValue));
        long result = FormatHelper.parseLong(value);
        return result;
    }    
    /**
     * Reads only the first row's first column. It returns the default when there is no row or that
     * column is null.
     */
    public String queryField(Uri uri, String fieldExpr, String where, String[] whereArgs, String defaultValue){
        String result = defaultValue;
        Cursor c = this.query(uri,new String[]{fieldExpr}, where, whereArgs, null);
        if(c.moveToFirst() && c.getString(0) != null){
            result = c.getString(0);
        }
        c.close();
        return result;
    }
        
    
	// -------------------------------------------------------------
	// 
	// Basic Querying / Dataset methods
	// 
    // -------------------------------------------------------------
    public DataSet open(long id) {
        return open(getUri(id));
    }    
    
    /**
     * getIdFromUID yields 0 for an unknown uid, in which case this opens the item URI for id 0.
     */
    public BaseModel openByUID(String uid){
    	long id = getIdFromUID(uid);
		return (BaseModel)open(id);
    }
    public BaseModel openByName(String name){
        long id = getIdFromName(name);
        return (BaseModel)open(id);
    }    
    /**
     * Opens the raw table ordered by _id without replacing _selector.
     */
    public DataSet openAllRecords() {
        return internalOpen(queryAllRecords(getDB()));
    }
    public DataSet openAll() {
        return open(getUri());
    }
    
    /**
     * Keeps the caller's selector, so later requery calls rerun exactly this query.
     */
    public DataSet open(final Uri uri, DataSetSelector selector) {
        _selector = selector;        
        return internalOpen(_selector.query(), uri);        
    }
    public DataSet open(Uri uri) {
        return open(uri, null, null);
    }
    public DataSet open(String where, String[] whereArgs) {
        return open(getUri(), where, whereArgs);
    }
    
    public DataSet open(String where, String[] whereArgs, String orderBy) {
        return open(getUri(), where, whereArgs, orderBy);
    }

    public DataSet open(Uri uri, String where, String[] whereArgs) {
        return open(uri, where, whereArgs, getDefaultOrderBy());    
    }    
    /**
     * Builds the selector with the default projection and stores it before querying, so requery
     * repeats the same URI, filter and order.
     */
    public DataSet open(Uri u, String where, String[] whereArgs,  String orderBy) {
        _selector = getSelectorFor(this, u, getDefaultProjection(), where, whereArgs, orderBy);
        return internalOpen(_selector.query(), u);
    }
    public DataSet open(final Cursor c,Uri sourceUri) {
    	return internalOpen(c, sourceUri);
    }
    
    protected DataSetSelector getSelectorFor(DataSet dataset, Uri u, String[] columns, String where, String[] whereArgs,  String orderBy)  {
        return new BaseModelSelectorByUri(dataset,u,columns,where,whereArgs,orderBy);
    }
    /**
     * Records the source URI before opening, so getOpenUri, getOpenId and requery refer to it.
     */
    protected DataSet internalOpen(Cursor c, Uri sourceUri){        
        _openUri = sourceUri;
        DataSet result = super.internalOpen(c);
        return result;
    }
    @Override
    protected DataSet internalOpen(Cursor c){
        if(_openUri == null){
            _openUri = getUri();
        }
        return super.internalOpen(c);
    }
    @Override
    public void requery() {
        requery(isBackgroundQueries());
    }
    
    /**
     * With a selector, it reruns it either on a background task or inline with the stored
     * _openUri. Without one, it defers to DataSet's own requery.
     */
    public void requery(boolean runInBackground) {
        if(_selector!=null){
            if(runInBackground){
                onStartBackgroundQuery();
            }else{
                internalOpen(_selector.query(), _openUri);    
            }            
        }else{
            super.requery();
        }
    };
    protected void onStartBackgroundQuery(){
        if(_selector == null){
            return;
        }
        // The task captures the current selector, so a later open that replaces _selector doesn't
        // change the query already scheduled. The cursor is applied only once MightyAsyncTaskQueue
        // is empty. If listening to changes is off by then, the cursor is closed instead of opened
        // so it doesn't stay open.
        MightyAsyncTask task = new MightyAsyncTask(null, 0){
            DataSetSelector _taskSelector = _selector;
            Cursor _taskCursor = null;
            @Override
            protected void doInBackground(){
                _taskCursor = _taskSelector.query();
            }
            @Override
            protected void onPostExecute() {
                MightyAsyncTaskQueue.executeWhenQueueEmpty(new Runnable(){
                    public void run() {
                        if(isListenToChanges()){
                        internalOpen(_taskCursor, _openUri);
                        }else{
                            MightyLog.d("debug", "Ignored refresh in ListenToChanges=false state.");
                            if(_taskCursor != null){
                                _taskCursor.close();
                            }
                        }
                    }});            
            }
        };
        task.setLogName("Requery " + getTableName());
        task.scheduleExecution();
    }    
    
    
    /**
     * Returns the Uri the dataset was opened with.
     */
    public Uri getOpenUri(){
        return _openUri;
    }
    public long getOpenId(){
        return _openUri == null ? 0 : getIdFromUri(_openUri);
    }
    
    /**
     * Any parse failure is swallowed, so callers get 0 instead of an exception.
     */
    public static long getIdFromUri(Uri uri){
        long result = 0;
        try{
            result = ContentUris.parseId(uri);
        }catch(Exception ex){
            
        }
        return result;
    }
    
    public boolean canDelete() {
    	return true;
    }
    
    /**
     * Fires one item-URI notification per id. A null list does nothing in this base
     * implementation.
     */
    public void onLazyStatUpdates(List<Long> aggravated){
        if(aggravated == null){
            return;
        }
        for(Long id : aggravated){
            notifyDataChanges(getUri(id));
        }
    }
    /**
     * Merges without duplicates: existing [1, 2] plus new [2, 3] gives [1, 2, 3]. The first list
     * registered for a URI is stored as given and later merges add to that same list. A null on
     * either side turns the entry into null.
     */
    public static void registerLazyStatUpdate(Uri itemsUri, List<Long> aggravatedIds){
        if(itemsUri == null){
            return;
        }
        synchronized(_lazyStatUpdates){
            if(_isProcessingLazyUpdates){
                return;
            }
            if(_lazyStatUpdates.containsKey(itemsUri)){
                List<Long> existingIds = _lazyStatUpdates.get(itemsUri);
                if(existingIds == null || aggravatedIds == null){
                    _lazyStatUpdates.put(itemsUri, null);
                }else{
                    for(Long id: aggravatedIds){
                        if(existingIds.contains(id)){
                            continue;
                        }
                        existingIds.add(id);
                    }
                }
            }else{
                _lazyStatUpdates.put(itemsUri, aggravatedIds);    
            }                        
        }        
    }
    /**
     * Looks up the registered model for each URI and skips URIs with none. The whole map is
     * cleared afterwards, including skipped entries. The flag is reset in finally, so a failure
     * doesn't leave registrations blocked.
     */
    public static void processLazyStatUpdates(){
        synchronized(_lazyStatUpdates){
            _isProcessingLazyUpdates = true;
            try{
                BaseModel model;
                for(Uri uri : _lazyStatUpdates.keySet()){
                    List<Long> aggravated = _lazyStatUpdates.get(uri);
                    model = GroceryProvider.getModel(uri);
                    if(model == null){
                        continue;
                    }
                    model.onLazyStatUpdates(aggravated);
                }        
                _lazyStatUpdates.clear();                
            }finally{
                _isProcessingLazyUpdates = false;
            }
        }        
    }
    /**
     * For example, ("Milk", "2%") gives "Milk\n2%". Empty or null details give just "Milk".
     */
    public static String concatFullname(String name, String details){
        return TextUtils.isEmpty(details) ? name : name + FULLNAME_CONCAT  + details;
    }
    /**
     * Keeps NAME, DETAILS and FULLNAME consistent. A name or details change rebuilds fullname. A
     * fullname change splits it into name (the first line) and details (later lines). For example,
     * "Milk\n2%\nLow fat" gives name "Milk" and details "2%\nLow fat". Because an empty second
     * line is skipped, "Milk\n\nX" gives details "\nX". split drops trailing empty strings, so
     * "Milk\n" gives empty details.
     */
    public static void takeCareOfNameChanges(DataSet dataset, String fieldName, String oldValue, String newValue){
        if(NAME.equals(fieldName)){
            dataset.startChangingField(DETAILS);
            dataset.setField(FULLNAME, concatFullname(newValue, dataset.getField(DETAILS)));
            dataset.stopChangingField(DETAILS);
        }
        if(DETAILS.equals(fieldName)){
            dataset.startChangingField(NAME);
            dataset.setField(FULLNAME, concatFullname(dataset.getField(NAME),newValue));
            dataset.stopChangingField(NAME);
        }
        if(FULLNAME.equals(fieldName)){  
            String[] names = (newValue==null ? "" : newValue).split(NEWLINE);
            int i = 0;
            String propName = "";
            String propDetails = "";
            for(String s : names){
                if(i==0) propName = s;
                else if(i==1 && !TextUtils.isEmpty(s)) propDetails = s;
                else if(i > 1) propDetails += NEWLINE + s;
                i++;
            }
            dataset.setField(NAME, propName);
            dataset.setField(DETAILS, propDetails);
        }
    }
    /**
     * Requeries synchronously.
     */
    public void onStart() {
        requery(false);
    }
    public void onStop() {
        close();
    }
    
    public BackupRestorer getBackupRestorer(){
    	return new BackupRestorer();
    }
    /**
     * Plain restore: beforeRestoreValues deletes every row of the table, and restoreFromValues
     * inserts each value set straight into the given database. This bypasses undo, hooks, revision
     * stamps and change notifications.
     */
    public class BackupRestorer{
    	public BaseModel model(){
    		return BaseModel.this;
    	}
    	public void beforeRestoreValues(SQLiteDatabase db){
    		db.execSQL(String.format("DELETE FROM %s",getTableName()));
    	}
    	public void restoreFromValues(SQLiteDatabase db, ContentValues values){
    		db.insert(getTableName(), null,values);
    	}
    	/**
    	 * HashMap order is unspecified. The list gets a defined order only when a comparator is
    	 * supplied, and the base returns none.
    	 */
    	public ArrayList<ContentValues> preprocess(HashMap<String, ContentValues> valuesSet){
    		ArrayList<ContentValues> result = new ArrayList<ContentValues>(valuesSet.values());
    		Comparator<ContentValues> comparator = getValuesComparator();
    		if(comparator != null){
    			Collections.sort(result, comparator);
    		}    		
    		return result;
    	}
    	protected Comparator<ContentValues> getValuesComparator() {
    		return null;
    	}
        public void startRestoring() {
        }
        public void endRestoring() {
        }
    }
    /**
     * Restores into existing data without wiping the table. startRestoring must run before
     * restoreFromValues and endRestoring, because _localChanges stays null until then.
     */
    public class IncrementalBackupRestorer extends BackupRestorer{
    	DataSet _localChanges;
    	String _accountUID;
    	public IncrementalBackupRestorer(String accountUID){
    		this._accountUID = accountUID;
    	}
    	@Override
    	protected Comparator<ContentValues> getValuesComparator() {
    		return new RevisionCodeComparator();
    	}
    	@Override
    	public void beforeRestoreValues(SQLiteDatabase db){
    	}
    	@Override
    	public void startRestoring(){
    		super.startRestoring();
    		// select records which has changes
    		_localChanges = RevisionManager.selectChangedRecords(_accountUID);
    	}
    	
    	@Override
    	public void endRestoring(){
    		_localChanges.close();
    		super.endRestoring();
    	}
    	
    	@Override
    	public void restoreFromValues(SQLiteDatabase db, ContentValues values){
    		String itemUID = values.getAsString("uid");
    		MightyLog.d("debug", "Incremental Restorer for " + getTableName() + ", uid = " + itemUID);
    		if(values.containsKey("is_deleted") && values.getAsLong("is_deleted") == 1){
    			delete("uid = ?", new String[]{itemUID});
    			MightyLog.d("debug", " --> deleted");
    		}else{
    			onPrepareValues(values);
    			
        		if(values.size() > 0){
        			// The base onPrepareValues removes is_deleted, so this only logs when an
        			// override keeps it.
        			if(values.containsKey("is_deleted")){
        				MightyLog.d("debug", "Wrong! --> deleted: " + values.getAsLong("is_deleted"));	
        			}
        			if(!_localChanges.find("uid", itemUID)){
        				insertOrUpdate(values, "uid", getNullableFields());
                        
    	    		}	
        		}
    		}    		
    	}
    	protected void onPrepareValues(ContentValues values){
    		values.remove("_id");
    		values.remove("is_deleted");
    		values.remove("revision_code");
    	}
    	
    }
    
    
	/**
	 * Sorts by revision code in descending order, for example 9 before 5. A value set without a
	 * revision code sorts before one that has it, and two without codes compare equal.
	 */
	protected static class RevisionCodeComparator implements Comparator<ContentValues>{
		public int compare(ContentValues lhs, ContentValues rhs) {
			int result = 0;
			if(lhs.containsKey(REVISION_CODE) || rhs.containsKey(REVISION_CODE)){
				if(!lhs.containsKey(REVISION_CODE))result = -1;
				else if(!rhs.containsKey(REVISION_CODE))result = 1;
				else{
					long speed1 = lhs.getAsLong(REVISION_CODE);
					long speed2 = rhs.getAsLong(REVISION_CODE);
					if(speed1 != speed2){
						result = speed1 < speed2 ? 1 : -1;	
					}
				}	
			}			
			return result;
		}
	}


    public Cursor queryAllRecords(SQLiteDatabase db, String order) {
        return db.query(getTableName(), new String[]{"*"}, null, null, null, null, order);
    }    
    public Cursor queryAllRecords(SQLiteDatabase db) {
        return queryAllRecords(db, "_id");
    }
	/**
	 * Walks the open dataset from before its first row and writes a random UUID for each row with
	 * an empty uid. The write uses execSQL directly, bypassing undo, revision stamping and
	 * notifications.
	 */
	public void ensureUIDs() {
        this.getCursor().moveToPosition(-1);
        while(this.moveToNext()){        
            if(TextUtils.isEmpty(getField(UID))){
                String uid = this.generateUID(this);
                getDB().execSQL(String.format("UPDATE %s SET uid = ? WHERE _id = ?",getTableName()), 
                        new String[]{uid,String.valueOf(this.getId())});
            }
        }
    }
    /**
     * The base ignores itemsSet and returns a random UUID. Subclasses can derive the uid from the
     * dataset.
     */
    public String generateUID(DataSet itemsSet){
        return UUID.randomUUID().toString();
    }
        
    
    /**
     * Returns 0 when no row has this uid, and getIdFromName does the same for names. When several
     * rows share a name, which _id comes back is left to DatabaseHelper.queryLong.
     */
    public long getIdFromUID(String uid){
    	String sql = String.format("SELECT _id FROM %s WHERE %s = ?", getTableName(), UID);
    	return DatabaseHelper.queryLong(sql, new String[]{uid}, 0);
    }
    public long getIdFromName(String name){
        String sql = String.format("SELECT _id FROM %s WHERE %s = ?", getTableName(), NAME);
        return DatabaseHelper.queryLong(sql, new String[]{name},0);
    }
    
    /**
     * Returns an empty string when the id doesn't exist.
     */
    public String getUIDFromId(long id){
    	String sql = String.format("SELECT %s FROM %s WHERE _id = ?", UID,getTableName());
		return DatabaseHelper.queryString(sql, new String[]{String.valueOf(id)}, "");
    }
    public String getUID(){
    	return getField(UID);
    }
    
    /**
     * Set this to true for entities, which can be restored from backup
     */
    public boolean isRevisionTracking(){
    	return false;
    }
    
    
    public long getRevisionCode(){
		return getFieldLong(REVISION_CODE);
	}
    public void setRevisionCode(long value){
    	setField(REVISION_CODE, value);
    }
    
    /**
     * Looks up the _id of the row whose keyField matches, for example uid "abc" found at _id 7. A
     * match is updated at .../7 after _id is removed and missing or empty nullable fields are
     * nulled. With no match, or no keyField in values, the full values are inserted. Both paths go
     * through the ContentResolver.
     */
    public void insertOrUpdate(ContentValues values, String keyField, String[] nullableFields) {
        long id = 0;
        if(values.containsKey(keyField)){
            String whereClause = keyField+ " = ?";
            String[] whereArgs = new String[]{values.getAsString(keyField)};
            
            String idField = "_id";
            String sId = DatabaseHelper.queryField(idField, getTableName(), whereClause,whereArgs, "");
            if(!TextUtils.isEmpty(sId)){
                id = FormatHelper.parseLong(sId);    
            }
        }
        ContentResolver contentResolver = DatabaseHelper.getContext().getContentResolver();
        if(id > 0){
            ContentValues innerValues = new ContentValues(values);
            innerValues.remove("_id");
        	for(String nullableField : nullableFields){
        		ensureNull(innerValues, nullableField);
        	}
        	contentResolver.update(getUri(id), innerValues, null, null);
        }else{
            contentResolver.insert(getUri(), values); 
        }
    }
    
    // -------------------------------------
    // PHOTO
    // -------------------------------------
    public String photoName(){
    	// PHOTOS holds newline-separated names, and only the first is returned. An empty field
    	// splits to a zero-length array, which yields null.
    	String[] splitPhotos = TextUtils.split(getField(PHOTOS), NEWLINE);
    	if(splitPhotos != null && splitPhotos.length >= 1){
    		return splitPhotos[0];
    	}
    	return null;
    }
    public boolean hasPhoto()
    {
    	return !isNullField(PHOTOS);
    }    
    public void setPhotoName(String photoName)
    {
    	// Replaces the whole PHOTOS value, so any other names stored there are lost.
    	setField(PHOTOS,photoName);
    }
    
    
}
