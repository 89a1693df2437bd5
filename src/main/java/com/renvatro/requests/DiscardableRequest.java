/*
 * Carries two flags that the work and its caller share across threads. run() returns the promise,
 * the running work sets the started flag as it begins, and either side can set the discarded flag.
 * Neither flag is ever cleared, so a request is used once: after discard() it stays discarded.
 */
package com.renvatro.requests;

import com.fentavik.lib.Promise;

/**
 * A load that a newer one can supersede: run() builds its promise, the work marks start() when it
 * begins querying, and discard() tells it (and whoever awaits it) to drop its result.
 */
public abstract class DiscardableRequest<T> {

	/**
	 * Volatile, because the flag is written on one thread and read on another with no lock.
	 */
	private volatile boolean _started;
	private volatile boolean _discarded;

	public abstract Promise<T> run();

	public void start() {
		_started = true;
	}

	public boolean isStarted() {
		return _started;
	}

	public void discard() {
		_discarded = true;
	}

	public boolean isDiscarded() {
		return _discarded;
	}
}
