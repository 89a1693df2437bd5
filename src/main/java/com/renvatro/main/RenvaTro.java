/*
 * Maps entity classes onto an SQLite database and runs every read and write as a
 * TransactionRunnable on one database OperationQueue. inTransaction either starts a root
 * Transaction or pushes settings onto the running one, runs the task, and lets commitTransaction
 * commit or roll back at the root and finish the task's Promise. Committed root transactions that
 * recorded operations form an undo history, which undo pops from the end and replays inside an
 * UndoTransaction. Saves made outside a transaction collect in _uiUpdates and _uiTransactionTasks,
 * and commitUITransaction flushes them as one transaction. Change notifications go to the current
 * transaction, to a per-thread interceptor, or to the observer tower. openDatabase has to run
 * first, because db() reads the promise it fills.
 */
package com.renvatro.main;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.models.BaseModelFeatures;
import com.fentavik.grocery.models.UriDependencies;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.PromisedCondition;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.cursors.SweetSelector;
import com.renvatro.cursors.SweetSelectorById;
import com.renvatro.cursors.SweetSelectorCondition;
import com.renvatro.cursors.SweetSelectorCountOf;
import com.renvatro.cursors.SweetSelectorEntityList;
import com.renvatro.cursors.SweetSelectorIsExists;
import com.renvatro.cursors.SweetSelectorRawQuery;
import com.renvatro.cursors.SweetSelectorValueOf;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RenvaTro {
	/**
	 * Lists user table names in name order; tables() runs it and then drops android_metadata from
	 * the result.
	 */
	public static final String select_table_names = "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name";
	/**
	 * Static, so one AbsItemsHub is shared by every RenvaTro instance; highlightEntities builds it
	 * with whichever instance asks first.
	 */
	private static AbsItemsHub _hub;

	public interface OnIterateCursor<T extends Entity> {
		void onNextEntity(T e);
	}

	/**
	 * Orders entities by the string value of one field, ignoring case, so "apple" comes before
	 * "Banana"; the no-argument form compares the "name" field.
	 */
	public static class EntityFieldComparator<T extends Entity> implements Comparator<T> {
		private String fieldName;
		
		public EntityFieldComparator() {
			this("name");
		}

		public EntityFieldComparator(String fieldName) {
			this.fieldName = fieldName;
		}
		
		@Override
		public int compare(T e1, T e2) {
			String v1 = e1.field(fieldName).get();
			String v2 = e2.field(fieldName).get();
			return v1.compareToIgnoreCase(v2);
		}
	}
	
	public static class SweetSortService extends RenvaTroService {

		public SweetSortService(RenvaTro orm) {
			super(orm);
		}

		/**
		 * Sorts the list in place, then stamps orderIdx values 1024, 2048, 3072 and so on in the
		 * new order, which leaves gaps of 1024 between neighbours. Copies are then saved in one
		 * transaction. run sets no value, so the returned promise is only finished by
		 * commitTransaction.
		 */
		public <T extends Entity> Promise<Boolean> sort(EntityList<T> list, Comparator<T> comparator) {
			Collections.sort(list, comparator);
			List<Entity> saveUs = new ArrayList<Entity>();
			long orderIdx = 1024;
			for(T e : list) {
				// saveAtTheEndOfTransaction and newEntityGeneric only save entities whose
				// auto-save flag is on, so this keeps these entities out of that path; they are
				// saved explicitly below.
				e.setIsAutoSaveEntity(false);
				e.orderIdx().set(orderIdx);
				orderIdx+=1024;
				// Snapshots are taken here on the calling thread, so the queued save writes the
				// values stamped in this loop even if the caller keeps editing the list.
				saveUs.add(e.copy());
			}
			return orm().inTransaction(new TransactionRunnable<Boolean>("Save results of order by name ") {
				@Override
				public void run() {
					for(Entity e : saveUs)
						transaction().save(e);
				}
			});
		}
		
		/**
		 * Builds a new list and leaves the input untouched; each entity goes through
		 * addUniqueByTypeAndId, so entries that repeat a type and id are dropped.
		 */
		public EntityList<Entity> removeDuplicates(EntityList<Entity> list) {
			EntityList<Entity> result = new EntityList<Entity>(list.orm());
			for(Entity e : list)
				result.addUniqueByTypeAndId(e);
			return result;
		}
	}
	
	/**
	 * A unit of database work. runTransaction sets the transaction and then the ORM before calling
	 * run, so transaction(), orm(), db() and storage() only hold values inside run.
	 */
	public abstract static class TransactionRunnable<T> implements Runnable {

		/**
		 * inTransaction returns this promise. run may set a value on it, and commitTransaction
		 * finishes it whether or not the task succeeded.
		 */
		Promise<T> _promise = new Promise<T>();
		RenvaTro _orm;
		Transaction mTransaction;
		protected SQLiteDatabase db;
		String _action;
		/**
		 * Set by rollback(), which inTransaction also calls when run throws; commitTransaction
		 * reads the flag only for the root task, and nested tasks return before it is checked.
		 */
		boolean _isRollback;

		public TransactionRunnable(String action) {
			_action = action;
			_promise.setName(_action);
		}

		public Promise<T> promise() {
			return _promise;
		}

		public RenvaTro orm() {
			return _orm;
		}

		public SQLiteDatabase db() {
			return db;
		}

		public StorageDatabaseAdapter storage() {
			return orm().storage();
		}

		/**
		 * Also captures the database from the ORM, so this must come after openDatabase has
		 * published it.
		 */
		public void setORM(RenvaTro renvaTro) {
			_orm = renvaTro;
			this.db = orm().db();
		}

		public Transaction transaction() {
			return mTransaction;
		}

		public void setTransaction(Transaction transaction) {
			mTransaction = transaction;
		}

		public String getName() {
			return _action;
		}

		public boolean isRollback() {
			return _isRollback;
		}

		public void rollback() {
			_isRollback = true;
		}
		
		/** In case of transaction in transaction settings will come from outer transaction. */
		public boolean isInheritTransactionSettings() {
			return true;
		}
	}

	/**
	 * newEntityGeneric calls populate on a freshly built entity before onBeforeInsert and before
	 * any auto-save.
	 */
	public interface EntityCreator<T> {
		void populate(T entity);
	}

	/**
	 * A shared, lazily built data set. requireCache keeps the first populated instance per key()
	 * and points later instances with the same key at it through setData.
	 */
	public static abstract class CacheCollection {
		protected CacheCollection mData;
		protected String id;

		public CacheCollection(String id) {
			this.id = id;
		}

		/**
		 * Combines the runtime class's simple name with the id, e.g. a subclass Foo with id "42"
		 * gives "Foo-42".
		 */
		public String key() {
			return getClass().getSimpleName() + "-" + id;
		}
		
		public CacheCollection data() {
			// mData is set to this before populate runs, so a call to data() made during populate
			// returns this instead of populating again.
			if (mData == null) {
				mData = this;
				populate();
			}
			return mData;
		}

		protected void setData(CacheCollection value) {
			this.mData = value;
		}

		public abstract void populate();
	}

	protected DatabaseHelper mDbOpener;
	/**
	 * Filled by openDatabase once the writable database exists; db() reads its value.
	 */
	protected Promise<SQLiteDatabase> mDatabasePromise = new Promise<SQLiteDatabase>();
	protected StorageDatabaseAdapter storage;

	public DatabaseHelper dbOpener() {
		return mDbOpener;
	}

	/**
	 * Handed to every Transaction this class creates; clear() and clearCache() empty it on the
	 * database queue.
	 */
	protected SweetCache cache = new SweetCache();
	/**
	 * Undo history, oldest first; commitTransaction appends, undo removes from the end, and
	 * setLimitTransactionCount trims from the front.
	 */
	protected List<Transaction> transactions = new ArrayList<Transaction>();
	protected int nestedTransactions = 0;
	/**
	 * Counts inTransaction calls made while not already in a transaction; getTransactionAttempts
	 * reads it.
	 */
	protected AtomicInteger transactionCounter = new AtomicInteger(0);
	protected OperationQueue mBackupServiceQueue = new OperationQueue();
	/**
	 * When set, openDatabase blocks on it before opening anything; holdDatabaseOpen must therefore
	 * be called before openDatabase.
	 */
	PromisedCondition mAllowDatabaseOpen;
	/** Opening the database waits until this condition is met. **/
	public void holdDatabaseOpen(PromisedCondition allowDatabaseOpen) {
		mAllowDatabaseOpen = allowDatabaseOpen;
	}
	
	/**
	 * Runs on the database queue in this order: wait for the hold condition, run initialize, open
	 * the writable database, publish it to mDatabasePromise, then run onAfterDatabaseOpen in a
	 * first transaction and clear the undo history. The returned promise becomes true after all of
	 * these steps.
	 */
	public Promise<Boolean> openDatabase(DatabaseHelper opener){
		mDbOpener = opener;
		Promise<Boolean> lock = queue().run(new OperationQueue.BackgroundRunnable<Boolean>("Open database") {
			@Override
			public void internalRun() {
				if (mAllowDatabaseOpen != null)
					mAllowDatabaseOpen.awaitSafe();
				initialize();
				SQLiteDatabase db = mDbOpener.getWritableDatabase();
				db.setLockingEnabled(false);
				
				// Published before the first transaction, because TransactionRunnable.setORM reads
				// db() as each task starts.
				mDatabasePromise.set(db);
				inTransaction(new TransactionRunnable<Boolean>("On after open database") {

					@Override
					public void run() {
						onAfterDatabaseOpen();
						orm().clearUndo().awaitSafe();
					}
				});
				MightyLog.g("Database is open, upgraded, and ready for use in %s.", ThisApp.instance().started());
				promise().set(true);
			}
		});
		return lock;
	}

	/**
	 * Subclass hook, run on the database queue before the database is opened.
	 */
	protected void initialize() {
	}

	/**
	 * Subclass hook, run inside the first transaction after the database opens.
	 */
	protected void onAfterDatabaseOpen() {
	}

	public SQLiteDatabase db(){
		return mDatabasePromise.get();
	}
	
	/**
	 * Built lazily as SQLiteStorage unless setStorage has supplied another adapter.
	 */
	public StorageDatabaseAdapter storage() {
		if (storage == null)
			storage = new SQLiteStorage(this);
		return storage;
	}
	
	@Override
	public String toString() {
		return String.format("Undo depth: %d\nTransactions: %d", getUndoDepth(), transactions.size());
	}

	/**
	 * Swapping the adapter also empties the entity cache, the undo history and the current
	 * transaction.
	 */
	public void setStorage(StorageDatabaseAdapter s) {
		storage = s;
		clear();
	}

	/**
	 * Runs on the database queue and blocks the caller until it has finished there.
	 */
	public void clear() {
		queue().schedule(new Runnable() {
			@Override
			public void run() {
				cache.clear();
				transactions.clear();
				currentTransaction = null;
			}
		}).awaitSafe();
	}

	/**
	 * mCache is emptied at once on the calling thread. The SweetCache is emptied on the database
	 * queue, and only when the storage is not in memory; with in-memory storage it is kept.
	 */
	public void clearCache() {
		mCache.clear();
		if (!storage.isInMemory()) {
			queue().schedule(new Runnable() {
				@Override
				public void run() {
					cache.clear();
				}
			}).awaitSafe();
		}
	}

	/**
	 * CacheCollection instances keyed by key(), in insertion order; requireCache fills it and
	 * clearCache empties it.
	 */
	protected Map<String, CacheCollection> mCache = new LinkedHashMap<String, RenvaTro.CacheCollection>();

	/**
	 * Runs inside a transaction and waits for it to finish. The first collection for a key is
	 * populated and stored. A later one with the same key, e.g. a second "Foo-42", is not
	 * populated again; its data is pointed at the stored instance. The argument itself is always
	 * what gets returned.
	 */
	public <T extends CacheCollection> T requireCache(final T collection) {
		inTransaction(new TransactionRunnable<Boolean>("Require cache") {

			@Override
			public void run() {
				String key = collection.key();
				if (mCache.containsKey(key)) {
					RenvaTro.CacheCollection saved = mCache.get(key);
					collection.setData(saved);
				} else {
					collection.populate();
					mCache.put(key, collection);
				}
			}
		}).awaitSafe();

		return collection;
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> Promise<T> newEntity(Class<T> type, EntityCreator<T> creator) {
		// The raw casts let the typed creator and result pass through the Entity-typed generic
		// method; they hold as long as newEntity(type) builds a T.
		return (Promise<T>) (Promise) newEntityGeneric(type, (EntityCreator<Entity>) (EntityCreator) creator);
	}

	/**
	 * Runs inside a transaction: build the entity, let the creator fill it, call onBeforeInsert,
	 * save it when auto-save is on, then resolve the promise with it.
	 */
	public Promise<Entity> newEntityGeneric(final Class<? extends Entity> type, final EntityCreator<Entity> creator) {
		final String name = "New entity: " + type.getSimpleName();
		return inTransaction(new TransactionRunnable<Entity>(name) {

			@Override
			public void run() {
				Entity entity = newEntity(type);
				
				creator.populate(entity);

				entity.onBeforeInsert();
				
				if(entity.isAutoSaveEntity())
					transaction().save(entity);
				promise().set(entity);
			}
		});
	}

	/**
	 * Returns null when the type has no constructor taking a RenvaTro or construction fails;
	 * callers must handle null.
	 */
	public <T extends Entity> T newEntity(final Class<T> type) {
		T entity = null;
		try {
			// Needs a constructor that takes exactly one RenvaTro parameter; any failure here or
			// below lands in the catch and yields null.
			Constructor<T> constructor = type.getDeclaredConstructor(RenvaTro.class);
			entity = constructor.newInstance(this);

			// When the running transaction collects cache, the new entity is registered with it
			// before defaults are applied.
			if (isInTransaction() && transaction().isCollectCache())
				transaction().willCache(entity);

			String tableName = entity.getTableName();
			// Defaults are keyed by table name and copied into original(), so they act as the
			// stored baseline rather than as pending changes.
			EntityValues defaults = getDefaultValuesOfTable(tableName);
			if(defaults != null)
				entity.original().putAll(defaults);

			entity.onNewInstance();
		} catch (Exception e) {
			e.printStackTrace();
			entity = null;
		}

		return entity;
	}
	
	/**
	 * Returns the map's own entry, or null when the table has no registered defaults.
	 */
	public EntityValues getDefaultValuesOfTable(String tableName) {
		EntityValues defaults = defaultTableValues.get(tableName);
		return defaults;
	}
	
	Map<String, Entity> cachedSamples = new HashMap<String, Entity>();
	/**
	 * Looks up and fills cachedSamples by simple class name, but the returned entity is always one
	 * newly built by newEntity(type).
	 */
	public <T extends Entity> T sampleOf(Class<T> type) {
		String className = type.getSimpleName();
		@SuppressWarnings("unchecked")
		T result = (T) cachedSamples.get(className);
		if(result == null) {
			result = newEntity(type);
			cachedSamples.put(className, result);
		}
		return newEntity(type);
	}
	/**
	 * Table name to default column values; newEntity reads it for every entity it builds.
	 */
	protected Map<String, EntityValues> defaultTableValues = new HashMap<String, EntityValues>();

	/**
	 * Simple class name to class, filled by supportEntities and read by newEntity(type,
	 * entityClassName).
	 */
	Map<String, Class<? extends Entity>> supportedEntities = new HashMap<String, Class<? extends Entity>>();
	@SuppressWarnings("unchecked")
	public <T extends Entity> T newEntity(Class<T> type, String entityClassName) {
		Class<? extends Entity> realType = supportedEntities.get(entityClassName);
		T result = (T)newEntity((Class<? extends Entity>)(realType != null ? realType : type));
		if (realType != null)
			result.setHasTrailerFields(true);
		return result;
	}

	@SuppressWarnings("unchecked")
	public void supportEntities(Collection<Class<?>> types) {
		for(Class<?> type : types)
			supportedEntities.put(type.getSimpleName(), (Class<? extends Entity>)type);
	}
	
	/**
	 * Subclass hook run on each selector just before loadList or selectOne executes it.
	 */
	public void prepareSelector(SweetSelector<?> selector) {
	}
	/**
	 * Refills the caller's list in place inside a transaction: clear it, attach the selector and
	 * the result columns, add the rows, and let each row load its cache when the selector collects
	 * cache. The promise resolves to that same list.
	 */
	public <T extends Entity> Promise<EntityList<T>> loadList(final EntityList<T> listing, final SweetSelector<T> selector) {
		String name = "Load list: " + selector;
		return inTransaction(new TransactionRunnable<EntityList<T>>(name) {

			@Override
			public void run() {
				prepareSelector(selector);
				EntityList<T> result = selector.select(storage());
				listing.clear();
				listing.setSelector(selector);
				listing.setColumns(result.columns());
				listing.addAll(result);
				if (selector.isCollectCache()) {
					for (T e : result)
						e.loadCache();
				}

				promise().set(listing);
			}
		});
	}

	public <T extends Entity> SweetSelectorEntityList<T> select(Class<T> type) {
		return new SweetSelectorEntityList<T>(this, type);
	}
	
	@Deprecated
	public <R extends Entity, T extends Entity> EntityList<R> selectFetchableDirect(Class<T> fromType, final Class<R> resultType, String[] projection, String conditions,
																					Object[] args, String orderBy) {
		Cursor c = openCursor(fromType, projection, conditions, args, orderBy);
		final EntityList<R> result = browserFor(c, resultType).toList(true, false);
		return result;
	}


	/**
	 * Only valid on the database queue inside a transaction. A sample entity supplies the table
	 * name and, when orderBy is null, the default ordering; a null projection uses
	 * SQLiteStorage.defaultProjection. Every opened cursor is reported to CursorAllocationTracker.
	 */
	public <T extends Entity> Cursor openCursor(Class<T> fromType, String[] projection, String conditions, Object[] params, String orderBy) {
		shouldBeInTransaction();
		T sample = newEntity(fromType);
		String tableName = sample.getTableName();
		if (TextUtils.isEmpty(tableName))
			throw new RuntimeException("Entity does not have table name: " + sample.getClass().getSimpleName());	
		String[] ss = projection == null ? SQLiteStorage.defaultProjection : projection;
		String s = orderBy == null ? sample.orderBy() : orderBy;
		Cursor c = storage().query(tableName, ss, conditions, params, s);		
		CursorAllocationTracker.openedCursor(c);
		return c;	
	}
	
	public Cursor openCursor(final String sql, final Object[] params) {
		shouldBeInTransaction();
		// ParameterProcessor supplies the SQL text and argument array that are actually passed to
		// rawQuery.
		ParameterProcessor p = new ParameterProcessor(sql,params);
		Cursor c  = db().rawQuery(p.sql(), p.params());
		CursorAllocationTracker.openedCursor(c);
		return c;	
	}

	public <T extends Entity> Promise<T> selectOne(Class<T> type) {
		// A null condition with no arguments, so the promise resolves to the first row the
		// selector returns for the type, or null.
		return selectOne(type, null, null);
	}

	/**
	 * Runs the selector inside a transaction; the promise resolves to the first row, or null when
	 * none match.
	 */
	public <T extends Entity> Promise<T> selectOne(final SweetSelector<T> selector) {
		String name = "Load entity: " + selector;
		return inTransaction(new TransactionRunnable<T>(name) {
			@Override
			public void run() {
				prepareSelector(selector);
				List<T> listing = selector.select(storage());
				if (listing.size() < 1) 
					promise().set(null);
				else 
					promise().set(listing.get(0));
			}
		});
	}

	public <T extends Entity> Promise<T> selectOne(Class<T> type, Long id) {
		SweetSelectorById<T> selector = new SweetSelectorById<T>(this, type, id);
		// Lookup by id ignores account filtering, so a row from any account is found.
		selector.setIsFilterByAccount(false);
		return selectOne(selector);
	}

	public <T extends Entity> Promise<T> selectOne(Class<T> type, String condition, Object... args) {
		return selectOne(new SweetSelectorCondition<T>(this, type, condition, args));
	}
	public <T extends Entity> Promise<T> selectOneByUid(Class<T> type, String uid, long accountId) {
		// The uid alone is not used as the key; the row must also belong to the given account.
		String condition = "account_id = ? AND uid = ?";
		Object[] args = new Object[]{accountId, uid};
		return selectOne(new SweetSelectorCondition<T>(this, type, condition, args));
	}
	public <T extends Entity> Promise<EntityList<T>> update(
			final Class<T> type, String fieldName, Object value, String condition, Object[] args) {
		EntityValues values = new EntityValues();
		// Every value is stored as its String.valueOf text, e.g. 5 becomes "5" and true becomes
		// "true".
		values.put(fieldName, String.valueOf(value));
		return update(type, values, condition, args);
	}
	/**
	 * Loads the matching rows, copies the values onto each one and saves it through the
	 * transaction; the promise resolves to the updated list.
	 */
	public <T extends Entity> Promise<EntityList<T>> update(
			final Class<T> type, final EntityValues values, String condition, Object... args) {
		String name = "Update entity: " + type.getSimpleName();
		return inTransaction(new TransactionRunnable<EntityList<T>>(name) {
			@Override
			public void run() {
				EntityList<T> listing = select(type).where(condition, args).get();
				for(T e : listing) {
					e.copyFields(values);
					transaction().save(e);
				}
				promise().set(listing);
			}
		});
	}
	
	public <T extends Entity> Promise<EntityList<T>> updateField(
			final Class<T> type, final String fieldName, final Map<Long, String> valuesMap) {
		String name = "Update entity: " + type.getSimpleName();
		return inTransaction(new TransactionRunnable<EntityList<T>>(name) {
			@Override
			public void run() {
				// The map keys become an inline id list, e.g. keys 3 and 7 give "_id IN (3, 7)";
				// each row then gets the value stored under its own id.
				String idEnum = TextUtils.join(", ", valuesMap.keySet());
				String condition = String.format("_id IN (%s)", idEnum);
				EntityList<T> listing = select(type).where(condition, null).get();
				for(T e : listing) {
					String newValue = valuesMap.get(e.getId());
					e.field(fieldName).set(newValue);
				}
				promise().set(listing);
			}
		});
	}
	

	/**
	 * Writes through storage().update directly instead of transaction().save and then marks the
	 * transaction as having changed data. When notifyDataChanges is set, the rows are selected
	 * again after the write, so a condition on a field that values changed, such as "state = 0"
	 * with values setting state to 1, matches none and nothing is notified.
	 */
	public Promise<Boolean> updateNoUndo(
			final Class<? extends Entity> type, final EntityValues values, final String conditions, final Object[] args, final boolean notifyDataChanges) {
		String name = "Update entity: " + type.getSimpleName();
		return inTransaction(new TransactionRunnable<Boolean>(name) {
			@Override
			public void run() {
				Entity sample = orm().newEntity(type);
				orm().storage().update(sample.getTableName(), values, conditions, args);
				transaction().setDataChangedTrue();
				if(notifyDataChanges) {
					EntityList<? extends Entity> listing = orm().select(type).where(conditions, args).get();
					orm().notifyDataChange(listing);
				}
			}
		});
	}
	
	

	/**
	 * Selects the rows first and then deletes each one through the transaction; the promise
	 * resolves to the deleted rows.
	 */
	public <T extends Entity> Promise<EntityList<T>> delete(final SweetSelector<T> selector) {
		String name = "Delete: " + selector.type().getSimpleName();
		return inTransaction(new TransactionRunnable<EntityList<T>>(name) {
			@Override
			public void run() {
				EntityList<T> listing = selector.select().get();
				for(T e : listing)
					transaction().delete(e);
				promise().set(listing);
			}
		});
	}

	public <T extends Entity> Promise<EntityList<T>> delete(Class<T> type, long entityId) {
		// The id is passed as its string form as the single argument to "_id = ?".
		return delete(type, "_id = ?", new String[] { String.valueOf(entityId) });
	}

	public <T extends Entity> Promise<EntityList<T>> delete(Class<T> type, String condition, Object... args) {
		SweetSelectorCondition<T> selector = new SweetSelectorCondition<T>(this, type, condition, args);
		return delete(selector);
	}

	/**
	 * Deletes the given entities as they are, without querying for them again.
	 */
	public <T extends Entity> Promise<EntityList<T>> delete(final EntityList<T> listing) {
		String name = "Delete list of entities";
		return inTransaction(new TransactionRunnable<EntityList<T>>(name) {
			@Override
			public void run() {
				for(T e : listing)
					transaction().delete(e);
				promise().set(listing);
			}
		});
	}

	public <T extends Entity> Promise<T> delete(final T e) {
		String name = "Delete entity";
		return inTransaction(new TransactionRunnable<T>(name) {
			@Override
			public void run() {
				transaction().delete(e);
				promise().set(e);
			}
		});
	}

	public Promise<Boolean> execSQL(final String sql){
		return execSQL(sql, null);
	}
	
	/**
	 * Runs the SQL inside a transaction; run sets no value, so the promise carries no result and
	 * is only finished.
	 */
	public Promise<Boolean> execSQL(final String sql, final Object... args){
		String name = "Execute SQL";
		return inTransaction(new TransactionRunnable<Boolean>(name) {
			@Override
			public void run() {
				storage().execSQL(sql, args);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T extends Entity> Promise<T> reloaded(T e) {
		// A fresh copy is read by the entity's runtime class and id, through the id selector that
		// skips account filtering.
		return selectOne((Class<T>) e.getClass(), e.getId());
	}

	public <T extends Entity> Promise<EntityList<T>> reloaded(EntityList<T> listing) {
		return listing.reloaded();
	}

	/**
	 * Entities saved while not in a transaction, waiting for commitUITransaction.
	 */
	protected EntityList<Entity> _uiUpdates = new EntityList<Entity>(this);
	/**
	 * Tasks handed to save(TransactionRunnable) while not in a transaction, waiting for
	 * commitUITransaction.
	 */
	protected List<TransactionRunnable<?>> _uiTransactionTasks = new ArrayList<RenvaTro.TransactionRunnable<?>>();

	/**
	 * Maximum length of the undo history; 0 means no limit.
	 */
	long mLimitTransactionCount = 0;
	/**
	 * Changed only by tasks running on the database queue; it is non-null while a root task runs
	 * and is reset by commitTransaction, clear and undo.
	 */
	Transaction currentTransaction = null;

	Runnable _commitUIChangesRunnable = new Runnable() {
		@Override
		public void run() {
			commitUITransaction();
		}
	};

	protected boolean _isAutoStartUITransaction = true;
	protected boolean _isAutoCommitUITransaction = true;
	protected boolean _isStartedUITransaction = false;

	/**
	 * True only on the database queue while a transaction runs; any other thread gets false.
	 */
	public boolean isInTransaction() {
		return transactionOrNull() != null;
	}

	public void shouldBeInTransaction() {
		if (transactionOrNull() == null)
			throw new RuntimeException("Should be called from transaction thread.");
	}

	/**
	 * On any other thread this logs, or throws under tests, and returns null.
	 */
	public Transaction transaction() {
		if (!assertOnDatabaseQueue("RenvaTro.transaction()"))
			return null;
		return currentTransaction;
	}

	/**
	 * Same as transaction() but with no warning, so callers can probe off the queue.
	 */
	public Transaction transactionOrNull() {
		if (!queue().isCurrentQueue())
			return null;
		return currentTransaction;
	}

	/**
	 * The most recent undoable transaction, or null when the history is empty.
	 */
	public Transaction lastTransaction() {
		int sz = transactions.size();
		if (sz <= 0)
			return null;
		else
			return transactions.get(sz - 1);
	}

	public int getTransactionAttempts() {
		return transactionCounter.get();
	}
	
	final AtomicInteger mTransactionRequestOriginCount = new AtomicInteger();

	/**
	 * Use this method to debug requester of transactions
	 */
	public void requestLogTransactionOrigin(boolean isRequest) {
		// Calls are counted, so each true must be matched by a false; logging stays on while the
		// count is above zero.
		mTransactionRequestOriginCount.addAndGet(isRequest ?  1 : -1);
	}
	
	/**
	 * Check if some test or debugging session wants to log {@link RenvaTro#requestLogTransactionOrigin(boolean)}. 
	 */
	public boolean isLogTransactionOrigin() {
		return mTransactionRequestOriginCount.get() > 0 ? true : false;
	}
	
	public List<Transaction> transactions() {
		return Collections.unmodifiableList(transactions);
	}

	public String generateUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Schedules the task on the database queue and returns its promise straight away. The queued
	 * code starts a root transaction when none is running or pushes settings onto the running one,
	 * runs the task, and always ends in commitTransaction. Errors and runtime exceptions are
	 * rethrown as they are, while other throwables are wrapped in RuntimeException; each one first
	 * flags the task for rollback.
	 */
	public <T> Promise<T> inTransaction(final TransactionRunnable<T> task) {
		if (task == null) {
			return null;
		}
		if (!isInTransaction()) {
			transactionCounter.incrementAndGet();
			if(isLogTransactionOrigin() && ThisApp.isUIThread())
				MightyLog.e("Starting DB transaction: [%s] via RenvaTro\n%s", task.getName(), GenericUtils.stacktrace());
		}
		// The timer starts on the calling thread, so the root transaction's timing includes the
		// time spent waiting in the queue.
		final Timing transactionTiming = new Timing();

		if (SettingsNew.isDebug().get() && TextUtils.isEmpty(task.getName()))
			MightyLog.e("Root transaction should have name.");
		final Thread callerThread = Thread.currentThread();
		queue().schedule(new Runnable() {
			@Override
			public void run() {
				// No running transaction means this task is the root; its commit or rollback
				// decides the fate of all work nested inside it.
				boolean isRootTransaction = currentTransaction == null;
				if (isRootTransaction) {					
					currentTransaction = newTransactionInstance();
					currentTransaction.setTiming(transactionTiming);
					currentTransaction.startTransaction();
					currentTransaction.setName(task.getName());
					currentTransaction.setCallerThread(callerThread);
					currentTransaction.setStacktrace("");
				} else {
					// Nested tasks share the root transaction; the task chooses whether its
					// settings are inherited, and popSettings restores them afterwards.
					currentTransaction.pushSettings(task.isInheritTransactionSettings());
				}

				try {
					if (isRootTransaction)
						currentTransaction.timing().checkpoint();
					runTransaction(task);
					if (isRootTransaction)
						currentTransaction.timing().checkpoint();
				} 
				catch (Error e) {
					MightyLog.e("Exception during transaction: %s", e);
					task.rollback();
					throw e;
				}catch (RuntimeException e) {
					MightyLog.e("Exception during transaction: %s", e);
					task.rollback();
					throw e;
				} catch (Throwable e) {
					MightyLog.e("Exception during transaction: %s", e);
					task.rollback();
					throw new RuntimeException(e);
				} finally {
					// Runs even when the task threw, so a root task flagged for rollback is rolled
					// back here and its promise is still finished.
					commitTransaction(task, isRootTransaction);
					if (!isRootTransaction)
						currentTransaction.popSettings();
				}
			}
		});
		return task.promise();
	}

	/**
	 * The transaction is set before the ORM, and setORM captures db(), so run sees both.
	 */
	protected <T> void runTransaction(TransactionRunnable<T> task) {
		task.setTransaction(currentTransaction);
		task.setORM(this);
		task.run();
	}

	/**
	 * A nested task only has its promise finished. A root task is rolled back or committed; a
	 * successful commit runs onCommittedTransaction and, when undo is allowed and operations were
	 * recorded, joins the history. With a limit of 3 and 4 entries, index 0 is removed. The
	 * promise is finished even if commit throws.
	 */
	public <T> void commitTransaction(TransactionRunnable<T> task, boolean isRootTransaction) {
		if (!isRootTransaction) {
			task.promise().finish();
			return;
		}

		try {
			if (task.isRollback()) {
				MightyLog.i("Transaction rollback: " + task.getName());
				currentTransaction.rollback();
			} else {
				currentTransaction.timing().checkpoint();
				if (currentTransaction.commit()) {
					currentTransaction.timing().checkpoint();
					onCommittedTransaction(currentTransaction);
					if (currentTransaction.isAllowUndo() && currentTransaction.operations.size() > 0)
						transactions.add(currentTransaction);
				}

				if(mLimitTransactionCount > 0)
					while(transactions.size() > mLimitTransactionCount)
						transactions.remove(0);
				
				if(GenericUtils.isDebugBuild()) {
				}
			}
			currentTransaction = null;
		} finally {
			task.promise().finish();
		}
	}

	public void setLimitTransactionCount(long value) {
		mLimitTransactionCount = value;
	}

	/**
	 * Subclass hook called after each successful root commit and after each undo step.
	 */
	protected void onCommittedTransaction(Transaction transaction) {
	}

	/**
	 * Queued and not awaited, so the database closes after the tasks already in the queue.
	 */
	public void close() {
		queue().schedule(new Runnable() {
			@Override
			public void run() {
				mDbOpener.close();
			}
		});
	}

	public boolean isAutoStartUITransaction() {
		return _isAutoStartUITransaction;
	}

	public void setAutoStartUITransaction(boolean value) {
		_isAutoStartUITransaction = value;
	}

	public boolean isAutoCommitUITransaction() {
		return _isAutoCommitUITransaction;
	}

	public void setAutoCommitUITransaction(boolean value) {
		_isAutoCommitUITransaction = value;
	}

	/**
	 * While this flag is set, internalCommitUITransaction does nothing, so later saves pile up
	 * until commitUITransaction clears it.
	 */
	public void startUITransaction() {
		_isStartedUITransaction = true;
	}

	/**
	 * Starts ui transaction, applies 'changes' runnable, commits transaction on local db queue.
	 */
	public Promise<Boolean> uiUpdate(final String transactionName, Runnable changes) {
		final Timing t = new Timing();
		MightyLog.g("Start DB transaction [%s] from UI", transactionName);
		startUITransaction();
		// The changes run on the calling thread; saves they make are collected rather than posted,
		// because the UI transaction flag is already set.
		changes.run();
		Promise<Boolean> promise = commitUITransaction(transactionName);
		MightyLog.g("Commit DB transaction [%s] from UI", transactionName);
		promise.then(new Promise.PromisedRunnable<Boolean>() {
			@Override
			public void run() {
				MightyLog.g("Finished transaction [%s] in %s via RenvaTro", transactionName, t);
			}
		});
		return promise;
	}

	public EntityList<Entity> uiUpdates() {
		return _uiUpdates;
	}

	public Promise<Boolean> commitUITransaction() {
		return commitUITransaction("Commit UI changes");
	}

	/**
	 * Clears the UI flag. When work is pending, each pending entity is copied, its changes are
	 * applied, and the pending lists are emptied before one transaction saves the copies and then
	 * runs each queued task nested inside it. With nothing pending, an already finished promise is
	 * returned.
	 */
	public Promise<Boolean> commitUITransaction(String transactionName) {
		_isStartedUITransaction = false;
		Promise<Boolean> promise = null;
		if (_uiUpdates.size() > 0 || _uiTransactionTasks.size() > 0) {
			final EntityList<Entity> thisUITransactionEntityUpdates = new EntityList<Entity>(this);
			final List<TransactionRunnable<?>> thisUITransactionTasks = new ArrayList<RenvaTro.TransactionRunnable<?>>();
			for (Entity e : _uiUpdates) {
				thisUITransactionEntityUpdates.add(e.copy());
				e.applyChanges();
			}
			_uiUpdates.clear();
			thisUITransactionTasks.addAll(_uiTransactionTasks);
			_uiTransactionTasks.clear();
			promise = inTransaction(new TransactionRunnable<Boolean>(transactionName) {
				@Override
				public void run() {
					for (Entity e : thisUITransactionEntityUpdates)
						transaction().save(e);

					for (TransactionRunnable<?> task : thisUITransactionTasks) {
						inTransaction(task);
					}
				}
			});
		} else {
			promise = new Promise<Boolean>();
			promise.finish();
		}

		return promise;
	}

	/**
	 * Outside a transaction the entity is queued once and a commit is scheduled; inside a
	 * transaction this method does nothing.
	 */
	public void save(Entity entity) {
		if (!isInTransaction()) {
			_uiUpdates.addUnique(entity);
			internalCommitUITransaction();
		}
	}

	/**
	 * Inside a transaction the task runs nested at once; outside one it waits for the next UI
	 * commit, and its own promise is returned.
	 */
	public Promise<?> save(TransactionRunnable<?> task) {
		Promise<?> promise;
		if (isInTransaction()) {
			promise = inTransaction(task);
		} else {
			_uiTransactionTasks.add(task);
			internalCommitUITransaction();
			promise = task.promise();
		}
		return promise;
	}

	/**
	 * With auto-commit on and no explicit UI transaction, a commit is posted to the app handler.
	 * Any post still pending is removed first, so three saves in one pass of the handler lead to a
	 * single commit. The direct commit happens only when auto-start is off.
	 */
	protected void internalCommitUITransaction() {
		if (isAutoCommitUITransaction() && !_isStartedUITransaction) {
			if (isAutoStartUITransaction() || _isStartedUITransaction) {
				ThisApp.handler().removeCallbacks(_commitUIChangesRunnable);
				ThisApp.handler().post(_commitUIChangesRunnable);
			} else {
				commitUITransaction();
			}
		}
	}

	/**
	 * Insertion-ordered set, so adding the same binding twice keeps one entry.
	 */
	Set<Binding<? extends Entity>> bindings = new LinkedHashSet<Binding<? extends Entity>>();

	public Set<Binding<? extends Entity>> bindings() {
		return bindings;
	}

	public void addBinding(Binding<?> binding) {
		bindings.add(binding);
	}

	List<Watcher<? extends Entity>> _watchers = new ArrayList<Watcher<? extends Entity>>();

	public void watch(Watcher<? extends Entity> w) {
		_watchers.add(w);
	}

	/**
	 * Each watcher receives the whole set of entities the transaction committed.
	 */
	protected void notifyLazyWatchers(Transaction transaction) {
		Set<Entity> committedEntities = transaction.getCommittedEntities();
		for (Watcher<? extends Entity> w : watchers())
			w.onLazyWatch(committedEntities);
	}

	public Collection<Watcher<? extends Entity>> watchers() {
		return watchersOf(null);
	}

	/**
	 * Iterates over a copy of the list; a null entity selects every watcher, otherwise only
	 * watchers whose isApplicable accepts it.
	 */
	public Collection<Watcher<? extends Entity>> watchersOf(Entity entity) {
		ArrayList<Watcher<? extends Entity>> result = new ArrayList<Watcher<? extends Entity>>();
		for (Watcher<? extends Entity> watcher : new ArrayList<Watcher<? extends Entity>>(_watchers)) {
			if (entity == null || watcher.isApplicable(entity))
				result.add(watcher);
		}
		return result;
	}

	public void clearWatchers() {
		_watchers.clear();
	}

	/**
	 * Returns 0 when the uri has no numeric last segment or parsing throws.
	 */
	public static long getIdFromUri(Uri uri) {
		long id = 0;
		try {
			id = ContentUris.parseId(uri);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Dependent uris registered by dependencyOf are notified together with the uri. Inside a
	 * transaction both are recorded on it; otherwise they go to this thread's interceptor if one
	 * is set, or else to the tower.
	 */
	public void notifyDataChange(Uri uri) {
		Collection<Uri> dependencies = mDependency.get(uri);
		if (!isInTransaction()) {
			SweetContentObserver.NotificationInterceptor interceptor = getInterceptorForThread(Thread.currentThread());
			if(interceptor != null) {
				interceptor.notify(uri);
				interceptor.notify(dependencies);
			} else {
				tower().notifyChange(uri);
				tower().notifyChanges(dependencies);
			}
		} else {
			transaction().notifyDataChange(uri);
			transaction().notifyDataChanges(dependencies);
		}
	}

	public void notifyDataChange(Class<? extends Entity> type) {
		Uri uriClass = sampleOf(type).getUriOfClass();
		notifyDataChange(uriClass);
	}

	/**
	 * The id is not used; the whole class uri is notified.
	 */
	public void notifyDataChange(Class<? extends Entity> type, Long id) {
		notifyDataChange(type);
	}

	/**
	 * The ids are not used; the whole class uri is notified.
	 */
	public void notifyDataChange(Class<? extends Entity> type, List<Long> ids) {
		notifyDataChange(type);
	}

	/**
	 * Notifies the class-level uri, not the uri of this one entity.
	 */
	public void notifyDataChange(Entity e) {
		notifyDataChange(e.getUriOfClass());
	}

	/**
	 * Notifies each entity's own uri, one call per entity.
	 */
	public void notifyDataChange(EntityList<?> listing) {
		for (Entity e : listing)
			notifyDataChange(e.getUri());
	}
	
	/**
	 * Uris gathered by notifyDataChangesWhenAllTransactionsCompleted; the runnable below copies
	 * and empties the set on the database queue before notifying the tower.
	 */
	final Set<Uri> mPendingUriDataChanges = new HashSet<Uri>();
	final Runnable notifyAllDataChanges = new Runnable() {
		@Override
		public void run() {
			queue().shouldBeCurrentQueue();
			final Set<Uri> changesCopy = new HashSet<Uri>(mPendingUriDataChanges);
			mPendingUriDataChanges.clear();
			tower().notifyChanges(changesCopy);
		}
	};

	/*
	 * Queues uri data notifications to observers until all queued database tasks have finished.
	 */
	protected void notifyDataChangesWhenAllTransactionsCompleted(Set<Uri> uriDataChanges) {
		mPendingUriDataChanges.addAll(uriDataChanges);
		queue().runWhenAllTasksFinished(notifyAllDataChanges);
	}
	
	public OperationQueue queue() {
		return mDatabaseQueue;
	}

	/**
	 * True when more than one task is pending, e.g. a count of 2 gives true and a count of 1 gives
	 * false.
	 */
	public boolean isPendingTask() {
		return queue().getPendingTaskCount() > 1;
	}
	
	UriDependencies mDependency = new UriDependencies();
	/**
	 * Records that a change to type's class uri also notifies dependent's class uri;
	 * notifyDataChange reads this map.
	 */
	public void dependencyOf(Class<? extends Entity> type, Class<? extends Entity> dependent) {
		Uri uri1 = sampleOf(type).getUriOfClass();
		Uri uri2 = sampleOf(dependent).getUriOfClass();
		mDependency.add(uri1, uri2);
	}

	/**
	 * Repeats single undo steps, waiting for each one, until the history is empty.
	 */
	public Promise<Boolean> undoAll() {
		return queue().run(new OperationQueue.BackgroundRunnable<Boolean>("Undo all") {
			@Override
			public void internalRun() {
				while(transactions.size() > 0) {
					undo().awaitSafe();
				}
				promise().set(true);
			}
		});
	}	
	
	public Promise<Boolean> undo() {
		return undo(1);
	}
	
	/**
	 * Undoes down to the given depth without waiting, e.g. depth 5 with 8 entries gives undo(3); a
	 * depth at or above the current size does nothing.
	 */
	public void undoTillDepth(int depth) {
		int repeat = getUndoDepth() - depth;
		if(repeat > 0)
			undo(repeat);
	}

	/**
	 * Each step on the database queue opens an UndoTransaction, pops the newest history entry,
	 * reverts it, carries over its affected account ids, then commits and calls the hook even if
	 * the revert threw. It stops early once the history is empty, and the promise is set to true
	 * in every case.
	 */
	public Promise<Boolean> undo(final int repeat) {
		final RenvaTro orm = this;
		return queue().run(new OperationQueue.BackgroundRunnable<Boolean>("Undo") {
			@Override
			public void internalRun() {
				if(transactions.size() <= 0)
					MightyLog.i("RenvaTro: Nothing to undo!");
					
				try {
					for(int i=0; i<repeat; i++) {
						int size = transactions.size();
						if (size <= 0)
							break;
						currentTransaction = new Transaction.UndoTransaction(orm, storage, cache);
						currentTransaction.startTransaction();
						try {
							final Transaction t = transactions.remove(size - 1);
							t.undo();
							currentTransaction.affectedAccountIds.addAll(t.getAffectedAccountIds());

							MightyLog.g("Undo: %s", t);
						} finally {
							currentTransaction.commit();
							onCommittedTransaction(currentTransaction);
							currentTransaction = null;
						}
					}
				} finally {
					promise().set(true);
				}
			}
		});
	}

	public int getUndoDepth() {
		return transactions.size();
	}

	/**
	 * Queued on the database queue, so it runs after any task scheduled before it.
	 */
	public Promise<Boolean> clearUndo() {
		return queue().run(new OperationQueue.BackgroundRunnable<Boolean>("Clear undo") {
			@Override
			public void internalRun() {
				transactions.clear();
				promise().set(true);
			}
		});
	}

/** Returns tower for UI */
	public SweetContentObserver.ObserverTower tower() {
		if (_tower == null)
			_tower = new SweetContentObserver.ObserverTower(this);
		return _tower;
	}

	SweetContentObserver.ObserverTower _tower;

	public AbsItemsHub highlightEntities() {
		if (_hub == null)
			_hub = new AbsItemsHub(this);
		return _hub;			
	}

	/**
	 * Listeners are held weakly, so the caller must keep its own reference or the listener is
	 * dropped; dead references are moved to retiredListeners while the set is iterated.
	 */
	protected Set<WeakReference<EntityValueChangeListener<? extends Entity>>> changeListeners = new LinkedHashSet<WeakReference<EntityValueChangeListener<? extends Entity>>>();
	protected Set<WeakReference<EntityValueChangeListener<? extends Entity>>> retiredListeners = new LinkedHashSet<WeakReference<EntityValueChangeListener<? extends Entity>>>();

	/**
	 * Chains the applicable listeners, each one receiving the value returned by the previous one,
	 * e.g. "a" changed to "A" by the first is what the second sees. Dead references are removed
	 * after the loop so the set is not changed mid-iteration.
	 */
	public String onBeforeChangeField(Entity entity, String fieldName, String currentValue, String newValue) {
		for (WeakReference<EntityValueChangeListener<? extends Entity>> wr : changeListeners) {
			EntityValueChangeListener<? extends Entity> listener = wr.get();
			if(listener == null) {
				retiredListeners.add(wr);
				continue;
			}
			if (listener.isApplicable(entity))
				newValue = listener.onBeforeChangeFieldX(entity, fieldName, currentValue, newValue);
		}
		for (WeakReference<? extends EntityValueChangeListener<? extends Entity>> wr : retiredListeners)
			changeListeners.remove(wr);
		retiredListeners.clear();
		return newValue;
	}

	/**
	 * Stops at the first applicable listener that returns true; the listeners after it are not
	 * called.
	 */
	public void onAfterChangeField(Entity entity, String fieldName, String currentValue, String newValue) {
		for (WeakReference<? extends EntityValueChangeListener<? extends Entity>> wr : changeListeners) {
			EntityValueChangeListener<? extends Entity> listener = wr.get();
			if(listener == null)
				continue;
			if (listener.isApplicable(entity) && listener.onAfterChangeFieldX(entity, fieldName, currentValue, newValue))
				break;
		}
	}

	/**
	 * Allows to react on changes to fields of an entity. To use, a class should implement EntityValueChangeListener and then call
	 * orm().registerEntityValueChangeListener(this); listeners are held by weak references.
	 **/
	public void registerEntityValueChangeListener(EntityValueChangeListener<? extends Entity> listener) {
		// Under tests, registering the same listener twice throws; otherwise a duplicate is added
		// as a second weak reference.
		if(TestHelper.isInTests()) {
			for(WeakReference<EntityValueChangeListener<? extends Entity>> w : changeListeners) {
				EntityValueChangeListener<? extends Entity> o = w.get();
				if(o == listener)
					throw new RuntimeException("Adding listener again: ");
			}
		}
		WeakReference<EntityValueChangeListener<? extends Entity>> wr = new WeakReference<EntityValueChangeListener<? extends Entity>>(listener);
		changeListeners.add(wr);
	}
	
	/**
	 * Only acts on the database queue, for auto-save entities, while a transaction runs; the
	 * transaction saves the entity when it ends.
	 */
	public void saveAtTheEndOfTransaction(Entity entity) {
		if(assertOnDatabaseQueue("RenvaTro.notifyChangedEntity"))
			if (entity.isAutoSaveEntity() && currentTransaction != null)
				currentTransaction.saveAtTheEndOfTransaction(entity);
	}
	
	/**
	 * Off the queue this throws under tests and otherwise logs and returns false.
	 */
	protected boolean assertOnDatabaseQueue(String name) {
		boolean result = true;
		if (!queue().isCurrentQueue()) {
			String warning = "WARNING: [" + name + "] called from non-transaction thread.";
			if (TestHelper.isInTests())
				throw new RuntimeException(warning);
			MightyLog.i(warning);
			result = false;
		}
		return result;
	}

	public boolean isInDatabaseOperation() {
		return queue().isCurrentQueue();
	}

	public void shouldBeInDatabaseOperation() {
		if(!isInDatabaseOperation())
			throw new RuntimeException("Should be in Database Operation.");
	}

	public SweetContentObserver.NotificationInterceptor getInterceptorForThread(Thread th) {
		return mNotificationInterceptors.get(th);
	}
	
	/**
	 * Keyed weakly by thread, so an entry can be dropped once its thread is no longer referenced.
	 */
	final WeakHashMap<Thread, SweetContentObserver.NotificationInterceptor> mNotificationInterceptors = new WeakHashMap<Thread, SweetContentObserver.NotificationInterceptor>();
	
	/**
	 * The interceptor is stored by a transaction that is not awaited, so it takes effect once the
	 * queue reaches it.
	 */
	public void addNotificationInterceptorForCurrentThread(final SweetContentObserver.NotificationInterceptor interceptor) {
		final Thread th = Thread.currentThread();
		inTransaction(new TransactionRunnable<SweetContentObserver.NotificationInterceptor>("Add notification interceptor") {
			@Override
			public void run() {
				mNotificationInterceptors.put(th, interceptor);
			}
		});
	}
	
	/**
	 * The promise resolves to the interceptor that was removed, or null if the thread had none.
	 */
	public Promise<SweetContentObserver.NotificationInterceptor> removeInterceptorForCurrentThread() {
		final Thread th = Thread.currentThread(); 
		return inTransaction(new TransactionRunnable<SweetContentObserver.NotificationInterceptor>("Remove notification interceptor") {
			@Override
			public void run() {
				promise().set(mNotificationInterceptors.remove(th));		
			}
		});
	}
	/**
	 * The single queue all transactions run on; queue() returns it.
	 */
	OperationQueue mDatabaseQueue = new OperationQueue();

	public CursorBrowser<Entity> browserFor(Cursor c) {
		return browserFor(c, Entity.class);
	}

	public <T extends Entity> CursorBrowser<T> browserFor(Cursor c, Class<T> type) {
		return new CursorBrowser<T>(this, c, type);
	}

	/**
	 * Root transactions come from here, so a subclass can supply its own Transaction type.
	 */
	protected Transaction newTransactionInstance() {
		return new Transaction(this, storage(), cache);
	}

	/**
	 * Column names per table, read once from storage and then served from this map.
	 */
	Map<String, Set<String>> tableColumns = new HashMap<String, Set<String>>();

	public Collection<String> tableColumns(final Class<? extends Entity> type) {
		if (type == null)
			return new ArrayList<String>();
		Entity sample = newEntity(type);
		return tableColumns(sample.getTableName());
	}
	/**
	 * The first request for a table reads its columns in a transaction and waits for the result;
	 * later requests return the stored set.
	 */
	public Collection<String> tableColumns(final String tableName) {
		if(tableName == null)
			return new ArrayList<String>();
		if (!tableColumns.containsKey(tableName)) {
			Set<String> columns = inTransaction(new TransactionRunnable<Set<String>>("Read table columns") {
				@Override
				public void run() {
					Set<String> columns = storage().columnsOfTable(tableName);
					promise().set(columns);
				}
			}).get();
			tableColumns.put(tableName, columns);
		}
		return tableColumns.get(tableName);
	}

	public String uidFromTable(final String tableName, final Long id) {
		return inTransaction(new TransactionRunnable<String>("Select uid from table") {
			@Override
			public void run() {
				// The table name is formatted into the SQL text, while the id is bound as a
				// parameter.
				String sql = String.format("SELECT uid FROM %s WHERE _id = ?", tableName);
				String value = orm().valueOf(sql, new Object[] {id}).get();
				promise().set(value);
			}
		}).get();
	}

	public List<String> tables() {
		List<String> result = new ArrayList<String>();
		EntityList<Entity> tableNames = rawQuery(Entity.class, select_table_names).get();
		for (Entity entity : tableNames) 
			result.add(entity.field("name").get());
		result.remove("android_metadata");
		return result;
	}

	public SweetBackup newBackuperInstance() {
		return new SweetBackup(this);
	}

	/**
	 * One features object per simple class name, built by the first entity of that class seen
	 * here.
	 */
	Map<String, BaseModelFeatures> cachedFeatures = new HashMap<String, BaseModelFeatures>();
	public BaseModelFeatures featuresOfEntity(Entity entity) {
		String className = entity.getClass().getSimpleName();
		BaseModelFeatures result = cachedFeatures.get(className);
		if(result == null) {
			result = entity.createFeatures();
			cachedFeatures.put(className, result);
		}
		return result;
	}
	
	public BaseModelFeatures featuresOfEntityClass(Class<? extends Entity> entityClass) {
		return featuresOfEntity(sampleOf(entityClass));
	}

	/**
	 * VACUUM runs directly on the database on the queue, not inside a transaction, and its
	 * duration is logged.
	 */
	public PromisedCondition vacuum() {
		return queue().schedule(new Runnable() {
			@Override
			public void run() {
				Timing t = new Timing();
				db().execSQL("VACUUM");
				MightyLog.i("Vacuum cleaned DB in " + t);
			}
		});
	}

	/**
	 * A queue separate from the database queue, so content-provider queries do not wait behind
	 * transactions.
	 */
	OperationQueue mUriQueryQueue = new OperationQueue();

	/**
	 * Queries the uri for all columns in the sample's default order. A null cursor resolves to
	 * null, while any exception is logged and resolves to an empty list.
	 */
	public <T extends Entity> Promise<EntityList<T>> queryUri(final Class<T> cls, final Uri uri) {
		return mUriQueryQueue.run(new OperationQueue.BackgroundRunnable<EntityList<T>>("Request data from Uri") {
			@Override
			protected void internalRun() {
				T sample = sampleOf(cls);
				Cursor c = null;
				try {
					ContentResolver cr = ThisApp.context().getContentResolver();
					c = cr.query(uri, new String[] { "*" }, null, null, sample.orderBy());
					if (c == null)
						promise().set(null);
					else {
						EntityList<T> list = browserFor(c, cls).toList(true, true);
						promise().set(list);
					}
				} catch (Exception e) {
					MightyLog.e("Exception accessing %s. \n%s", uri, e);
					promise().set(new EntityList<T>());
				}
			}
		});
	}

	public <T extends Entity> SweetSelectorRawQuery<T> rawQuery(Class<T> type, String sql) {
		return new SweetSelectorRawQuery<T>(this, type, sql);
	}

	public SweetSelectorIsExists isExists(Class<? extends Entity> type) {
		SweetSelectorIsExists selector = new SweetSelectorIsExists(this, type);
		return selector;
	}

	public SweetSelectorCountOf countOf(Class<? extends Entity> type) {
		return new SweetSelectorCountOf(this, type);
	}

	public SweetSelectorValueOf valueOf(String fieldname, Class<? extends Entity> type) {
		return new SweetSelectorValueOf(this, type, fieldname);
	}

	/**
	 * Yields the first column of the first row; with no rows it yields the "value" field of a new
	 * blank entity instead of null.
	 */
	public SweetField valueOf(String sql, Object... params) {
		SweetSelectorRawQuery<Entity> selector = new SweetSelectorRawQuery<Entity>(this, Entity.class, sql).where(params);
		Entity rec = selectOne(selector).get();
		return rec != null ? rec.fieldByIndex(0) : newEntity(Entity.class).field("value");
	}
	
	public SweetField valueOf(String sql) {
		return valueOf(sql, (Object[]) null);
	}

	/**
	 * Logs transactions from newest to oldest, numbering from 1, up to count entries, e.g. 2 logs
	 * the two newest; because the check follows the first entry, a count of 0 still logs one.
	 */
	public void printTransactionLog(final int count) {
		ListIterator<Transaction> li = transactions.listIterator(transactions.size());
		int idx = 0;
		while(li.hasPrevious()) {
			idx++;
			Transaction tran = li.previous();
			MightyLog.i("--- TRANSACTION " + idx + " ---");
			MightyLog.i(tran.toString());
			if(idx >= count)
				break;
		}
	}

}
