/*
 * Runs a subclass's query for one entity type inside an ORM transaction and turns the resulting
 * cursor into a browser or a list. Subclasses supply queryForCursor. promiseBrowser and
 * promiseList first call prepareSelector and then query with the current projection. The cursor is
 * wrapped through the ORM's browserFor, and the transaction's promise is resolved with the result.
 * mIsFetchable decides whether the list is filled at once or fetched lazily, and the as* methods
 * return the promise's get().
 */
package com.renvatro.cursors;

import android.database.Cursor;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SQLiteStorage;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class AbsSelector<T extends Entity> extends RenvaTroService {
	protected Class<T> mType;
	protected String[] mProjection = SQLiteStorage.defaultProjection; 
	// When true, promiseList hands back a lazily fetched list; when false every entity is read up
	// front and the cursor is closed.
	protected boolean mIsFetchable;
	
	protected abstract Cursor queryForCursor(String[] projection);

	public AbsSelector(RenvaTro orm, Class<? extends Entity> type) {
		super(orm);
		// Unchecked cast: any Entity subclass is accepted and treated as T.
		this.mType = (Class<T>) type;
	}

	public String toString() {
		return getClass().getSimpleName() + ": " + mType.getSimpleName();
	}
	
	public Class<T> type() { return mType; }
	public void setEntityType(Class<? extends T> type) { 
		mType = (Class) type;
	} 
	
	protected String[] projection() { return mProjection; } 
	
	public AbsSelector<T> projection(String[] projection) { 
		mProjection = projection;
		return this; 
	}
	
	protected void prepareSelector() {
	} 

    /* Selecting as cursor browser */ 	
	public Promise<CursorBrowser<T>> promiseBrowser() {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<CursorBrowser<T>>("Open cursor browser") {
			@Override
			public void run() {
				prepareSelector();
				Cursor c = queryForCursor(projection());
				CursorBrowser<T> browser = browserFor(c);
				promise().set(browser);
			}
		});
	}
	
	protected CursorBrowser<T> browserFor(Cursor c) { return orm().browserFor(c, type()); }
	public CursorBrowser<T> asBrowser() { return promiseBrowser().get(); }
	
    /* Selecting as simple list */ 	

	public Promise<EntityList<T>> promiseList() {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<T>>("Open cursor browser") {
			@Override
			public void run() {
				prepareSelector();
				Cursor c = queryForCursor(projection());
				CursorBrowser<T> browser = browserFor(c);
				// toList(true, !mIsFetchable): with the flag off, fetchAll is true, so the list is
				// filled now and the cursor closed; with it on, a lazy list is returned that takes
				// over closing the cursor.
				EntityList<T> list = browser.toList(true, !mIsFetchable);
				promise().set(list);
			}
		});
	}
	
	public EntityList<T> asList() { return promiseList().get(); }

	public EntityList<T> asFetchableList() {
		// The flag stays set on this selector, so later asList or promiseList calls also return
		// fetchable lists.
		mIsFetchable = true;
		return promiseList().get();
	}

	public AbsSelector<T> fetchable(boolean value) {
		mIsFetchable = value;
		return this;
	}
	
}
