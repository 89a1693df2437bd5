/*
 * Turns the cursor row at the browser's current position into an entity and builds position-keyed
 * caches of such entities. fetchEntity first runs the onScrolledTo hook through scrollTo, which
 * restores the cursor position afterwards, so subclasses can react to a row being read.
 */
package com.renvatro.cursors;

import android.util.SparseArray;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

public class CursorFetcher<T extends Entity> {
	CursorBrowser<T> mBrowser;

	public void setBrowser(CursorBrowser<T> browser) {
		this.mBrowser = browser;
	}
	
	public CursorBrowser<T> browser() { return mBrowser; }

	public MutableCursor cursor() { return browser().cursor(); }
	
	public RenvaTro orm() { return browser().orm(); } 
	
	@SuppressWarnings("unchecked")
	protected T fetchEntity() {
		MutableCursor cursor = browser().cursor();
		scrollTo(cursor.getPosition());
		
		// XXX: Decide if this should just fetch all of its values from cursor or read it from database
		String entityClassName = cursor.getField("entity_class");
		// The entity_class column value is passed to newEntity with the browser's entity class; a
		// missing column gives null.
		T entity = (T)orm().newEntity(browser().getEntityClass(), entityClassName); 
		entity.fetchCursor(cursor);
		
		Class<? extends Entity> typeReplacement = entity.getActualClass();
		// When the filled entity reports another actual class, a fresh instance of that class is
		// created and filled from the same row.
		if(typeReplacement != null) {
			entity = (T)orm().newEntity(typeReplacement, "");
			entity.fetchCursor(cursor);
		}
		entity.setColumns(browser().columns());
		
		return entity;
	}

	final public void scrollTo(int position) {
		// Positions outside 0..count-1, such as -1 before the first row, skip the hook.
		if(position >= 0 && position < cursor().getCount()) {
			int savedPosition = position;
			try {
				onScrolledTo(position);
			} finally {
				browser().cursor().moveToPosition(savedPosition);
			} 
		}
	}

	protected void onScrolledTo(int position) { }

	@SuppressWarnings("unchecked")
	public Promise<SparseArray<T>> buildCache(int from, int size) {
		SparseArray<T> cache = new SparseArray<T>();
		// Leaves the cursor on the last row read, and onNeedCache restores it; the returned
		// promise is already resolved.
		for(int position = from; position < from + size; position++) {
			browser().cursor().moveToPosition(position);
			Entity entity = fetchEntity();
			cache.put(position, (T)entity);
		}
		return new Promise<SparseArray<T>>().set(cache);
	}
}
