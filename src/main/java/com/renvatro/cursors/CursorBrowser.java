/*
 * Exposes a query cursor as an indexed, iterable sequence of entities backed by a window cache.
 * Reads go through a MutableCursor, so deleted or reordered rows are respected. Each row becomes
 * an entity through the CursorFetcher, which holds a back-reference set in setFetcher. An optional
 * CacheStrategy triggers onNeedCache, which asks the fetcher for a SparseArray over a range and
 * swaps it in together with mCachedRange. The owner of the browser must close the cursor, either
 * directly or through an auto-closing list.
 */
package com.renvatro.cursors;

import android.database.Cursor;
import android.util.SparseArray;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.FetchableEntityList;
import com.renvatro.main.RenvaTro;

import java.util.Iterator;
import java.util.Set;

public class CursorBrowser<T extends Entity> implements CacheStrategy.CacheStrategyListener, Iterable<T> {
	protected final MutableCursor mCursor;
	protected RenvaTro mORM;
	/** 
	 * mType is the type of result entity
	 * mEntityType is the entity class used for fetching, initially equal to mType
	 */
	protected Class<T> mType;
	/**
	 * Class handed to the ORM when creating entities; it starts equal to mType and can be narrowed
	 * by setEntityClass.
	 */
	protected Class<? extends T> mEntityType; 
	final String mWhere;
	SparseArray<T> mCache;
	CacheStrategy.Range mCachedRange;
	CursorFetcher<T> mFetcher;
	CacheStrategy mCacheStrategy;
	Set<String> mColumns;
	
