/*
 * Moves one account's aisles and items between the local database and the cloud in increments
 * bounded by revision codes. Pulling fetches changes between two cloud revisions into backup
 * records held by _backuper and the inherited backup id, and restorePulledRecords later writes
 * those records into the tables, so a pull must come before a restore on the same instance.
 * Pushing gathers live changes and record_cemetery deletions between two local revisions, sends
 * aisles and then items, and leaves the resulting cloud revision or an error code in public
 * fields. A nested background task registers or removes a device for the accounts.
 */
package com.fentavik.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.lib.MightyLog;

import java.util.HashMap;
import java.util.Map;

public class InstantSyncManager extends SyncManager
{
    /**
     * Holds the "customized_lists_enum" value from the last pull, which a caller can pass on to
     * restorePulledRecords.
     */
    public String _customizedListsEnum;
    /**
     * Set only when a push request fails, from that request's error code.
     */
    public String _errorCode;
    /**
     * Stays -1 until pushInstantly succeeds; it is then the passed cloud revision if nothing was
     * sent, or the revision returned by the last push.
     */
    public long _latestCloudRevision = -1;
    
	/**
	 * Keeps the pulled records between pullRecordsFromCloud and restorePulledRecords.
	 */
	private BackupManager _backuper = new BackupManager();
	
	public InstantSyncManager()
	{
	}
	
	public InstantSyncManager(String accountUID)
	{
		this();
		// Every request in this class is made for this account.
		_accountUID = accountUID;
	}
	
	//-----------------------------------
	// Read
	//-----------------------------------
	
	public boolean pullRecordsFromCloud(long prevCloudRevision, long newCloudRevision)
	{
    	// Pulls aisles and then items, and returns false at the first failed pull; if the item
    	// pull fails, the aisle backup has already been replaced.
    	AisleModel ailses = new AisleModel();
    	ItemModel items = new ItemModel();
    	
        // Pull records from server
        Map<String, Object> aisleRecords = new HashMap<String, Object>();
        
        if (!getRequest().pullAisles(_accountUID, null, aisleRecords, prevCloudRevision, newCloudRevision))
        {
        	return false;
        }
        
        // Read between the two pulls, so the value comes from the request state left by
        // pullAisles.
        _customizedListsEnum = getRequest().getValue("customized_lists_enum");
        
        // Old backup rows for the table are cleared first, so records from an earlier pull are not
        // restored along with these.
        BackupManager.clearBackupRecords(_backupId, ailses.getTableName());
        _backuper.populateBackupRecords(ailses, aisleRecords);

        MightyLog.d("sync", "Received aisles: " + aisleRecords.size());
        
        
        // Pull records from server
        Map<String, Object> itemRecords = new HashMap<String, Object>();
        
        if (!getRequest().pullItems(_accountUID, null, itemRecords, prevCloudRevision, newCloudRevision))
        {
        	return false;
        }
        
        BackupManager.clearBackupRecords(_backupId, items.getTableName());
        _backuper.populateBackupRecords(items, itemRecords);
        MightyLog.d("sync", "Received items: " + itemRecords.size());
        
        return true;
	}

	/**
	 * Restores the pulled aisles and items from backup, using prevLocalRevision
	 * as the revision code for the restored records.
	 */
	public void restorePulledRecords(String accountUID, long prevLocalRevision, String customizedListsEnum)
	{
		MightyLog.t("sync", "Restore backup");
		UndoManager.startUndoBatch("Restore pulled records");
		try
		{
			// Restored rows are stamped with prevLocalRevision rather than a fresh revision code.
			RevisionManager.overrideRevisionCode(prevLocalRevision);

	    	// Restore pulled aisles
	    	AisleModel ailses = new AisleModel();
	    	SQLiteStatement insertAisleStatement = ailses.getIncrementalSyncRestorer(accountUID, customizedListsEnum);
	    	_backuper.restoreBackup(insertAisleStatement);

	    	ItemModel items = new ItemModel();
			SQLiteStatement insertItemStatement = items.getIncrementalSyncRestorer(accountUID);
			_backuper.restoreBackup(insertItemStatement);
		}
		finally
		{
			// Runs even if a restore throws, so the revision override and the undo batch never
			// stay open.
			RevisionManager.resetRevisionCodeOverride();
			UndoManager.endUndoBatch();
			MightyLog.t("sync", "Restore backup");
		}
	}

	/**
	 * With accounts at local revisions 40 and 55, cemetery rows with revision_code below 40 are
	 * deleted, while rows at 40 and above stay for both accounts.
	 */
	void removeObsoleteCemeteryRecords()
	{
		// Only records under the minimal local revision of all accounts are deleted from Cemetery
		long minLocalRevisionCode = DatabaseHelper.queryLong(
			"SELECT MIN(local_revision_code) AS local_revision_code FROM accounts",
			null, 0);
		
		DatabaseHelper.getDB().execSQL(
			"DELETE FROM record_cemetery WHERE revision_code < ?",
        	new String[] { String.valueOf(minLocalRevisionCode) });

		MightyLog.d("sync", "Deleting cemetery records under revision: " + minLocalRevisionCode);
	}
	
	//-----------------------------------
	// Write
	//-----------------------------------

