/*
 * Thread pools whose threads are SafeThreads at a chosen priority, each recorded with a tag so
 * running code can ask which pool it belongs to. After a task, if none are waiting,
 * onFinishedAllTasks is posted to the UI thread.
 */
package com.fentavik.lib;

import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SimpleThreadExecutor extends ThreadPoolExecutor {

	public SimpleThreadExecutor(int priority, String tag) {
		this(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, createQueue(), threadFactory(priority, tag));
	}
	
	/**
	 * Core size stays 1, and threads beyond the core start only once the 50-slot queue is full;
	 * with it full and all threads busy, submissions are rejected.
	 */
	public SimpleThreadExecutor(int priority, int maxPoolSize, String tag) {
		this(poolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, createQueue(), threadFactory(priority, tag));
	}

	static int poolSize = 1;
	static int maxPoolSize = 1;
	static long keepAliveTime = 10;
	public SimpleThreadExecutor(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, threadFactory);
	}

	private static BlockingQueue<Runnable> createQueue() {
		return new ArrayBlockingQueue<Runnable>(50);
	}

	private static ThreadFactory threadFactory(final int priority, final String tag) {
		return new ThreadFactory() {
			
			@Override
			public Thread newThread(Runnable r) {
				Thread th =  new SafeThread(r);
				th.setPriority(priority);
				synchronized (_threadGroups) {
					_threadGroups.put(th, tag);
				}
				return th;
			}
		};
	}
	
	/**
	 * Weak keys let finished threads drop out; access is synchronized because WeakHashMap is not
	 * thread-safe.
	 */
	static WeakHashMap<Thread, String> _threadGroups = new WeakHashMap<Thread, String>();
	public static String getCurrentThreadGroup() {
		Thread th = Thread.currentThread();
		synchronized (_threadGroups) {
			return _threadGroups.get(th);
		}
	}
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// An empty queue does not mean other threads are idle, so the hook may run more than once.
		if(getQueue().size() == 0) {
			ThisApp.onUIThread("Finished all executor tasks", new Runnable() {
				@Override
				public void run() {
					onFinishedAllTasks();
				}
			});
		}
	}
	protected void onFinishedAllTasks() {
	}
}
