/*
 * Serializes runnables through one reentrant lock; shouldBeCurrentQueue lets code assert that it
 * runs inside run().
 */
package com.fentavik.lib.concurrency;

import java.util.concurrent.locks.ReentrantLock;

public class LockingQueue {

	ReentrantLock lock = new ReentrantLock();
	private boolean isLocked;
	
	public void shouldBeCurrentQueue() {
		if( !isLocked ) 
			throw new RuntimeException("Should be locked.");
	}
	
	public void run(Runnable runnable) {
		lock.lock();
		try {
			isLocked = true;
			runnable.run();
		} finally {
			// Cleared in finally, so an exception from the runnable still resets the flag and
			// releases the lock.
			isLocked = false;
			lock.unlock();
		}
	}
}
