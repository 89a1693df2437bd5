/*
 * Keeps only the latest of a series of promises. Each add() replaces the pending one; when the
 * latest resolves it becomes promise() and each weakly held then-runnable is run with it.
 */
package com.fentavik.lib.concurrency;

import com.fentavik.lib.Promise;

import java.util.WeakHashMap;

public class PromiseQueue<T> {

	Promise<T> mPromise;
	public Promise<T> promise() {
		return mPromise;
	}
	
	Promise<T> mNextPromise;
	Runnable mNextThen;
	
	public boolean isBusy() {
		return mNextPromise != null;
	}
	
	public void add(final Promise<T> promise) {
		
		// Detaching the old callback keeps a superseded promise from delivering.
		if( mNextPromise != null )
			mNextPromise.removeThen(mNextThen);
		
		// Null or already resolved promises are delivered at once, which also clears the pending
		// state.
		if( promise == null || promise.isResolved() ) {
			onResolved(promise);
			return;
		}
		
		mNextPromise = promise;
		mNextThen = new Runnable() { @Override public void run() { 
			if( this == mNextThen ) // Ignore promises superseded by a later add()
				onResolved(promise); 
		}};
		mNextPromise.then(mNextThen);
		
	}
	
	/**
	 * Weak keys drop a runnable once nothing else references it, so callers must keep their own
	 * reference.
	 */
	WeakHashMap<Runnable,Long> mThenRunnables = new WeakHashMap<Runnable,Long>();
	public void thenWeak(Runnable runnable) {
		mThenRunnables.put(runnable, 1L);
	}
	
	public void clearThen() {
		mThenRunnables.clear();
	}

	@SuppressWarnings("unchecked")
	protected void onResolved(Promise<T> promise) {
		
		mPromise = promise;
		mNextPromise = null;
		mNextThen = null;
		
		for( Runnable r : mThenRunnables.keySet() ) {
			prepareRunnable(r, promise);
			r.run();
		}
		
	}

	@SuppressWarnings("unchecked")
	private void prepareRunnable(Runnable r, Promise<T> promise) {
		
		// PromisedRunnable instances receive the resolved promise before they run.
		if( r instanceof Promise.PromisedRunnable )
			((Promise.PromisedRunnable<T>)r).setPromise(promise);
		
	}

}
