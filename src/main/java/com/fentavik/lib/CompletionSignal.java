/*
 * Wraps a CountDownLatch so threads can block until complete() has been called as many times as
 * the count. startIfCompleted swaps in a fresh single-count latch once the old one reaches zero,
 * so the object can be reused.
 */
package com.fentavik.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompletionSignal {
	private CountDownLatch _completed;
	
	public CompletionSignal() {
		this(1);
	}
	
	public CompletionSignal(int count) {
		_completed = new CountDownLatch(count);
	}
	
	public boolean isCompleted() {
		return (_completed.getCount() <= 0);
	}
	
	public void complete() {
		if (!isCompleted()) {
			_completed.countDown();
		}		
	}
	
	/**
	 * Returns true once the count reaches zero, or false if the waiting thread is interrupted.
	 */
	public boolean await() {
		boolean result = false;
		try {
			_completed.await();
			result = true;
		} catch (InterruptedException e) {
			MightyLog.i("WARNING: CompletionSignal.interrupted 1: " + GenericUtils.getStacktrace(e));
		}		
		return result;
	}
	
	public void await(long waitSeconds) {
		try {
			// A timeout and a completion look the same to the caller; isCompleted tells them
			// apart.
			_completed.await(waitSeconds, TimeUnit.SECONDS);			
		} catch (InterruptedException e) {
			MightyLog.i("WARNING: CompletionSignal.interrupted 2: " + GenericUtils.getStacktrace(e));
		}
	}
	
	public void startIfCompleted() {
		if (isCompleted()) {
			_completed = new CountDownLatch(1);
		}
	}

}
