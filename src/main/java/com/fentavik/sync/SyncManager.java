/*
 * Pushes one local grocery list, with its aisles and items, to a cloud service and pulls it back,
 * through one lazily created SyncRemoteCall whose last response and error message every step
 * reads. A push matches the list to a cloud record, sends the list metadata, then the aisles
 * (owner accounts only) and the list's items, and stores revision codes; a failed push unsyncs the
 * local list. A pull fetches the aisle and item maps, restores them inside an undo batch and
 * updates the account's revision codes. Nested runnables run these steps as background jobs that
 * hold the instant-sync lock, and other nested classes delete cloud lists, list cloud lists,
 * delete accounts and log in. Each pushList or pullList call overwrites _listUID and _accountUID,
 * so one SyncManager works on one list at a time.
 */
package com.fentavik.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.DatabaseGuest;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.UIDialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncManager extends DatabaseGuest implements
		MightyRunnable.OnErrorMessageProvider {
	/**
	 * Created on first use by getRequest and then reused, so getErrorMessage and getValue report
	 * on whichever remote call ran last.
	 */
	protected SyncRemoteCall _request = null;
	public String _listUID = "";
	public String _accountUID = "";

	/**
	 * Backup slot passed to BackupManager: prepareModelForSync clears and refills a table's
	 * records under this id, and pullList clears the aisle and item tables under it before
	 * pulling.
	 */
	long _backupId = 1;

	/**
	 * Set from outside through setInterruptedConnection and checked once, between the
	 * list-metadata push and the item push; nothing here resets it.
	 */
	private boolean _isInterruptedConnection = false;

	protected SyncRemoteCall getRequest() {
		if (_request == null) {
			_request = new SyncRemoteCall();
		}
		return _request;
	}

	@Override
	public String getErrorMessage() {
		return getRequest().getErrorMessage();
	}

	/**
	 * Returns false when the cloud list query fails or the list is not marked for sync; in both
	 * cases it returns before the private overload, so the local list is not unsynced.
	 */
	public boolean pushList(long listId) {

		ListModel list = (ListModel) new ListModel().open(listId);
		// UIDs are assigned first and the row is requeried so that getField("uid") below reads the
		// assigned value.
		list.ensureUIDs();
		list.requery();

		_listUID = list.getField("uid");
		_accountUID = list.getAccountUID();

		if (getRequest().selectLists(_accountUID)) {

			ArrayList<ListSyncRecord> records = new ArrayList<ListSyncRecord>();
			HashMap<String, Object> internalRecords = (HashMap<String, Object>) getRequest()
					.getObject("records");

			ListSyncRecord.convertRecords(internalRecords, records);

			//
			// in case the list's UID is not found on the cloud, match the
			// record by the name and by type
			//
			ListSyncRecord similarList = null;
			// An exact UID match wins outright; failing that, the last cloud record with the same
			// name and listtype is kept. Example: local "Weekly" with uid L1 and cloud records
			// only L9 "Weekly" of the same type gives _listUID = L9.
			boolean suchListExistsOnCloud = false;
			for (ListSyncRecord r : records) {
				if (TextUtils.equals(r.listUID, _listUID)) {
					suchListExistsOnCloud = true;
					continue;
				}

				if (TextUtils.equals(r.name, list.getName())
						&& TextUtils.equals(r.listType,
								list.getField("listtype"))) {
					similarList = r;
				}
			}
			// The matched cloud UID is written to the local row and committed, then requeried so
			// the getters below see the stored record.
			if (!suchListExistsOnCloud && similarList != null) {
				_listUID = similarList.listUID;
				list.setField("uid", _listUID);
				list.commit();
				list.requery();
			}

			// Every value the push needs is read before close, because the private overload only
			// reopens the list on failure.
			String parentUID = list.getParentUID();
			String parents = list.getParentsEnum();
			String children = list.getChildrenEnum();
			String listName = list.getName();
			String listType = list.getField("listtype");
			long isSystem = list.getFieldLong("is_system");
			boolean isSync = list.isSync();
			list.close();

			// A list that is not marked for sync returns false here without any network call.
			return !isSync ? false : pushList(listId, _listUID, _accountUID,
					listName, parentUID, parents, children, listType, isSystem);

		}
		return false;
	}

	/**
	 * Any false outcome unsyncs the local list in the finally block. This covers a failed metadata
	 * push, an interrupted connection and a failed item push, and it also runs when pushItems
	 * throws.
	 */
	private boolean pushList(long listId, String listUID, String accountUID,
			String listName, String parentUID, String parents, String children,
			String listType, long isSystem) {

		_listUID = listUID;
		_accountUID = accountUID;

		boolean result = false;
		try {
			// The empty branches leave result false: a failed metadata push or an interrupted
			// connection skips pushItems and falls through to the unsync.
			if (!getRequest().pushList(_accountUID, _listUID, listName,
					parentUID, parents, children, listType, isSystem)) {
			} else if (isInterruptedConnection()) {
			} else {
				result = pushItems(listId);
			}

		} finally {
			if (!result) {
				ListModel list = (ListModel) new ListModel().open(listId);
				try {
					list.unsync();
				} finally {
					list.close();
				}

			}
		}

		return result;

	}

	/**
	 * Serialises every aisle and this list's items. UID assignment and collection run inside an
	 * undo batch that is ended with endUndoBatchLikeItNeverHappened, whereas pullList ends its
	 * batch with endUndoBatch.
	 */
	private boolean pushItems(long listId) {
		Map<String, Map<String, String>> aisleRecords;
		Map<String, Map<String, String>> itemRecords;
		UndoManager.startUndoBatch("Push items");
		try {

			//
			// populate all aisles
			//
			AisleModel.ensureAllRecordsHaveUIDs();
			// All aisles are collected, not only those used by this list.
			aisleRecords = prepareModelForSync(
					new AisleModel().openAllForSync(), null);

			//
			// populate items for a list
			//
			ItemModel itemModel = new ItemModel().openListForSync(listId);
			// prepareModelForSync closes itemModel, so it is not touched after this line.
			itemRecords = prepareModelForSync(itemModel, null);

		} finally {
			UndoManager.endUndoBatchLikeItNeverHappened();
		}
		boolean result = false;

		// Only owner accounts send aisle names; other accounts go straight to the item push.
		boolean isOwnerAccount = AccountModel.isOwnerAccount(_accountUID);

		// step 1. Push all aisle names ONLY if this is an Owner account
		//
		if (isOwnerAccount) {

			// push with list of lists
			String customizedListsEnum = ListModel
					.enumCustomizedLists(_accountUID);

			// A failed aisle push returns false before any items are sent.
			if (!getRequest().pushAisles(_accountUID, _listUID,
					customizedListsEnum, aisleRecords, 0)) {
				return false;
			}

		}

		// step 2. Push all items belonging to the List
		//
		if (!getRequest().pushItems(_accountUID, _listUID, itemRecords, 0)) {
		} else {
			//
			// update the revision codes of the account
			//
			long serverRevisionCode = FormatHelper.parseLong(getRequest()
					.getValue("revision_code"));
			// After a successful item push, the server code from the pushItems response and the
			// current local revision are stored together on the account named by _accountUID.
			long localRevisionCode = RevisionManager.getCurrentRevision();
			updateRevisionCodes(serverRevisionCode, localRevisionCode);

			result = true;
		}
		return result;
	}

	/**
	 * The model must be open. The method closes both the model and deletedRecords, and it returns
	 * the records gathered by BackupManager for the model's table under _backupId.
	 */
	protected Map<String, Map<String, String>> prepareModelForSync(
			BaseModel model, Cursor deletedRecords) {

		// UIDs are assigned and the cursor requeried before rows are copied, so every copied row
		// carries its UID.
		model.ensureUIDs();
		model.requery();
		// Clearing first keeps rows from an earlier sync of the same table out of the returned
		// map.
		BackupManager.clearBackupRecords(_backupId, model.getTableName());
		BackupManager.iterateBackupRecords(model, _backupId, model.getCursor());
		if (deletedRecords != null) {
			BackupManager.iterateBackupRecords(model, _backupId,
					deletedRecords);
		}
		// From here the model and deletedRecords are closed; callers must not reuse them.
		model.close();
		if (deletedRecords != null) {
			deletedRecords.close();
		}
		//
		// populate all aisle/item records under sync cursor aside
		//
		BackupManager backuper = new BackupManager();
		return backuper.collectBackupRecords(model.getTableName(), _backupId);

	}

	//
	// fetch the revision code on the cloud and remember it for the account
	//
	protected boolean pullCloudRevisionCode(String accountUID) {

		// Returns false and leaves the stored cloud revision unchanged when checkForChanges fails.
		boolean result = false;

		if (!getRequest().checkForChanges(accountUID)) {
		} else {

			long cloudRevisionCode = getRequest().getRevisionCode();

			// we will remember this in account settings
			AccountModel.setCloudRevisionCode(accountUID, cloudRevisionCode);

			result = true;
		}
		return result;
	}

	// PULLING
	// -----------------------------------------------------------------------------------------------------------------------------
	public boolean pullList(long listId, boolean updateRevisionCodeForCloud) {

		// A list not marked for sync returns false before any network call; otherwise the list's
		// UID and account UID are cached for the pull.
		ListModel list = (ListModel) new ListModel().open(listId);
		_listUID = list.getField("uid");
		_accountUID = list.getAccountUID();
		boolean isSync = list.isSync();
		list.close();
		if (!isSync) {
			return false;
		}

		boolean result = false;

		BackupManager backuper = new BackupManager();

		// retrieve aisles
		//
		AisleModel ailses = new AisleModel();
		ItemModel items = new ItemModel();

		// The aisle slot is cleared before the pull; the item slot is cleared only once the aisle
		// pull succeeds.
		BackupManager.clearBackupRecords(_backupId, ailses.getTableName());

		Map<String, Object> aisleRecords = new HashMap<String, Object>();
		if (!getRequest().pullAisles(_accountUID, _listUID, aisleRecords, 0, 0)) {
		} else {

			// This enum from the aisle response is handed to the aisle restorer below.
			String customizedListsEnum = getRequest().getValue(
					"customized_lists_enum");

			BackupManager.clearBackupRecords(_backupId, items.getTableName());

			Map<String, Object> itemRecords = new HashMap<String, Object>();
			if (!getRequest().pullItems(_accountUID, _listUID, itemRecords, 0,
					0)) {
			} else {

				// Read right after pullItems, so this is the revision reported by the item pull.
				long serverRevisionCode = getRequest().getRevisionCode();

				// endUndoBatch runs in finally, so the batch is closed even if a restore throws.
				UndoManager.startUndoBatch("Pull list");

				try {

					MightyLog.d("debug", "Restoring aisles: "
							+ aisleRecords.size());
					MightyLog.d("debug", "Restoring items: "
							+ itemRecords.size());

					// Aisles are restored only when more than one record arrived. With 0 or 1
					// aisle records the aisle restore is skipped, but items are still restored.
					if (aisleRecords.size() > 1) {
						backuper.populateBackupRecords(ailses, aisleRecords);
						backuper.restoreBackup(ailses
								.getPullItemsRestorer(listId,
										customizedListsEnum));
					}

					backuper.populateBackupRecords(items, itemRecords);
					backuper.restoreBackup(items
							.getPullItemsRestorer(listId));

				} finally {
					UndoManager.endUndoBatch();
				}
				//
				// update the revision code
				//
				AccountModel.setLocalRevisionCode(_accountUID,
						RevisionManager.getCurrentRevision());
				// ListPullFromCloudRunnable passes false, because its beforeProcessingLists has
				// already stored the cloud code through pullCloudRevisionCode.
				if (updateRevisionCodeForCloud) {
					AccountModel.setCloudRevisionCode(_accountUID,
							serverRevisionCode);
				}

				result = true;
			}

		}
		return result;

	}

	// HELPER METHODS
	//
	// ---------------------------------------------------------------------------
	protected void updateRevisionCodes(long serverRevisionCode,
			long localRevisionCode) {
		// Uses the cached _accountUID, so it only makes sense after pushList has set it for the
		// current list.
		AccountModel.setLocalRevisionCode(_accountUID, localRevisionCode);
		AccountModel.setCloudRevisionCode(_accountUID, serverRevisionCode);
	}

	// -----------------------------------------------------------------------------------
	public void setInterruptedConnection(boolean value) {
		_isInterruptedConnection = value;
	}

	public boolean isInterruptedConnection() {
		return _isInterruptedConnection;
	}

	// MOBILE COMMANDS
	//
	// -----------------------------------------------------------------------------------------------------------------------------

	public abstract static class AbsBlockInstantSyncRunnable extends
			MightyRunnable {
		/**
		 * The lock is released in finally, so instant sync can resume even if the wrapped work
		 * throws.
		 */
		@Override
		protected void executeWrapper() {
			InstantSyncThread.waitForInstantSyncLock();
			try {
				super.executeWrapper();
			} finally {
				InstantSyncThread.unlockInstantSync();
			}
		};

	}

	public static abstract class AbsSyncMightyRunnable extends
			AbsBlockInstantSyncRunnable {
		/**
		 * Created on demand and registered as this runnable's error message provider, so failures
		 * report the SyncManager's remote-call error.
		 */
		protected SyncManager _syncManager;

		protected SyncManager getSyncManager() {
			if (_syncManager == null) {
				_syncManager = new SyncManager();
				setErrorMessageProvider(_syncManager);
			}
			return _syncManager;
		}
	}

	public static class ListPushToCloudRunnable extends
			AbsListPushToPullFromCloudRunnable {
		public ListPushToCloudRunnable(List<Long> listIds) {
			_titleResId = R.string.msg_pushing_to_cloud;
			_successResId = R.string.msg_push_successful;
			_errorResId = R.string.msg_push_error;
			// working on a copy of the list
			_listIds = new ArrayList<Long>(listIds);
		}

		/**
		 * Expands one list id into the involved lists that are marked for sync and processes each
		 * of them.
		 */
		public ListPushToCloudRunnable(long listId) {
			this(populateInvolvedLists(listId));
		}

		@Override
		protected void processList(long listId) {
			// Each list overwrites _result, and the loop in execute stops at the first false.
			_result = getSyncManager().pushList(listId);

		}
	}

	public static class ListPullFromCloudRunnable extends
			AbsListPushToPullFromCloudRunnable {
		/**
		 * Used only to fetch the cloud revision once, before any list is pulled.
		 */
		String _accountUID;

		public ListPullFromCloudRunnable(List<Long> listIds, String accountUID) {
			_titleResId = R.string.msg_pulling_from_cloud;
			_successResId = R.string.msg_pull_successful;
			_errorResId = R.string.msg_pull_error;
			_accountUID = accountUID;
			// working on a copy of the list
			_listIds = new ArrayList<Long>(listIds);
		}

		public ListPullFromCloudRunnable(long listId, String accountUID) {
			this(populateInvolvedLists(listId), accountUID);
		}

		@Override
		protected void beforeProcessingLists() {
			super.beforeProcessingLists();
			// The result is ignored; the lists are pulled even if the revision fetch fails.
			getSyncManager().pullCloudRevisionCode(_accountUID);
		};

		@Override
		protected void processList(long listId) {
			_result = getSyncManager().pullList(listId, false);

		}

	}

	public static abstract class AbsListPushToPullFromCloudRunnable extends
			AbsSyncMightyRunnable {
		ArrayList<Long> _listIds;

		@Override
		public boolean isProgressIndeterminate() {
			// A bar with a real maximum is shown only for two or more lists.
			return _listIds == null || _listIds.size() <= 1;
		};

		@Override
		public int getProgressMax() {
			return _listIds.size();
		}

		/**
		 * Keeps those involved lists whose rows are marked for sync, opening a ListModel for each
		 * candidate row to read the flag.
		 */
		protected static ArrayList<Long> populateInvolvedLists(long listId) {
			ArrayList<Long> listIds = ListModel.getInvolvedLists(listId,
					new ListModel.OnCursorRecordMatcher() {

						@Override
						public boolean match(Cursor c) {

							ListModel model = new ListModel();
							model.open(DataSet.getFieldLong(c, "_id"));
							boolean isSync = model.isSync();
							model.close();

							return isSync;
						}
					});

			return listIds;

		}

		@Override
		protected void execute() {

			// Starting at true makes a null or empty id list count as success.
			_result = true;

			if (_listIds != null && _listIds.size() > 0) {

				beforeProcessingLists();

				for (Long listId : _listIds) {
					// The first failed list ends the loop, and the remaining lists are neither
					// processed nor counted in progress.
					if (!_result) {
						break;

					}
					// Null ids are skipped but still advance the progress by one.
					if (listId != null) {
						processList(listId);
					}
					TaltaLioCommands.setProgressIncrementBy(1);
				}
			}

			// Wakes every thread waiting on AccountModel.refreshSignal once the loop ends, whether
			// or not any list was processed.
			synchronized (AccountModel.refreshSignal) {
				AccountModel.refreshSignal.notifyAll();
			}

		}

		protected abstract void processList(long listId);

		protected void beforeProcessingLists() {

		};

	}

	public static class ListDeleteFromCloudRunnable extends
			SyncRemoteCall.SyncMightyRunnable {

		protected String _deleteAccountUID;

		protected String _deleteListUID;

		protected List<String> _deleteListUIDs;

		/**
		 * Sets only the dialog texts; each public constructor adds the account and either one list
		 * UID or a list of them.
		 */
		private ListDeleteFromCloudRunnable() {
			_titleResId = R.string.msg_deleting_list_from_cloud;
			_successResId = R.string.msg_cloud_list_delete_successful;
			_errorResId = R.string.msg_cloud_list_delete_error;

		}

		public ListDeleteFromCloudRunnable(String accountUID, String listUID) {
			this();
			_deleteAccountUID = accountUID;
			_deleteListUID = listUID;
		}

		public ListDeleteFromCloudRunnable(String accountUID,
				List<String> listUIDs) {
			this();
			_deleteAccountUID = accountUID;
			_deleteListUIDs = new ArrayList<String>(listUIDs);
		}

		@Override
		protected void execute() {

			// Each public constructor sets only one of the two fields, so only one of these
			// branches does work.
			if (!TextUtils.isEmpty(_deleteListUID)) {

				deleteList(_deleteListUID);

			}

			if (_deleteListUIDs != null) {

				// In batch mode _result starts at true and the loop stops at the first failed
				// delete; in single mode _result comes straight from deleteList.
				_result = true;
				for (String listUID : _deleteListUIDs) {

					if (!_result) {
						break;

					}

					deleteList(listUID);
					TaltaLioCommands.setProgressIncrementBy(1);
				}
			}

		};

		/**
		 * The local list is unsynced only after the cloud delete succeeds and a local row with
		 * that UID exists; a UID with no local row still counts as success.
		 */
		public void deleteList(String deleteListUID) {
			_result = getRemoteCall().deleteList(_deleteAccountUID,
					deleteListUID);

			if (_result) {
				ListModel model = new ListModel();
				model.openByUID(deleteListUID);
				if (model.isValidRecord()) {
					model.unsync();
				}
				model.close();
			}
		}

		@Override
		public boolean isProgressIndeterminate() {
			// Deleting a single UID shows an indeterminate bar.
			return _deleteListUIDs == null;
		};

		@Override
		public int getProgressMax() {
			return _deleteListUIDs.size();
		};
	}

	public static class ListsSelectRunnable extends
			SyncRemoteCall.SyncMightyRunnable {

		protected String _accountUID;
		protected ArrayList<ListSyncRecord> _records = new ArrayList<ListSyncRecord>();
		private HashMap<String, Object> _internalRecords;

		/**
		 * No success message is set; on failure _records stays empty.
		 */
		public ListsSelectRunnable(String accountUID) {
			_titleResId = R.string.msg_pulling_lists_from_cloud;
			_errorResId = R.string.msg_error_pulling_lists_from_cloud;
			_accountUID = accountUID;
		}

		@Override
		protected void execute() {
			_result = getRemoteCall().selectLists(_accountUID);
			if (_result) {
				_internalRecords = (HashMap<String, Object>) getRemoteCall()
						.getObject("records");
				ListSyncRecord.convertRecords(_internalRecords, _records);

			}

		}

	}

	/**
	 * Plain holder for one cloud list's metadata, filled from the string maps the server returns.
	 */
	public static class ListSyncRecord {
		public String name;
		public String listUID;
		public String parentUID;
		public String listType;
		public long isSystem;

		public ListSyncRecord(String aName, String aUID, String aParentUID,
				String aListType, long aIsSystem) {
			name = aName;
			listUID = aUID;
			parentUID = aParentUID;
			listType = aListType;
			isSystem = aIsSystem;
		}

		/**
		 * Appends one record per value of src, ignoring its keys, then sorts all of dst by name,
		 * ignoring case. Example: milk, Bread, apple sorts to apple, Bread, milk. A null src
		 * leaves dst unchanged.
		 */
		public static void convertRecords(HashMap<String, Object> src,
				ArrayList<ListSyncRecord> dst) {
			if (src != null) {
				for (Object v : src.values()) {
					HashMap<String, String> rec = (HashMap<String, String>) v;
					ListSyncRecord newRec = new ListSyncRecord(
							rec.get("name"), rec.get("uid"),
							rec.get("parent_uid"), rec.get("listtype"),
							FormatHelper.parseLong(rec.get("is_system")));
					dst.add(newRec);
				}

				Collections.sort(dst, new Comparator<ListSyncRecord>() {

					@Override
					public int compare(ListSyncRecord o1, ListSyncRecord o2) {
						return TextUtils.equals(o1.name, o2.name) ? 0
								: o1.name.compareToIgnoreCase(o2.name);
					}
				});
			}
		}

	}

	public static class SyncDeleteAccountUI {

		private Activity _activity;

		private AccountModel _model;
		SyncDeleteAccountJob _deleteJob;

		/**
		 * The delete job is built here from the account's id, so the same runnable serves both
		 * local and cloud deletion.
		 */
		public SyncDeleteAccountUI(Activity activity, AccountModel model) {
			_activity = activity;
			_model = model;
			_deleteJob = new SyncDeleteAccountJob(_activity, _model.getId());
		}

		public void onDelete(final Runnable afterDelete) {
			_deleteJob.deleteAccountLocally(afterDelete);
		}

		/**
		 * Only owner accounts are asked. For other accounts nothing happens and afterDelete is not
		 * run.
		 */
		public void onDeleteFromCloud(final Runnable afterDelete) {

			if (_model.isOwner()) {

				Runnable yesRunnable = new Runnable() {
					@Override
					public void run() {
						_deleteJob.deleteAccountFromServer(afterDelete);
					}
				};

				// Declining does nothing, and afterDelete is not called.
				Runnable noRunnable = new Runnable() {

					@Override
					public void run() {

					}
				};

				// ask before deleting the account on the cloud
				UIDialogs.showUserYesNoQuestion(_activity,
						R.string.msg_q_delete_account_on_cloud,
						R.string.msg_delete_account, yesRunnable, noRunnable);
			}
		}
	}

	public static class SyncDeleteAccountJob {

		private long _accountId;

		private Activity _activity;

		AccountModel.AccountDeleteFromCloudRunnable _runnable;

		public SyncDeleteAccountJob(Activity activity, long accountId) {
			_accountId = accountId;
			_activity = activity;
			_runnable = new AccountModel.AccountDeleteFromCloudRunnable(_accountId);
		}

		/**
		 * The callback is stored on the runnable before it starts, so the runnable can run it
		 * after the cloud delete.
		 */
		public void deleteAccountFromServer(Runnable runAfterDelete) {
			_runnable.runAfterDelete = runAfterDelete;
			_runnable.runInUI(_activity);
		}

		/**
		 * Deletes the account locally on the calling thread, then runs the callback if one was
		 * given.
		 */
		public void deleteAccountLocally(Runnable runAfterDelete) {
			_runnable.deleteAccountLocally();
			if (runAfterDelete != null) {
				runAfterDelete.run();
			}
		}
	}

	// ISSUING A LOGIN QUERY TO THE CLOUD
	//
	// -----------------------------------------------------------------------------
	public static abstract class SyncLoginPrompt {
		/**
		 * When a subclass sets this to false, onLoggedIn does not insert a missing account and
		 * looks the id up instead.
		 */
		protected boolean _createAccountRecord = true;
		protected boolean _isBackupOnCloud = false;
		protected boolean _isListsOnCloud = false;

		protected String _login;
		protected String _password;
		protected Activity _activity;
		protected ArrayList<ListSyncRecord> _records = new ArrayList<ListSyncRecord>();

		protected String _accountUID;
		protected String _name;
		protected boolean _isOwner;
		protected long _revisionCode;
		protected String _email;
		private HashMap<String, Object> _internalRecords;

		/**
		 * OK copies the entered credentials and starts the login; Cancel only dismisses the
		 * dialog.
		 */
		public void show(final Activity activity) {
			_activity = activity;

			LayoutInflater inflater = LayoutInflater.from(activity);
			View layout = inflater.inflate(R.layout.dlg_login_prompt, null);

			final EditText editText = (EditText) layout
					.findViewById(R.id.EditLogin);
			final EditText editPassword = (EditText) layout
					.findViewById(R.id.EditPassword);

			AlertDialog dlg = new AlertDialog.Builder(activity)
					.setTitle(R.string.title_login)
					.setView(layout)
					.setPositiveButton(R.string.title_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									_login = editText.getText().toString();
									_password = editPassword.getText()
											.toString();
									dialog.dismiss();
									onStartLogin();
								}
							})
					.setNegativeButton(R.string.title_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();

			editText.selectAll();
			dlg.show();

		}

		/**
		 * Runs the login request in the activity. On success the response fields are copied onto
		 * this prompt before onLoggedIn; on failure only the error is shown.
		 */
		protected void onStartLogin() {
			AccountModel.AccountLoginRunnable r = new AccountModel.AccountLoginRunnable(
					_login, _password) {

				@Override
				protected void postExecute() {
					if (!_result) {
						showErrorMessage();
					} else {

						// get login response
						SyncLoginPrompt.this._accountUID = _request
								.getValue("account_uid");
						SyncLoginPrompt.this._login = _request.getValue("login");
						SyncLoginPrompt.this._name = _request.getValue("name");
						SyncLoginPrompt.this._email = _request.getValue("email");
						// The flag is true only when the server value is exactly "1"; a missing
						// value counts as false.
						SyncLoginPrompt.this._isOwner = TextUtils.equals(
								_request.getValue("is_owner"), "1");
						SyncLoginPrompt.this._revisionCode = FormatHelper
								.parseLong(_request.getValue("revision_code"));

						SyncLoginPrompt.this._internalRecords = (HashMap<String, Object>) _request
								.getObject("list_records");
						// Records are appended to _records, and each record's name is sorted
						// case-insensitively together with any already present.
						ListSyncRecord.convertRecords(
								SyncLoginPrompt.this._internalRecords,
								SyncLoginPrompt.this._records);

						SyncLoginPrompt.this._isBackupOnCloud = TextUtils.equals(
								_request.getValue("has_backup"), "1");
						SyncLoginPrompt.this._isListsOnCloud = TextUtils.equals(
								_request.getValue("has_lists"), "1");

						SyncLoginPrompt.this.onLoggedIn();

					}
				}
			};
			r.runInUI(_activity);
		}

		protected void onLoggedIn() {

			// An empty or missing account_uid in the response is treated as a failed login.
			if (TextUtils.isEmpty(_accountUID)) {
				TaltaLioCommands
						.toastMessage(R.string.msg_error_logging_in);
			} else {

				long accountId;
				AccountModel model = new AccountModel();
				int recordCount = model.recordCount("uid = ?",
						new String[] { _accountUID });

				if (recordCount <= 0 && _createAccountRecord) {

					model.setField("uid", _accountUID);
					model.setField("login", _login);
					model.setName(_name);
					if (!TextUtils.isEmpty(_email)) {
						model.setField("email", _email);
					}

					// Note ownership of the accounts. Only the first account
					// can be an owner
					//
					model.setField("is_owner", _isOwner
							&& !AccountModel.existsOwnerAccount() ? 1 : 0);
					//
					// keep track what was on the cloud
					//
					model.setField("is_backup_oncloud", _isBackupOnCloud ? 1
							: 0);
					model.setField("is_lists_oncloud", _isListsOnCloud ? 1 : 0);

					// The row is committed first so getId returns the new id and
					// setCloudRevisionCode updates a stored record.
					model.commit();
					accountId = model.getId();

					// Only a newly created account takes the login's revision code; an existing
					// account keeps its stored code.
					model.setCloudRevisionCode(_revisionCode);
					model.close();

				} else {
					accountId = model.getIdFromUID(_accountUID);
				}

				afterLoggedInAccount(accountId, _accountUID);
			}
		}

		protected abstract void afterLoggedInAccount(long accountId,
				String accountUID);

		/**
		 * Skips the dialog but still runs the login in _activity, so show must have set it
		 * earlier.
		 */
		public void doLogin(String login, String password) {
			_login = login;
			_password = password;
			onStartLogin();
		}

	}
}
