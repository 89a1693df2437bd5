/*
 * Records entity inserts, updates and deletes as operations against the storage adapter, and runs
 * watcher callbacks around each one. On commit it saves deferred entities, runs committers and
 * lazy watchers, and repeats until nothing new is queued. It then sends the collected URI
 * notifications, reads the watcher cache and commits storage. Each operation keeps snapshots from
 * before and after its change, so undo can replay operations in reverse and commit can gather the
 * affected entities and account ids. Per-scope flags live in a TransactionSettings object that
 * pushSettings and popSettings swap in stack order.
 */
package com.renvatro.main;

import android.net.Uri;
import android.text.TextUtils;

import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.CemeteryRecordEntity;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class Transaction {
	/**
	 * True only while commit runs the queued committers; addCommitter then runs a new committer at
	 * once, because adding to the set while it is iterated would fail and the set is cleared right
	 * after.
	 */
	private boolean _isCommitting;

	protected String _name;
	/**
	 * Executed operations in execution order; undo walks a reversed copy, and save appends only
	 * while undo is allowed.
	 */
	protected List<Operation> operations;
	/**
	 * Filled by commit from the committed entities unless the transaction came from the cloud.
	 */
	protected Set<Long> affectedAccountIds;
	/**
	 * Deferred saves; the linked set keeps queue order for commit and collapses duplicates.
	 */
	protected Set<Entity> entitiesToSaveWhenTransactionFinishes;
	protected StorageDatabaseAdapter _storage;
	private boolean _isAllowUndo;
	protected Timing mTiming;
	/**
	 * URIs gathered during the transaction and delivered once, by commit or undo.
	 */
	protected Set<Uri> mUriDataChanges;
	/**
	 * Entities passed to watchers by readCache, then cleared.
	 */
	private Set<Entity> cachable;
	/**
	 * Lets isChanged report true even when no operation was recorded.
	 */
	protected boolean mIsDataChanged;
	protected RenvaTro _orm;
	TransactionSettings mSettings;
	/**
	 * Outer scopes' settings; pushSettings and popSettings must be paired, since popping an empty
	 * Stack throws EmptyStackException.
	 */
	final Stack<TransactionSettings> mSettingsStack;
	Thread mCallerThread;
	Set<TransactionCommitter> _committers;
	String mStackTrace;
	/**
	 * Makes revisionCode advance the global revision at most once until forceIncrementRevisionCode
	 * resets it.
	 */
	boolean isRevisionCodeIncremented;

	{
		operations = new ArrayList<Operation>();
		affectedAccountIds = new HashSet<Long>();
		entitiesToSaveWhenTransactionFinishes = new LinkedHashSet<Entity>();
		_isAllowUndo = true;
		mTiming = new Timing();
		mUriDataChanges = new LinkedHashSet<Uri>();
		cachable = new HashSet<Entity>();
		mSettings = new TransactionSettings();
		mSettingsStack = new Stack<Transaction.TransactionSettings>();
		_committers = new LinkedHashSet<Transaction.TransactionCommitter>();
		isRevisionCodeIncremented = false;
	}

	public Transaction(RenvaTro orm, StorageDatabaseAdapter storage, SweetCache cache_) {
		_storage = storage;
		_orm = orm;
	}

	@Override
	public String toString() {
		Set<Entity> e = getCommittedEntities();
		return "[" + _name + "], operations: " + operations.size() + ", changed entities: " + e.size() + ", is changed: " + isChanged() + ", accounts: "
				+ getAffectedAccountIds() + "\n";
	}

	public String name() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public RenvaTro orm() {
		return _orm;
	}

	/**
	 * Saves made with undo disabled add no operation, so they count here only if
	 * setDataChangedTrue was called.
	 */
	public boolean isChanged() {
		return operations.size() > 0 || mIsDataChanged;
	}

	public void setDataChangedTrue() {
		mIsDataChanged = true;
	}

	public boolean isAllowUndo() {
		return _isAllowUndo;
	}

	public void setIsAllowUndo(boolean value) {
		_isAllowUndo = value;
	}

	public Timing timing() {
		return mTiming;
	}

	public void setTiming(Timing value) {
		mTiming = value;
	}

	public Set<Entity> changes() {
		return entitiesToSaveWhenTransactionFinishes;
	}

	/**
	 * Saves the current settings; the new scope either copies them (cloud flag, account, bulk
	 * mode) or starts from defaults.
	 */
	protected void pushSettings(boolean isInheritContainerSettings) {
		mSettingsStack.push(mSettings);
		mSettings = isInheritContainerSettings ? mSettings.clone() : new TransactionSettings();
	}

	protected void popSettings() {
		mSettings = mSettingsStack.pop();
	}

	public boolean isReceivedFromCloud() {
		return mSettings.mIsReceivedFromCloud;
	}

	public void setIsReceivedFromCloud(boolean value) {
		mSettings.mIsReceivedFromCloud = value;
	}

	public boolean isFilterByAccount() {
		return mSettings.mIsFilterByAccount;
	}

	public void setIsFilterByAccount(boolean value) {
		mSettings.mIsFilterByAccount = value;
	}

	public Long accountId() {
		return mSettings.mAccountId;
	}

	public void setAccountId(long value) {
		mSettings.mAccountId = value;
	}

	public boolean isBulkChange() {
		return mSettings.mIsBulkChange;
	}

	public void setIsBulkChange(boolean value) {
		mSettings.mIsBulkChange = value;
	}

	public boolean isCollectCache() {
		return mSettings.mIsCollectCache;
	}

	public void setIsCollectCache(boolean value) {
		mSettings.mIsCollectCache = value;
	}

	public Thread callerThread() {
		return mCallerThread;
	}

	public void setCallerThread(Thread callerThread) {
		mCallerThread = callerThread;
	}

	public String stacktrace() {
		return mStackTrace;
	}

	public void setStacktrace(String stacktrace) {
		mStackTrace = stacktrace;
	}

	public void willCache(Entity e) {
		cachable.add(e);
	}

	/**
	 * Runs three passes: every watcher starts, then each queued entity goes to the watchers it
	 * applies to, then every watcher finishes. The final clear makes a second call without new
	 * willCache calls do nothing.
	 */
	public void readCache() {
		if(cachable.size() > 0) {
			for(Watcher<? extends Entity> watcher: orm().watchers()) {
				watcher.onStartReadCache();
			}
			for(Entity e: cachable) {
				for(Watcher<? extends Entity> watcher: orm().watchers()) {
					if(watcher.isApplicable(e)) {
						watcher.onReadCacheX(e);
					}
				}
			}
			for(Watcher<? extends Entity> watcher: orm().watchers()) {
				watcher.onFinishReadCache();
			}
			cachable.clear();
		}
	}

	protected void startTransaction() {
		_storage.startTransaction();
	}

	/**
	 * Saving, committers and lazy watchers can all queue further saves or committers, so the outer
	 * loop repeats until one pass leaves both queues empty.
	 */
	protected boolean commit() {
		boolean pendingChanges = true;
		while(pendingChanges) {
			ArrayList<Entity> copy = new ArrayList<Entity>(entitiesToSaveWhenTransactionFinishes);
			// Example: A is queued, and saving A makes a watcher queue B. Copy is [A], the queue
			// is cleared, A is saved and the queue becomes {B}. Copy is then [B], B is saved, the
			// queue stays empty and the loop exits.
			while(copy.size() > 0) {
				// The queue is cleared before the snapshot is saved, so entities queued during
				// these saves land in the next snapshot.
				entitiesToSaveWhenTransactionFinishes.clear();
				for(Entity e: copy) {
					save(e);
				}
				copy = new ArrayList<Entity>(entitiesToSaveWhenTransactionFinishes);
			}
			_isCommitting = true;
			try {
				for(TransactionCommitter c: _committers) {
					c.willCommitTransaction(this);
				}
				// Clearing here makes each queued committer run once; committers added by others
				// during the loop already ran through addCommitter.
				_committers.clear();
			} finally {
				_isCommitting = false;
			}
			// Lazy watchers may queue new work, which the check below catches.
			orm().notifyLazyWatchers(this);
			if(entitiesToSaveWhenTransactionFinishes.size() > 0 || _committers.size() > 0) {
				pendingChanges = true;
				continue;
			}
			pendingChanges = false;
		}
		// ==> WE have notifications for data change by now
		// --- it's time to notify observers
		SweetContentObserver.NotificationInterceptor notificationInterceptor = orm().getInterceptorForThread(callerThread());
		if(notificationInterceptor != null) {
			notificationInterceptor.notify(mUriDataChanges);
		} else {
			orm().notifyDataChangesWhenAllTransactionsCompleted(mUriDataChanges);
		}
		readCache();
		if(!isReceivedFromCloud()) {
			// The account id comes from an entity's account_id field, or from the entity's own id
			// for accounts. getLong(0L) turns missing values into 0, which is removed afterwards.
			// Example: rows with account 5, an account with id 7 and a row with no account give
			// {5, 7}.
			for(Entity e: getCommittedEntities()) {
				if(e.hasField("account_id")) {
					affectedAccountIds.add(e.accountId().getLong(0L));
				}
				if(e instanceof AccountEntity) {
					affectedAccountIds.add(e.id().getLong(0L));
				}
			}
			affectedAccountIds.remove(0L);
		}
		if(!orm().transaction().isBulkChange()) {
			final Set<Entity> insertedEntities = getInsertedEntities();
			// The inserted set is computed now, but highlighting runs later on the app handler's
			// thread.
			ThisApp.handler().post(new Runnable() {
				@Override
				public void run() {
					orm().highlightEntities().notifyEntity(insertedEntities);
				}
			});
		}
		timing().checkpoint();
		// Storage is committed last, after notifications and watcher work, between the timing
		// checkpoints.
		_storage.commit();
		timing().checkpoint();
		// UndoTransaction always reports false here.
		return isChanged();
	}

	/**
	 * The finally block reopens a storage transaction even when commit throws, so later work runs
	 * inside a new one.
	 */
	public boolean flushChanges() {
		try {
			return commit();
		} finally {
			startTransaction();
		}
	}

	protected void rollback() {
		_storage.rollback();
	}

	public void undo() {
		// Forcing a new revision gives the undone rows a fresh code instead of the one used by the
		// original changes.
		forceIncrementRevisionCode();
		List<Operation> reverseOperations = new ArrayList<Operation>(operations);
		// Reverse order undoes later steps first. Example: an insert followed by an update of the
		// same row has the update reverted before the row is deleted.
		Collections.reverse(reverseOperations);
		for(Operation o: reverseOperations) {
			o.undo();
		}
		orm().notifyDataChangesWhenAllTransactionsCompleted(mUriDataChanges);
	}

	public void save(Entity e) {
		// Existing entities with no changes, and entities without a table name, are skipped.
		if( (e.isChanged() || e.isNew()) && !TextUtils.isEmpty(e.getTableName())) {
			orm().clearCache();
			
			// The cloud flag is kept once set: it is true if either the entity or the transaction
			// carries it.
			e.setIsReceivedFromCloud(e.isReceivedFromCloud() || isReceivedFromCloud());
			Operation o;
			if(e.isNew()) {
				o = new InsertOperation(e);
			} else {
				o = new UpdateOperation(e);
			}

			o.execute();
			// With undo disabled the write still happens, but the operation adds nothing to
			// getCommittedEntities or isChanged.
			if(isAllowUndo()) {
				operations.add(o);
			}
			// Removing the entity from the deferred queue stops commit from saving it a second
			// time.
			entitiesToSaveWhenTransactionFinishes.remove(e);
		}
	}

	public void delete(Entity e) {
		orm().clearCache();
		// A projection is resolved to its related entity, so the underlying row is the one
		// deleted.
		Entity entity = e instanceof Entity.EntityProjection ? ((Entity.EntityProjection) e).relatedEntity() : e;
		Operation o = new DeleteOperation(entity);
		o.execute();
		// Unlike save, this records the operation whether or not undo is allowed.
		operations.add(o);
	}

	public <T extends Entity> void delete(EntityList<T> listing) {
		for(T e: listing) {
			delete(e);
		}
	}
	
	/**
	 * Selects every row of the type and deletes them one at a time, so each row gets its own
	 * watcher calls and cemetery record.
	 */
	public <T extends Entity> void deleteAll(Class<T> type) {
		EntityList<T> listing = orm().select(type).get();
		delete(listing);
	}

	public void saveAtTheEndOfTransaction(Entity entity) {
		entitiesToSaveWhenTransactionFinishes.add(entity);
	}

	public Set<Entity> getCommittedEntities() {
		// A union of the before and after snapshots, so equal entities collapse according to
		// Entity's equals.
		Set<Entity> ret = new HashSet<Entity>();
		for(Operation o: operations()) {
			o.collectChanges(ret);
		}
		return ret;
	}

	public Set<Entity> getInsertedEntities() {
		Set<Entity> insertedEntities = new HashSet<Entity>();
		for(Operation o: operations()) {
			if(o instanceof InsertOperation) {
				insertedEntities.add(o.afterChange);
			}
		}
		return insertedEntities;
	}

	public Set<Long> getAffectedAccountIds() {
		return affectedAccountIds;
	}

	protected void notifyDataChange(Uri uri) {
		// A null URI is ignored, and a repeated URI is stored once.
		if(uri != null) {
			mUriDataChanges.add(uri);
		}
	}

	protected void notifyDataChanges(Collection<Uri> changes) {
		if(changes != null) {
			mUriDataChanges.addAll(changes);
		}
	}

	public Set<Uri> notifications() {
		return mUriDataChanges;
	}

	public void addCommitter(TransactionCommitter transactionCommitter) {
		if(_isCommitting) {
			transactionCommitter.willCommitTransaction(this);
		} else {
			_committers.add(transactionCommitter);
		}
	}

	public void removeCommitter(TransactionCommitter transactionCommitter) {
		_committers.remove(transactionCommitter);
	}

	/**
	 * The first call in a transaction, or the first after forceIncrementRevisionCode, advances
	 * RevisionManager; later calls only read the current value. Example: two inserts in one
	 * transaction get the same code.
	 */
	public long revisionCode() {
		if(!isRevisionCodeIncremented) {
			RevisionManager.nextRevision();
			isRevisionCodeIncremented = true;
		}
		return RevisionManager.getCurrentRevision();
	}

	public void forceIncrementRevisionCode() {
		isRevisionCodeIncremented = false;
	}

	public List<Operation> operations() {
		// A read-only view over the live list, so it also shows operations added later.
		return Collections.unmodifiableList(operations);
	}

	public StorageDatabaseAdapter storage() {
		return _storage;
	}

	class InsertOperation extends Operation {
		InsertOperation(Entity e) {
			super(e);
		}

		@Override
		public void execute() {
			try {
				// Fetched once and reused for both the before and after callbacks.
				Collection<? extends Watcher<? extends Entity>> watchers = orm().watchersOf(entity);
				timingOfOperation().checkpoint();
				for(Watcher<? extends Entity> watcher: watchers) {
					watcher.onBeforeInsertX(entity);
				}
				timingOfOperation().checkpoint();
				// Only tracked, locally made entities get a new revision; cloud data keeps its
				// own.
				if(entity.isRevisionTracking() && !entity.isReceivedFromCloud()) {
					entity.revisionCode().set(revisionCode());
				}
				final EntityValues values = entity.values();

				Long id = _storage.insert(entity.getTableName(), values);
				entity.setId(id);
				timingOfOperation().checkpoint();
				// Bulk mode skips re-reading and uses the entity itself as afterChange. Otherwise
				// reloadEntity re-reads the row, so afterChange holds the stored values.
				if(isBulkChange()) {
					entity.applyChanges();
					afterChange = entity;
				} else {
					reloadEntity();
				}
				if(GenericUtils.isDebugBuild() && ! entity.ensureCoreFields()) {
					throw new RuntimeException("Entity.UID should be populated before Insert: " + entity);
				}
				timingOfOperation().checkpoint();
				for(Watcher<? extends Entity> watcher: watchers) {
					watcher.onAfterInsertX(entity);
				}
			} catch(RuntimeException e) {
				// Logged and rethrown, so the failure still reaches the caller.
				MightyLog.e("ERROR inserting record: %s exception: %s", entity, e);
				throw e;
			}
			timingOfOperation().checkpoint();
		}

		@Override
		public void undo() {
			// Deletes the inserted row. For synced entities a cemetery record is written, except
			// during test teardown.
			_storage.delete(entity.getTableName(), entity.getCondition(), entity.getArgs());
			entity.applyChanges();
			
			boolean isSaveCemeteryRecord = !TestHelper.isTearDownTests();
			if(isSaveCemeteryRecord && entity.isSyncWithCloud()) {
				CemeteryRecordEntity.CemeteryRecordService service = new CemeteryRecordEntity.CemeteryRecordService(orm());
				service.createCemeteryRecord(entity.getTableName(), entity.uid().get(), entity.accountId().getLong(0L), revisionCode());
			}

			entity.afterDeleted();

			for(Watcher<? extends Entity> watcher: orm().watchersOf(entity)) {
				// The null first argument marks that the row no longer exists after the undo.
				watcher.onAfterUndoX(null, entity, entity.values());
			}
		}
	}
	
	class DeleteOperation extends Operation {
		/**
		 * The full original row taken before the delete; undo inserts it again.
		 */
		private EntityValues _originalValues;

		DeleteOperation(Entity e) {
			super(e);
		}

		@Override
		public void execute() {
			try {
				keepBeforeChangeEntity();

				for(Watcher<? extends Entity> watcher: orm().watchersOf(entity)) {
					watcher.onBeforeDeleteX(entity);
				}
				_originalValues = new EntityValues(beforeChange.original());
				_storage.delete(entity.getTableName(), entity.getCondition(), entity.getArgs());
				entity.applyChanges();
				if(GenericUtils.isDebugBuild() && ! entity.ensureCoreFields()) {
					throw new RuntimeException("Entity.UID should be populated before Insert: " + entity);
				}

				// A cemetery record is written only for synced entities deleted locally, and only
				// when the entity asks for one.
				if(entity.isSyncWithCloud() && !entity.isReceivedFromCloud() && entity.isCreateCemeteryRecordOnDelete()) {
					CemeteryRecordEntity.CemeteryRecordService service = new CemeteryRecordEntity.CemeteryRecordService(orm());
					service.createCemeteryRecord(entity.getTableName(), entity.uid().get(), entity.accountId().getLong(0L), revisionCode());
				}

				entity.afterDeleted();

				for(Watcher<? extends Entity> watcher: orm().watchersOf(entity)) {
					watcher.onAfterDeleteX(entity);
				}
			} catch(RuntimeException e) {
				MightyLog.e("ERROR deleting record: %s, exception: %s", entity, e);
				throw e;
			}
		}

		@Override
		public void undo() {
			// Re-inserts the original values under a fresh revision code, updates the entity from
			// them, and clears any cemetery record made by the delete.
			entity.applyChanges();
			if(entity.isRevisionTracking()) {
				_originalValues.put("revision_code", String.valueOf(revisionCode()));
			}
			_storage.insert(entity.getTableName(), _originalValues);
			entity.copyFieldsUnsafe(_originalValues);
			entity.applyChanges();
			if(GenericUtils.isDebugBuild() && ! entity.ensureCoreFields()) {
				throw new RuntimeException("Entity.UID should be populated before Insert: " + entity);
			}

			if(entity.isSyncWithCloud()) {
				CemeteryRecordEntity.CemeteryRecordService service = new CemeteryRecordEntity.CemeteryRecordService(orm());
				service.clearCemeteryRecord(entity.getTableName(), entity.uid().get(), entity.accountId().getLong(0L));
			}
			
			for(Watcher<? extends Entity> watcher: orm().watchers()) {
				if(watcher.isApplicable(entity)) {
					watcher.onAfterUndoX(entity, null, entity.values());
				}
			}
		}
	}
	
	class UpdateOperation extends Operation {
		private EntityValues _originalValues;
		/**
		 * The changes as written, passed to the after-update watchers.
		 */
		private EntityValues _changedValues;

		UpdateOperation(Entity e) {
			super(e);
		}

		@Override
		public void execute() {
			if(!entity.isChanged())
				return;

			// Copied before any step, so the error log can show the changes at the start next to
			// their state at failure.
			EntityValues copyOfChanges = new EntityValues();
			copyOfChanges.putAll(entity.changes());
			try {
				keepBeforeChangeEntity();

				for(Watcher<? extends Entity> watcher: orm().watchers()) {
					if(watcher.isApplicable(entity)) {
						watcher.onBeforeUpdateX(entity, beforeChange, entity.changes());
					}
				}

				if(entity.isRevisionTracking() && !entity.isReceivedFromCloud()) {
					entity.revisionCode().set(revisionCode());
				}

				// Only the changed columns' originals are kept, so undo restores just those
				// columns.
				_originalValues = new EntityValues(entity.originalsForChangedFields());
				_changedValues = new EntityValues(entity.changes());
				_storage.update(entity.getTableName(), entity.changes(), entity.getCondition(), entity.getArgs());
				reloadEntity();
				
				entity.onAfterUpdate();

				if(GenericUtils.isDebugBuild() && ! entity.ensureCoreFields()) {
					throw new RuntimeException("Entity.UID should be populated before Insert: " + entity);
				}

				for(Watcher<? extends Entity> watcher: orm().watchers()) {
					if(watcher.isApplicable(entity)) {
						watcher.onAfterUpdateX(entity, beforeChange, _changedValues);
					}
				}
			} catch(RuntimeException e) {
				MightyLog.e("ERROR updating record: %s\n" + "Exception: %s \n" + "Changes(%s): %s\n" + "Original changes(%s): %s",
						entity, e, entity.changes().size(), entity.changes(), copyOfChanges.size(), copyOfChanges);
				throw e;
			}
		}

		@Override
		public void undo() {
			try {
				if(entity.isRevisionTracking()) {
					// The revision code is stored as a string, in the same form as the other
					// values.
					_originalValues.put("revision_code", String.valueOf(revisionCode()));
				}
				String tableName = entity.getTableName();
				String condition = entity.getCondition();
				String[] args = entity.getArgs();
				_storage.update(tableName, _originalValues, condition, args);
				entity.copyFieldsUnsafe(_originalValues);
				entity.applyChanges();
				if(GenericUtils.isDebugBuild() && ! entity.ensureCoreFields()) {
					throw new RuntimeException("Entity.UID should be populated before Insert: " + entity);
				}
				for(Watcher<? extends Entity> watcher: orm().watchers()) {
					if(watcher.isApplicable(entity)) {
						// Watchers get the restored entity plus afterChange, the snapshot from
						// just after the update.
						watcher.onAfterUndoX(entity, afterChange, _originalValues);
					}
				}
			} catch(RuntimeException e) {
				MightyLog.e("Update undo exception: %s", e);
				throw e;
			}
		}
	}
	
    @SuppressWarnings("unused")
	abstract class Operation {
        protected Entity entity;
        /**
         * Snapshot from before the change; together with afterChange it is what collectChanges
         * reports.
         */
        protected Entity beforeChange;
        protected Entity afterChange;
        protected Timing mOperationTiming;

        {
            mOperationTiming = new Timing();
        }

        Operation(Entity e) {
            entity = e;
        }

        public abstract void execute();

        public abstract void undo();

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + entity + "]";
        }

        public Timing timingOfOperation() {
            return mOperationTiming;
        }

        public void collectChanges(Set<Entity> ret) {
            if(beforeChange != null) {
                ret.add(beforeChange);
            }
            if(afterChange != null) {
                ret.add(afterChange);
            }
        }

        /**
         * Re-selects the row by the entity's condition and takes the first match. If nothing
         * matches, afterChange and the entity's originals stay as they were.
         */
        protected void reloadEntity() {
            entity.applyChanges();
            EntityList<? extends Entity> applied = orm().selectFetchableDirect(entity.getClass(), entity.getClass(), null, entity.getCondition(),
                    entity.getArgs(), null).fetchAll();
            if(applied.size() > 0) {
                afterChange = applied.get(0);
                entity.setOriginal(new EntityValues(afterChange.original()));
                entity.setColumns(afterChange.columns);
            }
        }

        protected void keepBeforeChangeEntity() {
            // With trailer fields, the stored row is read by id and the pending changes are laid
            // over it; otherwise the entity is copied. In both cases change tracking on the
            // snapshot is reset.
            if(entity.hasTrailerFields()) {
                beforeChange = orm().selectOne(entity.getClass(), entity.getId()).get();
                beforeChange.copyFields(entity.changes());
            } else {
                beforeChange = entity.copy();
            }
            beforeChange.resetChanges();
        }
	}
	/**
	 * Defaults: account filtering is on, the other flags are off and there is no account id.
	 */
	public static class TransactionSettings implements Cloneable {
		public boolean mIsReceivedFromCloud = false;
		public boolean mIsFilterByAccount = true;
		public Long mAccountId;
		public boolean mIsBulkChange;
		private boolean mIsCollectCache = false;

		@Override
		public TransactionSettings clone() {
			try {
				TransactionSettings ret = (TransactionSettings)super.clone();
				ret.mIsFilterByAccount = mIsFilterByAccount;
				ret.mIsReceivedFromCloud = mIsReceivedFromCloud;
				ret.mAccountId = mAccountId;
				ret.mIsBulkChange = mIsBulkChange;
				ret.mIsCollectCache = mIsCollectCache;
				return ret;
			} catch(CloneNotSupportedException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Transaction whose isChanged() always returns false.
	 */
	public static class UndoTransaction extends Transaction {
		public UndoTransaction(RenvaTro orm, StorageDatabaseAdapter storage, SweetCache cache) {
			super(orm, storage, cache);
		}
		
		@Override
		public boolean isChanged() {
			return false;
		}
	}
	
	public static class CemeteryRecord {
		public static final String TABLE_NAME = "table_name";
		public static final String ANY = "any";

		public static void create(String tableName, String uid, String accountUID) {
		}
	}
	
	/**
	 * Run during commit after the deferred saves; anything it queues makes commit loop again.
	 */
	public interface TransactionCommitter {
		void willCommitTransaction(Transaction t); 
	}
}
