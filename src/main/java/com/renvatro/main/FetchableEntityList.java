/*
 * Paged view over a CursorBrowser: each fetch() replaces the list's contents with the next page of
 * rows, while the cursor position and mFetchedCount carry over between calls. The total size comes
 * from the cursor when the list is built, and getMaxFetchSize() caps the total rows read across
 * pages. By default the cursor is closed once a page comes back empty or fetchAll() finishes.
 */
package com.renvatro.main;

import com.renvatro.cursors.CursorBrowser;

import java.util.Set;

public class FetchableEntityList<R extends Entity, T extends R> extends EntityList<R>{
	private static final long serialVersionUID = 1292595946714249825L;
	
	protected boolean _isAutoCloseCursor = true;
	protected CursorBrowser<T> mCursor;
	protected Class<T> mEntityType;
	protected Class<R> mListType;
	long mRecordCount;
	protected long mFetchedCount = 0;
	
	
	public FetchableEntityList(RenvaTro orm, CursorBrowser<T> cursorBrowser, Class<R> type) {
		super(orm);
		mCursor = cursorBrowser;
		mListType = type;
		// Unchecked cast; the entity type starts equal to the list type until setEntityType
		// changes it.
		mEntityType = (Class<T>)type;
		// Captured once, so sizeTotal() reports the cursor's row count at construction, not the
		// size of the current page.
		mRecordCount = cursorBrowser.size();
		Set<String> columns = cursorBrowser.columns();
		setColumns(columns);
	}

	public void setEntityType(Class<T> objectType) {
		this.mEntityType = objectType;
	}
	
	public void setIsAutoCloseCursor(boolean closeCursor){
		_isAutoCloseCursor = closeCursor;
	}

	protected CursorBrowser<T> browser(){
		return mCursor;
	}

	@Override
	public void close() {
		browser().close();
	}
	

	protected boolean isClosed(){
		return browser().isClosed();
	}
	
	@Override
	public long sizeTotal(){
		return mRecordCount;
	}
	

	@Override
	public boolean fetch(long count) {
		// The previous page is dropped first, so after each call the list holds only the newest
		// page.
		clear();
		boolean result = false;
		try{
			if (isClosed()) return result;
			long maxCount = count;
			if (getMaxFetchSize()>0){
				if (mFetchedCount>=getMaxFetchSize()){
					return result;
				}
				// With a cap of 50, 40 already read and count 30, only 10 rows are read; at the
				// cap nothing more is read.
				maxCount = Math.min(count, getMaxFetchSize()-mFetchedCount);
			}
			CursorBrowser<T> browser = mCursor;
			browser.iterateCursor(false, maxCount, new RenvaTro.OnIterateCursor<T>() {
				@Override
				public void onNextEntity(T e) {
					FetchableEntityList.this.add((R)e);
				}
			});
			mFetchedCount += size();
			if (size()>0){
				result = true;
			}
		} finally {
			// An empty page, including an early return, closes the cursor when auto-close is on,
			// so the next isFetchable() call returns false.
			if ((size() <= 0) && (_isAutoCloseCursor)){
				close();
			}
		}
		return result;
	}
	
	@Override
	public EntityList<R> fetchAll() {
		if (!isClosed()){
			try {
				// Rows are appended to what the list already holds, and the cap is passed on
				// unchanged.
				mCursor.iterateCursor(true, getMaxFetchSize(), new RenvaTro.OnIterateCursor<T>() {
					@Override
					public void onNextEntity(T e) {
						FetchableEntityList.this.add((R) e);
					}
				});
			} finally {
				if (_isAutoCloseCursor){
					close();
				}
			}
		}
		return this;
	}

	@Override
	public boolean isFetchable() {
		return !isClosed();
	}

	@Override
	protected boolean isAddCSVColumns(){
		// Header only when this list covers every row, holds the first page or no row has been read
		// yet, so later pages of a paged export get no repeated header.
		return size() == sizeTotal() || mFetchedCount == size() || (!isClosed() && browser().cursor().original().getPosition()<0);
	}


}
