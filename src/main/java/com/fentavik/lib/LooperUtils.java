/*
 * waitForIdle only blocks the calling thread for a fixed 300 ms.
 */
package com.fentavik.lib;

import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;

public class LooperUtils {
	
	protected static boolean _calledAlready = false;
	
	/**
	 * Idle handler that quits the current thread's Looper once its queue runs empty; returning
	 * false removes it after that first call.
	 */
	protected static MessageQueue.IdleHandler _handler = new MessageQueue.IdleHandler() {
		@Override
		public boolean queueIdle() {
		    Looper.myLooper().quit();
		    return false;
		}
	};

	public static void waitForIdle() {
		SystemClock.sleep(300);
	}
	
}
