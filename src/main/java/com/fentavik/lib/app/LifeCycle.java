/*
 * Base publisher for lifecycle events, where followers are themselves LifeCycle objects, so events
 * cascade down a tree. Each on* method first forwards the event to every follower, then updates
 * its own created, started or resumed flag. Followers join through addFollower, addTopFollower or
 * subscribeTo, and the batch methods also accept a LifeCycleProvider and unwrap it.
 */
package com.fentavik.lib.app;

import android.content.res.Configuration;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LifeCycle {

	public interface LifeCycleProvider {
		public LifeCycle lifeCycle();
	}
	
	/**
	 * Insertion-ordered; addTopFollower rebuilds it so one entry comes first.
	 */
	final Set<LifeCycle> mFollowers = new LinkedHashSet<LifeCycle>();
	
	boolean mCreated;
	boolean mStarted;
	boolean mResumed;
	
	public boolean isCreated() {
		return mCreated;
	}
	
	public boolean isStarted() {
		return mStarted;
	}
	
	public boolean isResumed() {
		return mResumed;
	}
	
	/**
	 * Iterating a snapshot lets a follower add or remove followers during an event without a
	 * ConcurrentModificationException.
	 */
	protected Set<LifeCycle> followersCopy() {
		return new HashSet<LifeCycle>(mFollowers);
	}
	
	public void onCreate() {
		for( LifeCycle listener : followersCopy() )
			listener.onCreate();
		// The flag is set only after the followers are handled, so during onCreate a follower
		// still sees isCreated() false on this publisher.
		mCreated = true;
	}

	public void onDestroy() {
		for( LifeCycle listener : followersCopy() )
			listener.onDestroy();
		// After destroy the publisher has no followers, so a later onCreate reaches nobody until
		// followers are added again.
		mFollowers.clear();
		mCreated = false;
	}

	public void onStart() {
		for( LifeCycle listener : followersCopy() )
			listener.onStart();
		mStarted = true;
	}

	public void onStop() {
		for( LifeCycle listener : followersCopy() )
			listener.onStop();
		mStarted = false;
	}

	public void onResume() {
		for( LifeCycle listener : followersCopy() )
			listener.onResume();
		mResumed = true;
	}

	public void onPause() {
		for( LifeCycle listener : followersCopy() )
			listener.onPause();
		mResumed = false;
	}
	
	public void onNewIntent() {
		Set<LifeCycle> followersCopy = followersCopy();
		for( LifeCycle listener : followersCopy )
			listener.onNewIntent();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		for( LifeCycle listener : followersCopy() )
			listener.onConfigurationChanged(newConfig);
	}

	/**
	 * Counts the publishers that currently hold this object as a follower; in debug builds a
	 * second subscription throws.
	 */
	int mSubscriptions = 0;
	protected void onSubscribed(LifeCycle lifeCycle) {
		++ mSubscriptions;
		if (GenericUtils.isDebugBuild()) {
			if (mSubscriptions > 1)
				throw new RuntimeException("LifeCycle follower should not subscribe more than once.");
		}
	}
	
	protected void onUnsubscribed(LifeCycle lifeCycle) {
		-- mSubscriptions;
	}
	
	public void addFollower(LifeCycle listener) {
		// Null and already present listeners are ignored, so the count is not raised twice for one
		// publisher.
		if( listener != null && !mFollowers.contains(listener) ) {
			mFollowers.add(listener);
			listener.onSubscribed(this);
		}
	}
	
	public void addTopFollower(LifeCycle listener) {
		if( listener != null ) {
			// Removing first lets a repeat call move the listener to the front; its count goes
			// down and back up.
			removeFollower(listener);
			// LinkedHashSet cannot insert at the front, so the set is rebuilt with the listener
			// first.
			Set<LifeCycle> copy = new LinkedHashSet<LifeCycle>(mFollowers);
			mFollowers.clear();
			mFollowers.add(listener);
			mFollowers.addAll(copy);
			listener.onSubscribed(this);
		}
	}
	
	public void addFollowers(Object[] followers) {
		// Entries that are neither a LifeCycle nor a provider are silently skipped.
		for( Object o : followers ) {
			if( o instanceof LifeCycleProvider )
				o = ((LifeCycleProvider)o).lifeCycle();
			if( o instanceof LifeCycle )
				addFollower((LifeCycle)o);
		}
	}
	
	public void removeFollower(LifeCycle listener) {
		if( listener != null && mFollowers.contains(listener) ) {
			mFollowers.remove(listener);
			listener.onUnsubscribed(this);
		}
	}
	
	public void removeFollowers(Object[] followers) {
		for( Object o : followers ) {
			if( o instanceof LifeCycleProvider )
				o = ((LifeCycleProvider)o).lifeCycle();
			if( o instanceof LifeCycle )
				removeFollower((LifeCycle)o);
		}
	}

	/**
	 * Makes this object a follower of o, the reverse direction of addFollower.
	 */
	public void subscribeTo(Object o) {
		if( o instanceof LifeCycleProvider )
			o = ((LifeCycleProvider)o).lifeCycle();
		if( !(o instanceof LifeCycle) ) {
			MightyLog.e("Object does not offer LifeCycle: %s via LifeCycle", o);
			return;
		}
		LifeCycle publisher = ((LifeCycle)o);
		publisher.addFollower(this);
	}
}
