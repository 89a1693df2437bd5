/*
 * Keeps the listeners that an Activity's lifecycle is forwarded to: the owning activity calls
 * onStart, onResume, onPause and onStop here, and each call reaches every registered listener in
 * registration order. A listener is held at most once. A listener registered with
 * unregisterOnceCompleted is also noted in a second list and is dropped from the main list right
 * after it has received onStop.
 */
package com.fentavik.lib;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Forwards PAUSE, START, RESUME and STOP states of an Activity to registered listeners.
 */
public class ActivityStateListeners {

	/**
	 * Accepts listeners for activity state changes.
	 */
	public static interface OnActivityStateProvider {
	    public void registerStateListener(OnActivityStateListener listener);
	    public void unregisterStateListener(OnActivityStateListener listener);
	}
	
	/**
	 * Performs actions when screen is paused and resumed.
	 */
	public static interface OnActivityStateListener {
	    public void onResume();
	    public void onPause();
	    public void onStart();
	    public void onStop();
	}
	
	/**
	 * Empty implementation, so a subclass overrides only the callbacks it needs.
	 */
	public static class SimpleActivityStateListener implements OnActivityStateListener {
		public void onResume() {}
		public void onPause() {}
		public void onStart() {}
		public void onStop() {}
	}
	
	
	protected ArrayList<OnActivityStateListener> _listeners = new ArrayList<OnActivityStateListener>();
	protected ArrayList<OnActivityStateListener> _unregisterOnStopListeners = new ArrayList<OnActivityStateListener>();
	
	/**
	 * Used here only to name the activity in the resume log line.
	 */
	private Activity _activity;
	
	public ActivityStateListeners(Activity activity) {
		_activity = activity;
	}
	
	public void registerListener(OnActivityStateListener listener) {
		registerListener(listener, false);
	}

	public void unregisterListener(OnActivityStateListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Registering an existing listener again does not add it twice. Passing true also marks an
	 * earlier plain registration for removal, and a later call with false does not clear that
	 * mark.
	 */
	public void registerListener(OnActivityStateListener listener, boolean unregisterOnceCompleted) {
		if (!_listeners.contains(listener)) {
			_listeners.add(listener);
		}
		if (unregisterOnceCompleted) {
			if (!_unregisterOnStopListeners.contains(listener)) {
				_unregisterOnStopListeners.add(listener);
			}
		}
	}
	
	public void onResume() {
		MightyLog.i("Resuming activity: " + _activity.getClass().getSimpleName());
		
		// Listeners must not register or unregister from inside a callback, because changing the
		// list during the for-each throws ConcurrentModificationException.
		for (OnActivityStateListener l:_listeners) l.onResume();
	}

	public void onPause() {
		for (OnActivityStateListener l:_listeners) l.onPause();
	}

	public void onStart() {
		for (OnActivityStateListener l:_listeners) l.onStart();
	}
	
	public void onStop() {
		for (OnActivityStateListener l:_listeners) l.onStop();
		
		// Removal runs after all onStop calls, so marked listeners still get onStop and the list
		// is not changed while it is being iterated. Clearing the marks keeps them from carrying
		// over to the next registration.
		for (OnActivityStateListener l:_unregisterOnStopListeners) _listeners.remove(l);
		_unregisterOnStopListeners.clear();
	}
}
