/*
 * Collapses repeated change callbacks into one run per tag: between start() and end(), add() keeps
 * only the first Runnable for each tag, and end() runs the kept ones and clears them. Outside that
 * window add() runs the task at once. All state is static and shared.
 */
package com.fentavik.grocery.db;

import com.fentavik.lib.MightyLog;

import java.util.HashMap;

public class DataSetChangeTracker {
	
	protected static boolean _isCollectingChanges = false;
	protected static HashMap<Object, Runnable> _changes = new HashMap<Object, Runnable>();
	
	
	public static void start() {
    	String tag = "refresh";
        MightyLog.d(tag, "Started DataSetChangeTracker");
		_isCollectingChanges = true;
	}

	public static void end() {
		MightyLog.d("refresh", "Finished collecting change handler listeners");
		
		// The flag is cleared before running, so a task that calls add() runs at once instead of
		// changing the map during the loop.
		_isCollectingChanges = false;
		for(Runnable r : _changes.values()) {
			r.run();
		}
		_changes.clear();
		MightyLog.d("refresh", "Finished Running change listeners in DataSetChangeTracker");
	}
	
	
	public static void add(Object tag, Runnable task) {
		// Null tags share the key "empty", so a batch keeps only one null-tagged task.
		if(tag == null) tag = "empty";
		if(!_isCollectingChanges) {
			MightyLog.d("refresh", "Running change listener immediately: " + tag.toString());
			task.run();
		}
		else if(!_changes.containsKey(tag)) {
			MightyLog.d("refresh", "  Adding new change listener for execution, tag = " + tag.toString() + ", totalObservers: " + DataSet._observerCount);
			_changes.put(tag, task);
		}
		else {
			MightyLog.d("refresh", "  Ignoring existing change listener for execution, tag = " + tag.toString() + ", totalObservers: " + DataSet._observerCount);
		}
	}
}
