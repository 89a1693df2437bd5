/*
 * Records open cursors together with the stack trace captured when each one was registered, so
 * that leaked cursors can be listed. Callers register a cursor with opened and remove it with
 * closed. status builds a numbered report headed by the count and the ORM's undo depth, and
 * showStatusInLog writes that report one line at a time. Every access to the shared list is
 * synchronized on the list itself.
 */
package com.fentavik.grocery.db;

import android.database.Cursor;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.lib.MightyLog;

import java.util.ArrayList;

// ResourceAllocationTracker is a container for open resources.
// Resources that were allocated but never released stay here together with
// the stack trace of the place where they were allocated.

public class ResourceAllocationTracker {
	/**
	 * This list is shared across the whole process and is the lock object for every method.
	 */
	protected static ArrayList<AbsResourceRecord> _openResources = new ArrayList<AbsResourceRecord>();
	
	public static void clear() {
		synchronized(_openResources) {
			_openResources.clear();
		}
	}
	
	public static int size() {
		synchronized(_openResources) {
			return _openResources.size();
		}
	}
	
	public static String status() {
		// The header comes first; each record then appends its own block, starting with a newline.
		StringBuffer result = new StringBuffer("Open resources: " + size() + ", undo size: " + TaltaLioApp.orm().getUndoDepth());
		synchronized(_openResources) {
			int index = 1;
			for (AbsResourceRecord r: _openResources) {
				r.appendStatus(index, result);
				++index;
			}
		}
		
		return result.toString();
	}
	
	public static void showStatusInLog() {
		for (String s: status().split("\n"))
			MightyLog.dd("always", s);
	}
	
	public static void opened(String comment, Object c) {
		synchronized(_openResources) {
			// Only Cursor instances are recorded; anything else, including null, is ignored
			// without notice.
			if (c instanceof Cursor) 
				_openResources.add(new OpenCursorRecord(comment, (Cursor) c));
		}
	}
	
	public static void closed(Object c) {
		synchronized(_openResources) {
			ArrayList<AbsResourceRecord> deleted = new ArrayList<AbsResourceRecord>();
			// Collects the matches first and removes them afterwards, because removing inside the
			// for-each would throw ConcurrentModificationException. A cursor registered twice
			// loses both records.
			for (AbsResourceRecord r: _openResources) {
				if (r.isWrapperFor(c))
					deleted.add(r);
			}
			for (AbsResourceRecord r: deleted) {
				_openResources.remove(r);
			}
		}
	}

	abstract static class AbsResourceRecord {
		protected String _comment;
		protected StackTraceElement[] _stacktrace;
		
		public AbsResourceRecord(String comment) {
			_comment = comment;
			// The trace is taken in the constructor, so it includes this constructor's own frames
			// above the call to opened.
			_stacktrace = Thread.currentThread().getStackTrace(); 
		}
		
		abstract protected String getResourceName();
		public abstract boolean isWrapperFor(Object c);
		
		/**
		 * Writes, for example, "\n1. Cursor: comment\n" followed by one frame per line.
		 */
		public void appendStatus(int index, StringBuffer result) {
			result.append("\n");
			result.append(index + ". " + getResourceName() + ": ");
			result.append(_comment);
			result.append("\n");
			result.append(getStackTrace());
			result.append("\n");
		}
		
		String getStackTrace() {
			StringBuilder result = new StringBuilder();
			for (StackTraceElement e: _stacktrace) {
				result.append(e.toString());
				result.append("\n");
			}
			return result.toString();
		}
		
	}

	static class OpenCursorRecord extends AbsResourceRecord {
		
		protected Cursor _cursor;
		
		@Override
		protected String getResourceName() {
			return "Cursor";
		}

		public OpenCursorRecord(String comment, Cursor c) {
			super(comment);
			_cursor = c;
		}
		
		@Override
		public boolean isWrapperFor(Object c) {
			// Matches by equals on the stored cursor.
			return (c instanceof Cursor) && _cursor.equals(c);
		}
	}
	
}