	public CursorBrowser(RenvaTro orm, Cursor c, Class<T> type) {
		setFetcher(new CursorFetcher<T>());
		mCache = new SparseArray<T>();
		mCachedRange = new CacheStrategy.Range(0, 0);
		
		mORM = orm;
		mCursor = new MutableCursor(c);
		mType = type;
		mEntityType = mType; // entity class can be changed later
		
		boolean isCatchLeaks = false;
		// A stack trace is captured only when the local flag is on and the build is a debug build;
		// otherwise mWhere is empty and the leak message carries no location.
		if(isCatchLeaks && GenericUtils.isDebugBuild()) {
			mWhere = GenericUtils.stacktrace();
		} else {
			mWhere = "";
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		// Only logs when the browser is collected with its cursor still open; the cursor is not
		// closed here.
		if(!mCursor.isClosed()) {
			MightyLog.e("CursorBrowser has not been closed [leaked] at\n%s", mWhere);
		}
	}

	RenvaTro orm() { return mORM; }
	
	public void setEntityClass(Class<? extends T> type) { mEntityType = type; }
	public Class<? extends T> getEntityClass() { return mEntityType; }
	public MutableCursor cursor() { return mCursor; }

	public void close() { cursor().close(); }
	public boolean isClosed() { return cursor().isClosed(); }

	public int size() { return cursor().getCount(); }

	public T get(int position) {
		// The range check is made once, before the strategy may rebuild the cache, so a position
		// outside the old window is read straight from the cursor and not stored, even if the new
		// window covers it.
		boolean isCacheContainsPosition = cachedRange().contains(position);
		
		if(isCacheContainsPosition) {
			T entity = mCache.get(position);
			if(entity != null) return entity;
		} else if(cacheStrategy() != null) {
			// May rebuild the window through onNeedCache, which restores the cursor position
			// afterwards; the row is then read below anyway.
			cacheStrategy().onRequested(position);
    	}
		
		mCursor.moveToPosition(position);
		T result = fetcher().fetchEntity();
		
		// FIXME: this is just one way... it is possible to save few states of arrays
		if(isCacheContainsPosition) {
			mCache.put(position, result);
		}
		return result;
	}
	
	public CursorHelper.Record recordAt(int position) {
		return new CursorHelper.Record(cursor(), position);
	}

	public Iterator<T> iterator() {
		return new Iterator<T>() {
			int idx = 0;
			public boolean hasNext() { 
				// size() is read on every call, so rows deleted through the MutableCursor shorten
				// the iteration.
				return (idx < size()); 
			}
			public T next() {
				return get(idx++);
			}
			public void remove() {
				throw new RuntimeException("Not implemented");
			}
		}; 
	}

	public void forEach(EntityList.ForEach<Entity> foreach) {
		for (T e : this) {
			foreach.foreach(e);
		}
	}
	
	public Set<String> columns() {
		// cache columns
		if(mColumns == null) mColumns = CursorHelper.extractColumns(cursor().original());
		return mColumns;
	}
	
	/**
	 * Cursor is closed after fetchAll when closeCursorAtTheEndOfFetch is set.
	 */
	@Deprecated public EntityList<T> toList(boolean closeCursorAtTheEndOfFetch, boolean fetchAll) {
		EntityList list;
		if(fetchAll) {
			// XXX: verify if this works properly after cache improvements!
			list = toList();
			
			if(closeCursorAtTheEndOfFetch) {
				cursor().close();
			}
		} else {
			// The lazy list reads rows by position from this browser, and that path refuses
			// cursors whose rows were deleted or reordered.
			if(this.cursor().isModified()) {
				throw new RuntimeException("List fetching is not supported for modified cursors. Consider using CursorBrowser instead."); 
			}
			
			Class<T> entityClass = (Class<T>) getEntityClass();
			FetchableEntityList<T,T> result = new FetchableEntityList<T,T>(orm(), this, entityClass);
			result.setEntityType(entityClass);
			result.setIsAutoCloseCursor(closeCursorAtTheEndOfFetch);
			list = result;
		}
		return list;
	}
	
	public EntityList<T> toList() {
		EntityList<T> result = new EntityList<T>();
		for (T entity : this) {
			result.add(entity);
		}
		return result;
	}
	
	public void iterateCursor(boolean fromStart, long maxCount, RenvaTro.OnIterateCursor<T> visitor) {
		// Position -1 makes the first moveToNext land on row 0; without it, iteration continues
		// after the current row.
		if(fromStart)
			cursor().moveToPosition(-1);
		
		long count = 0;
		while(cursor().moveToNext()) {
			T entity = (T) fetcher().fetchEntity();
			visitor.onNextEntity((T) entity);
			count ++;
			// A maxCount of zero or less means no limit; rows are fetched directly and bypass the
			// cache.
			if(maxCount > 0 && count >= maxCount) break;
		}
	}
	
	public CursorFetcher<T> fetcher() { return mFetcher; }
	public void setFetcher(CursorFetcher<T> fetcher) { 
		fetcher.setBrowser(this);
		this.mFetcher = fetcher;
	}
	
	@Override
	public void onNeedCache(int from, int size) {
		final CacheStrategy.Range newRange = new CacheStrategy.Range(from, size);
		// buildCache moves the cursor across the range, so the finally block puts it back for
		// callers such as get.
		int savedPosition = cursor().getPosition();
		try {
			final Promise<SparseArray<T>> promise = fetcher().buildCache(from, size);
			
			// An unresolved promise on the UI thread is not waited on; the cache and range are
			// swapped when it resolves. A null cache leaves the previous window in place.
			if(!promise.isResolved() && ThisApp.isUIThread()) {
				// XXX: this can be dangerous if a few caches are fired. Take a look on it!
				promise.then(new Runnable() { public void run() {
					SparseArray<T> newCache = promise.get();
					if(newCache != null) {
						mCache = newCache;
						mCachedRange = newRange;
					}
				}});
			} else {
				SparseArray<T> newCache = promise.get();
				if(newCache != null) {
					mCache = newCache;
					mCachedRange = newRange;
				}
			}
		} finally {
			cursor().moveToPosition(savedPosition);
		}
	}
	
	/// ---- Cache strategy related methods
	
	public CacheStrategy cacheStrategy() { return mCacheStrategy; }
	
	public void setCacheStrategy(CacheStrategy strategy) {
		mCacheStrategy = strategy;
		// Assigned before setListener, because setListener runs initializeStrategy, which may call
		// onNeedCache right away.
		mCacheStrategy.setListener(this);
	}
	
	public CacheStrategy.Range cachedRange() { return mCachedRange; }
}
