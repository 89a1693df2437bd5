/*
 * waitForIdle blocks the caller until a runnable posted to the app handler has run, which means
 * every message queued on that handler before it has been handled.
 */
package com.taltalio.lib;

import android.os.Looper;
import android.os.MessageQueue;

import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;

public class LooperUtils {
	
	protected static boolean _calledAlready = false;
	
	protected static MessageQueue.IdleHandler _handler = new MessageQueue.IdleHandler(){
		public boolean queueIdle(){
			Looper.myLooper().quit();
			return false;
		}
	};
	
	public static void waitForIdle(){
		final Promise<Boolean> success = new Promise<Boolean>();
		ThisApp.handler().post(new Runnable(){
			public void run(){
				success.set(true);
			}
		});
		success.awaitSafe();
	}	
}
