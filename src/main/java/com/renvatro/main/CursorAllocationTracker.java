/*
 * Counts cursors opened and closed through static calls. While isDebugCursorsAllocation is on, it
 * also records the stack trace of each opened cursor so printAllocations can log those still open.
 */
package com.renvatro.main;

import android.database.Cursor;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;

import java.util.HashMap;
import java.util.Map;

public class CursorAllocationTracker {
	public static int openCursors = 0;
	public static boolean isDebugCursorsAllocation = false;
	static final Map<Cursor, String> cursorAllocations = new HashMap<Cursor, String>();
	
	public static void openedCursor(Cursor c) {
		openCursors++;
		if (isDebugCursorsAllocation) {
			cursorAllocations.put(c, GenericUtils.stacktrace());
		}
	}
	public static void closedCursor(Cursor c) {
		openCursors--;
		if (isDebugCursorsAllocation) {
			cursorAllocations.remove(c);
		}
	}
	public static void printAllocations() {
		int counter = 1;
		// Only cursors opened while the flag was on and not yet closed are listed.
		for (String stacktrace : cursorAllocations.values()) {
			MightyLog.e("--- %d ---\n%s", counter++, stacktrace);
		}
	}

}
