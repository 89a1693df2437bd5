/*
 * Tracks open activities in start order through weak references, so the stack does not keep a
 * destroyed activity alive; the top entry is the current activity.
 */
package com.fentavik.lib.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class ActivityStack {
	
	Stack<WeakReference<Activity>> stack = new Stack<WeakReference<Activity>>();
	
	public Activity currentActivity() {
		WeakReference<Activity> last = stack.isEmpty() ? null : stack.peek();
		return last != null ? last.get() : null;
	}

	public void started(Activity activity) {
		// Activities already finishing are never pushed.
		if( activity == null || activity.isFinishing() )
			return;
		stack.add(new WeakReference<Activity>(activity));
	}

	public void finished(Activity activity) {
		Iterator<WeakReference<Activity>> it = stack.iterator();
		while (it.hasNext()) {
			WeakReference<Activity> ref = it.next();
			Activity saved = ref.get();
			// Entries whose activity has been collected are pruned on the same pass.
			if ( saved == null || saved == activity) {
				it.remove();
			}
		}
	}
	
	public void clear() {
		clearExcept(null);
	}
	
	public void clearExcept(Activity activity) {
		
		// Calls finish on every live activity except the kept one, then empties the stack and
		// pushes the kept one back alone.
		for( WeakReference<Activity> ref : stack ) {
			Activity saved = ref.get();
			if( saved == null || saved == activity ) continue;
			saved.finish();
		}
		stack.clear();
		if( activity != null ) started(activity);
		
	}

	public int size() {
		return stack.size();
	}
}
