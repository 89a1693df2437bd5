/*
 * Application subclass that publishes its instance through a promise, remembers the UI threads and
 * the resumed activity, and routes work onto the main handler. postOnUIThread wraps tasks in
 * TimeTrackingRunnable, which logs any run over UI_THREAD_ALLOWANCE_MS. Once the heartbeat has
 * run, tasks are queued instead, and the heartbeat releases them one at a time, only when the UI
 * thread is not lagging and no released task is unfinished. The empty hooks are there for
 * subclasses to override.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fentavik.lib.app.ActivityStack;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class ThisApp extends Application {	
	public static final int UI_THREAD_ALLOWANCE_MS = 500; // 500ms.   
	/**
	 * Resolved in onCreate and replaced with a fresh unresolved promise in onTerminate, so
	 * isStarted() turns false and instance() blocks again.
	 */
	private static Promise<ThisApp> mInstancePromise=new Promise<ThisApp>();
	protected static Set<Thread> _uiThreads=new HashSet<Thread>();
	protected static ConcurrentLinkedQueue<Runnable> _delayableRunnables=new ConcurrentLinkedQueue<Runnable>();
	/**
	 * True from when the heartbeat posts a queued task until that task's onFinished; while it is
	 * true, no other queued task is posted.
	 */
	protected static boolean _isRunningDelayableRunnable=false;	
	private static boolean _heartbeatRunning=false;
	protected static ActivityStack mActivityStack=new ActivityStack();
	
	protected final Timing mStarted=new Timing();	
	private Handler mHandler;
	WeakReference<Activity> mCurrentActivity=null;
	
	protected Runnable _heartbeat = new Runnable() {
		Timing t = new Timing();
		
		@Override
		public void run() {
			_heartbeatRunning=true;
			boolean overloaded=false;
			
			// t was restarted on the previous pass, so its duration is the gap between two
			// heartbeat passes, and a gap above 500 ms means the looper was busy.
			if (t.duration() > UI_THREAD_ALLOWANCE_MS) {
				MightyLog.i("Heartbeat: Delayed for "+t.toString());
				overloaded=true; 
			}
			
			// t is restarted before the repost, so the next pass measures from here; the repost
			// keeps the heartbeat running.
			t.start();
			handler().post(this);
			
			// At most one queued task is released per pass, and none on a lagging pass, so queued
			// work does not pile onto a busy UI thread.
			if (!overloaded && !_isRunningDelayableRunnable) {
				Runnable timeTrackingRunnable=_delayableRunnables.poll();
				if (timeTrackingRunnable != null) {
					_isRunningDelayableRunnable=true;
					handler().post(timeTrackingRunnable);
				}
			}
		}
	};
                
    protected final OperationQueue mBackgroundQueue=new OperationQueue();

	@Override
	public void onCreate() {
		// The handler and the promise are set first so that instance() and handler() resolve at
		// once for anything called later in this method.
		mHandler = new MightyHandler();
		
		mInstancePromise.set(this);

		MightyLogger logger = MightyLogger.instance(); 		
		MightyLogger.setAppCode(Rx.about().appCode());
		logger.setFormatter(new DetailedLogFormatter());
		logger.setIsPrintLogs(GenericUtils.isDebugBuild());
		logger.setLevel("debug");
		
		MightyLog.i("Application started. %s", TestHelper.isUnderTests()?"TESTS":"");
		
		super.onCreate();
		
		_uiThreads.add(Thread.currentThread());
		
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {}
	}

	@Override
	public void onTerminate() {
		MightyLog.i("Application: onTerminate");
		mInstancePromise = new Promise<ThisApp>();
		mHandler = null;
		super.onTerminate();
	}

	public void onEnterTests() {}
	public void onExitTests() {}
	
	public static boolean isStarted() {
		return mInstancePromise.isResolved();
	}

	/**
	 * Waits up to 10 seconds for the application instance to be set.
	 */	
	public static ThisApp instance() {
		ThisApp instance = null;
		
		try {
			mInstancePromise.awaitSafe(TimeUnit.SECONDS.toMillis(10));
			instance = mInstancePromise.get();			
		} catch (Exception e) {
			// Any failure of the wait or the lookup is logged and rethrown as an unchecked
			// exception.
			MightyLog.i("ThisApp.instance() could not be resolved. Is there application.name in Manifest?");
			throw new RuntimeException(e);
		}
	
		return instance;
	}
		
	public static Context context() {
		return instance().getApplicationContext();
	}

	public static Handler handler() {
		return instance().mHandler;
	}
	
	public static String string(int resId) {
		return context().getResources().getString(resId);
	}
		
	public Activity activity() {
		return (mCurrentActivity==null)?null:mCurrentActivity.get();
	}
	
	public void onResume(Activity activity) {
		mCurrentActivity = new WeakReference<Activity>(activity);
	}
	
	public void onPause(Activity activity) {
		// The reference is cleared only when the paused activity is the one last resumed, or that
		// one has been collected, so a late onPause from an older activity leaves the newer one in
		// place.
		if (mCurrentActivity != null) {
			Activity currentActivity=mCurrentActivity.get();
			if ((currentActivity==null)||(currentActivity == activity)) {
				mCurrentActivity = null;
			}
		}
	}
	
	public Timing started() { return mStarted; }
	
	public void onException(Thread thread, Throwable e) {}
	public void trackException(String userMsg, Throwable e) {}
	public String onSendEmailToServer(String errorReport, String fullSubject, String usageScenario) { return errorReport; }
	public void onSendErrorReport(String errorReport) {}
	public boolean isSendUsageScenarioInEmail() { return true; }
	public int unhandledExceptionErrorMsgId(String errorReport) {
		return Rx.r().msg_please_share_error_report_id();
	}
	public boolean isATM() { return false; }
	public void setATM(boolean value) {}	
	public void fixKeyboardPan(Activity pActivity) {}
	public String getResourceUsageForLog() { return null; }
	public SimpleDateFormat getDateFormat() { return new SimpleDateFormat("HH:mm", Locale.getDefault()); }
	
	public void exit(final Activity activity) {
		// The activity is finished first; a later handler pass opens the home screen, and a pass
		// after that kills the process.
		activity.finish();

		handler().post(new Runnable() {
			@Override
			public void run() {
			    Intent i = new Intent(Intent.ACTION_MAIN);
			    i.addCategory(Intent.CATEGORY_HOME);
			    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    activity.startActivity(i);
			    
				handler().post(new Runnable() {
					@Override
					public void run() {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
			    
		}});
	}
		
    public static boolean isUIThread() {
    	return _uiThreads.contains(Thread.currentThread());
    }
    
    public static void shouldBeUIThread() {   
    	if (!isUIThread()) {
    		throw new RuntimeException("This should be called from UI thread only."); 			
    	}
    }

    public static void shouldNotBeUIThread() {
    	if (isUIThread()) {
    		throw new RuntimeException("This should NOT be called from UI thread."); 			
    	}
    }
        
    public static void resetThreadForTests() {
    	// Adds the calling thread to the UI set, so a test thread passes shouldBeUIThread and
    	// onUIThread runs tasks inline on it.
    	_uiThreads.add(Thread.currentThread());    	
    }
    
	public static void postOnUIThread(String taskName, Runnable r) {
		if (r != null) {
			Runnable timeTrackingRunnable=new TimeTrackingRunnable(taskName, r);
			// Before the heartbeat has run, tasks are posted straight to the handler; after that
			// they wait in the queue for the heartbeat to release them.
			if (_heartbeatRunning) {
				_delayableRunnables.add(timeTrackingRunnable);
			} else {
				handler().post(timeTrackingRunnable);
			}
		}
	}

	public static void onUIThread(String taskName, Runnable r) {
		if (r != null) {
			// On a UI thread the task runs at once and synchronously; otherwise it is posted,
			// possibly through the heartbeat queue.
			if (isUIThread()) {
				Runnable timeTrackingRunnable=new TimeTrackingRunnable(taskName, r);
				timeTrackingRunnable.run();
			} else {
				ThisApp.postOnUIThread(taskName, r);
			}
		}
	}
	
	protected static class TimeTrackingRunnable implements Runnable {
		static Timing runnableTiming=new Timing();
		private Runnable r;
		private String taskName;
		
		public TimeTrackingRunnable(String taskName, Runnable r) {
			this.r=r;
			this.taskName=taskName;
		}
		
		public void run() {
			runnableTiming.start();
			try {
				r.run();
				// onFinished is reached only when r returns normally, while the duration check in
				// finally runs either way.
				onFinished();
			} finally {
				if (runnableTiming.duration() > UI_THREAD_ALLOWANCE_MS) { 
					MightyLog.i(String.format("Benchmark: %s: took "+runnableTiming.toString(), taskName));
				}
			}
		}
		
		public void onFinished() {
			ThisApp._isRunningDelayableRunnable=false;
		}
	}	
	
	public static class DetailedLogFormatter extends MightyLogger.LogFormatter {
		@Override
		public String formatLogRecord(String msg) {
			String params = DebugUtils.debugger().getResourceUsage();
			
			// threadId, isPrinting and mCurrentTimeMs are inherited from LogFormatter; the
			// date-time prefix is added only when the record is not being printed.
			String report=String.format("%d; %s (%s)", 
					threadId, msg, params);
			
			if (!isPrinting) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String when = dateFormatter.format(new Date(mCurrentTimeMs));
				report = when +"; "+report;
			}
			
			return report;
		}
	}

	public static void testMemoryLeaks() {
		int memoryLeaks = 0;
		
		// Counts entries whose runnable has not yet been garbage collected, which the log reports
		// as potential leaks.
		for (WeakReference<Runnable> r: MightyHandler.currentRunnables) {
			if (r.get() != null) {
				memoryLeaks++;
			}
		}
		
		MightyLog.i("ThisApp: Potential memory leaks: "+memoryLeaks);
		MightyLog.i(MemoryAllocation.tracker().details());		
	}

	public OperationQueue backgroundQueue() {
		return mBackgroundQueue;		
	}
	
	public <T> Promise<T> inBackground(OperationQueue.BackgroundRunnable<T> runnable) {
		return mBackgroundQueue.run(runnable);
	}

	public PromisedCondition inBackground(Runnable runnable) {
		return mBackgroundQueue.schedule(runnable);
	}

	public static ActivityStack activityStack() {
		return mActivityStack;
	}
}