	boolean pushInstantly(long prevLocalRevision, long newLocalRevision, long newCloudRevision, 
						  Runnable runIfThereAreChanges)
	{
		// This batch is closed in the finally block by endUndoBatchLikeItNeverHappened, whether or
		// not the queries throw.
		UndoManager.startUndoBatch(false);
		Map<String, Map<String, String>> aisleRecords;
		Map<String, Map<String, String>> itemRecords;
		try
		{
			MightyLog.d("sync", "Query local changes for account = " + _accountUID + 
					", prevLocalRevision = " + prevLocalRevision +
					", newLocalRevision = " + newLocalRevision +
					", newCloudRevision = " + newCloudRevision);
			
			removeObsoleteCemeteryRecords();
			
			// Runs before the changed aisles are opened, so the opened rows already carry any UIDs
			// assigned here.
			AisleModel.ensureAllRecordsHaveUIDs();
	    	BaseModel aisles = new AisleModel().openChangesForInstantSync(
	    			prevLocalRevision, 
	    			newLocalRevision,
	    			_accountUID);

	    	// Deletions use the same (prev, new] local revision range as the live changes, and
	    	// prepareModelForSync merges both into one map to send.
	    	Cursor deletedAisles = queryDeletedRecords(
	    		new AisleModel().getTableName(), 
	    		prevLocalRevision, 
	    		newLocalRevision,
	    		_accountUID);
	    	
	    	aisleRecords = prepareModelForSync(aisles, deletedAisles);
	        
	        MightyLog.d("sync", "Sending aisles: " + aisleRecords.size() + ", new: " + aisles.getCount());

	    	// Push List Items
	    	BaseModel items = new ItemModel().openListForInstantSync(
	    			prevLocalRevision, 
	    			newLocalRevision,
	    			_accountUID);
	    	
	    	Cursor deletedItems = queryDeletedRecords(
	    		new ItemModel().getTableName(), 
	    		prevLocalRevision, 
	    		newLocalRevision,
	    		_accountUID);
	    	
	    	itemRecords = prepareModelForSync(items, deletedItems);
	    	
	        MightyLog.d("sync", "Sending items: " + itemRecords.size() + ", new: " + items.getCount());
		}
		finally
		{
			UndoManager.endUndoBatchLikeItNeverHappened();
		}
        
		boolean committingAisles = aisleRecords.size() > 0;
		boolean committingItems = itemRecords.size() > 0;
    	if (!committingAisles && !committingItems)
    	{
    		// With nothing to send, no request is made and runIfThereAreChanges is not run, yet
    		// the cloud revision still advances to newCloudRevision.
    		_latestCloudRevision = newCloudRevision;
    	}
    	else
    	{
    		if (runIfThereAreChanges != null)
    		{
    			runIfThereAreChanges.run();
    		}

    		// Calculate list_customized_enum
    		
    		if (committingAisles)
    		{
	    		// The enum is computed only when aisles are sent, since it travels with the aisle
	    		// push.
	    		String customizedListsEnum = ListModel.enumCustomizedLists(_accountUID);
	    		
	    		if (!getRequest().pushAisles(_accountUID, null, customizedListsEnum, aisleRecords, newCloudRevision))
	    		{
	    			_errorCode = getRequest().getErrorCode();
	    			return false;
	    		}
    		}
    		
    		// When both tables are sent, the items are pushed against the revision returned by the
    		// aisle push. For example, with a newCloudRevision of 10 and an aisle push that
    		// returns 11, the items go with 11, whereas an items-only push uses 10.
    		if (committingAisles && committingItems)
    		{
    			newCloudRevision = getRequest().getRevisionCode();
    			MightyLog.d("debug", "Cloud Revision: " + newCloudRevision);
    		}
    		
    		if (committingItems)
    		{
    			if (!getRequest().pushItems(_accountUID, null, itemRecords, newCloudRevision))
    			{
    				_errorCode = getRequest().getErrorCode();
    				return false;
    			}
    		}
    		
    		// Takes the revision from whichever push ran last.
    		_latestCloudRevision = getRequest().getRevisionCode();
    		MightyLog.d("debug", "Result = true, latestCloudRevision = " + _latestCloudRevision);
    	}
    	
    	return true;
	}

	/**
	 * Returns deleted rows for one table with revision_code greater than prevRevision and at most
	 * newRevision, each marked is_deleted = 1. Rows tagged 'any' match every account, and the
	 * caller owns the returned cursor.
	 */
	private Cursor queryDeletedRecords(String tableName, long prevRevision, long newRevision, String accountUID)
	{
		Cursor c = getDB().rawQuery(
			"SELECT _id, uid, 1 AS is_deleted" + 
			" FROM record_cemetery" +
			" WHERE table_name = ?"  +
			"   AND revision_code > ?" +
			" AND revision_code <= ?" +
			"   AND (account_uid = ? OR account_uid = 'any')",
			new String[] { 
				tableName, 
				String.valueOf(prevRevision), 
				String.valueOf(newRevision),
				accountUID });
		
		return c;
	}

	//----------------------------------------------------------------------------------
	// Register Device Background Task
	//----------------------------------------------------------------------------------
	
	public static class RegisterDeviceRunnable extends MightyRunnable
	{
		private String _registrationId;
		private String _operation;

		public RegisterDeviceRunnable(String registrationId, String operation)
		{
			_registrationId = registrationId;
			_operation = operation;
		}
		
		@Override
		protected void execute()
		{
			// Sends one registerDevice call per qualifying account, with a new SyncRemoteCall for
			// each.
			MightyLog.d("debug", "Register device: " + _operation);
			
			AccountModel accounts = new AccountModel();

			// Querying all accounts; inactive ones are only used when operation=remove.
			accounts.openAll();
			
			while (accounts.moveToNext())
			{
				// A removal covers every account, while any other operation covers only the active
				// ones.
				if (_operation.equals("remove") || accounts.isActive())
				{
					String accountUID = accounts.getUID();
					
					SyncRemoteCall request = new SyncRemoteCall();
					_result = request.registerDevice(accountUID, _registrationId, _operation);
					
					// Stops at the first failed call, so _result is true only if every attempted
					// call succeeded; when no account qualifies, _result is never set here.
					if (!_result)
					{
						break;
					}
				}
			}
		}
	}
}
