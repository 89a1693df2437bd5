/*
 * Adds ordering, account filtering and cache collection settings to the base selector, along with
 * the usual query shapes: entity lists, counts, single values and existence checks. A query hands
 * this selector to the ORM's prepareSelector, then calls queryForCursor with a projection and
 * turns the cursor into an auto-closing lazy list through browserFor. The asynchronous variants
 * run inside ORM transactions and resolve promises, while select(storage) runs on the calling
 * thread. Setters return this for chaining.
 */
package com.renvatro.cursors;

import android.database.Cursor;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.StorageDatabaseAdapter;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public abstract class SweetSelector<T extends Entity> extends AbsSelector<T> {
	static final String VALUE = "value";
	public static final String FILTER_ACCOUNT_NULL = "account_id IS NULL";
	/**
	 * Format pattern that takes the account id through %d.
	 */
	public static final String FILTER_ACCOUNT_ID = "account_id = '%d'";
	
	private String mOrderBy;
	private boolean _isCollectCache;
	protected Boolean _isFilterByAccount;
	protected Long _accountId;

	@Override public SweetSelector<T> projection(String[] projection) { 
		return (SweetSelector<T>) super.projection(projection);
	}
	
	public SweetSelector(RenvaTro orm, Class<? extends Entity> type) {
		super(orm, type);
	}

	public SweetSelector<T> from(Class<? extends T> fromClass) {
		this.setEntityType(fromClass);
		return this;
	}
	
	public String orderBy() { return mOrderBy; }
	public SweetSelector<T> orderBy(String value) {
		mOrderBy = value;
		return this;
	}
	
	public boolean isCollectCache() { return _isCollectCache; }
	public SweetSelector<T> collectCache(boolean value) {
		this._isCollectCache = value;
		return this;
	}
	
	public Boolean isFilterByAccount() { return _isFilterByAccount; }
	public SweetSelector<T> setIsFilterByAccount(Boolean value) {
		this._isFilterByAccount = value;
		return this;
	}
	
	public Long accountId() { return _accountId; }
	public SweetSelector<T> setAccountId(Long value) {
		this._accountId = value;
		return this;
	}
		
	// Overridden to return SweetSelector for chaining
	@Override public SweetSelector<T> fetchable(boolean value) {
		return (SweetSelector<T>) super.fetchable(value);
	}

	@Override
	protected void prepareSelector() {
		super.prepareSelector();
		// Runs before each query from promiseBrowser and promiseList, after the base hook.
		orm().prepareSelector(this);
	}
	
	protected final <R extends Entity> EntityList<R> wrapperSelectWithResultType(Class<R> resultType, StorageDatabaseAdapter storage, String[] projection) {
		try {
			return internalSelectWithResultType(resultType, storage, projection);
		} catch (RuntimeException e) {
			// Logs with the selector's type name and rethrows the same exception.
			MightyLog.e("ERROR: SweetSelector [%s]: %s", type().getSimpleName(), e.getMessage());
			throw e;
		}
	}

	protected <R extends Entity> EntityList<R> internalSelectWithResultType(Class<R> resultType, StorageDatabaseAdapter storage, String[] projection) {
		Cursor cursor = queryForCursor(projection);
		// toList(true, false) gives a lazy list that is responsible for closing the cursor.
		EntityList<R> result = orm().browserFor(cursor, resultType).toList(true, false);
		return result;
	}
	
	public EntityList<T> select(StorageDatabaseAdapter storage) {
		EntityList<T> list = wrapperSelectWithResultType(type(), storage, projection());
		// Non-fetchable selectors load every row now through fetchAll; fetchable ones return the
		// lazy list.
		if(!mIsFetchable) list = list.fetchAll();
		return list;
	}
	
	public Promise<EntityList<T>> select() {
		Promise<EntityList<T>> promise; 
		// The fetchable path returns the lazy list from a transaction; the other path lets the
		// ORM's loadList fill a fresh list using this selector.
		if(mIsFetchable) {
			promise = loadFetchable();
		} else {
			// XXX: This code must be verified!
			final EntityList<T> list = new EntityList<T>(orm());
			promise = orm().loadList(list, this);
		}
		return promise;
	}

	protected Promise<EntityList<T>> loadFetchable() {
		String transactionName = "Load fetchable list: " + this;
		final SweetSelector<T> selector = this;
		Promise<EntityList<T>> promise = orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<T>>(transactionName) {
			@Override public void run() {
				orm().prepareSelector(selector);
				EntityList<T> result = wrapperSelectWithResultType(type(), storage(), projection());
				this.promise().set(result);
			}
		});
		return promise;
	}
	
	protected long count(StorageDatabaseAdapter storage) {
		// Runs COUNT(*) under the alias _count and reads it as a long with 0 as the default.
		long count = value(storage, "COUNT(*)", "_count").getLong(0L);
		return count;
	}

	protected SweetField value(StorageDatabaseAdapter storage, String fieldname, String alias) {
		// The projection is the single expression fieldname AS alias, for example COUNT(*) AS
		// _count; all rows are loaded, but only the first is used.
		EntityList<Entity> records = wrapperSelectWithResultType(Entity.class, storage, new String[]{ fieldname + " AS " + alias }).fetchAll();
		
		SweetField field; 
		// With no rows, the field named value of a new plain Entity is returned; valueOf also
		// aliases its expression as value, so both branches yield a field of that name.
		if(records.size() > 0) {
			// if record exists
			field = records.get(0).field(alias);
		} else {
			// create new record with null value
			field = fieldWithNullValue();
		}
		return field;
	}
	
	protected SweetField fieldWithNullValue() {
		Entity entity = orm().newEntity(Entity.class);
		SweetField field = entity.field(VALUE);
		return field;
	}
	
	public Promise<Long> countOf() {
		final SweetSelector<T> selector = this;
		String name = "CountOf " + this; 
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Long>(name) {
			@Override public void run() {
				orm().prepareSelector(selector);
				long result = count(storage());
				promise().set(result);
			}
		});
	}
	
	public Promise<SweetField> valueOf(final String fieldname) {
		final SweetSelector<T> selector = this;
		String name = "ValueOf " + this; 
		return orm().inTransaction(new RenvaTro.TransactionRunnable<SweetField>(name) {
			@Override public void run() {
				orm().prepareSelector(selector);
				SweetField result = value(storage(), fieldname, VALUE);
				promise().set(result);	
			}
		});
	}

	public Promise<Boolean> isExists() {
		final Promise<Boolean> result = new Promise<Boolean>();
		countOf().thenASAP(new Promise.PromisedRunnable<Long>() { 
			public void run() {
				Long count = promise().get();
				// Resolves true when countOf reports at least one row; the result promise is
				// returned before this runs.
				result.set(count > 0);
			}
		});
		return result;
	}
}
