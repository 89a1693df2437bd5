/*
 * Wraps a cursor so rows can be deleted or reordered without touching the underlying data. Until
 * the first edit, every call delegates to the wrapped cursor. edit then builds a mapping from
 * visible positions to original rows, plus its own position counter, and getCount, getPosition,
 * moveToPosition and moveToNext use both. clearModifications leaves the underlying cursor on the
 * row currently shown and drops the mapping.
 */
package com.renvatro.cursors;

import android.database.Cursor;

import com.renvatro.main.CursorAllocationTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MutableCursor {
	final Cursor mCursor;
	boolean mIsModified;
	/**
	 * Index is the visible position and the value is the original row; the list is null until
	 * edit.
	 */
	List<Integer> mapping;
	int mPosition;
	
	public MutableCursor(Cursor cursor) {
		super();
		this.mCursor = cursor;
	}
	
	public Cursor original() { return mCursor; }
	
	public boolean isModified() { return mIsModified; }

	
	public int getCount() {
		int result;
		if(!isModified())
			result = original().getCount();
		else 
			result = mapping.size();
		return result;
	}

	public void close() { 
		// Reported to the tracker only while still open, so a repeated close is counted once.
		if(mCursor != null && !mCursor.isClosed()) {
			CursorAllocationTracker.closedCursor(mCursor);
		}
		if(mCursor != null) mCursor.close(); 
	}
	
	public boolean isClosed() { return original().isClosed(); }

	public String getField(String columnName) { return CursorHelper.getField(original(), columnName); }

	public Set<String> extractColumns() { return CursorHelper.extractColumns(original()); }
	
	public int getPosition() {
		int result;
		if(!mIsModified)
			result = original().getPosition();
		else 
			result = mPosition;			
		return result;
	}
	
	// ----- Cursor modification methods -----
	
	public boolean moveToPosition(int position) {
		boolean moveToPosition;
		if(!mIsModified) {
			moveToPosition = original().moveToPosition(position);
		} else {
			// Negative positions pass through so the cursor can sit before the first row.
			if(position < 0) {
				mPosition = position;
				moveToPosition = original().moveToPosition(position);
			} else if(position >= this.getCount()) {
				moveToPosition = false;
			} else {
				mPosition = position;
				int mappedPosition = mapping.get(position);
				moveToPosition = original().moveToPosition(mappedPosition);
			}
		}
		return moveToPosition;
	}
	
	public boolean moveToNext() {
		boolean moveToNext;
		
		if(!mIsModified) {
			moveToNext = original().moveToNext();
		} else {
			mPosition++;

			// Past the end the position is clamped to the last row and false is returned.
			boolean isWithinBoundaries = true;
			if(mPosition >= this.getCount()) {
				mPosition = this.getCount() - 1;

				isWithinBoundaries = false;
			}
			moveToNext = isWithinBoundaries ? original().moveToPosition(mapping.get(mPosition)) : false;  
		}
		return moveToNext;
	}
	
	// ---------------------------------------------------------------------------------
	
	public void delete(int position) {
		edit();
		
		mapping.remove(position);
		
		// Keeps the position on the same record: at 5, deleting 2 gives 4; deleting the current
		// row 5 moves to 4, the row before it.
		if(position <= mPosition) {
			mPosition--;
		}
	}
	
	public void dragDrop(int from, int to) {
		edit();
		
		// to indexes the list after removal: mapping [0,1,2,3] with dragDrop(0, 2) becomes
		// [1,2,0,3]. The current position is not adjusted.
		int moving = mapping.remove(from);
		mapping.add(to, moving);
	}
	
	protected void edit() {
		if(!isModified()) {
			mIsModified = true;
			
			final int recordCount = original().getCount();
			mapping = new ArrayList<Integer> (recordCount);
			// Starts as identity, so the visible order equals the original until it is changed.
			for (int i = 0; i < recordCount; i++) { mapping.add(i); }
			mPosition = original().getPosition();
		}
	}
	
	public void clearModifications() {
		// clear position
		if(mIsModified && mPosition >= 0) {
			Integer mappedPosition = mapping.get(mPosition);
			if(mappedPosition != null) original().moveToPosition(mappedPosition);
		}
		
		// clear mapping
		mapping = null;
		
		// this flag should be at the end
		mIsModified = false;			
	}

}
