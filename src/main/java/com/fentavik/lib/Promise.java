/*
 * Holds a one-shot result: the first set or finish releases waiters blocked in get and await
 * through a PromisedCondition latch. Callbacks registered before resolution sit in three lists
 * that finish fires in a fixed order: thenASAP callbacks inline on the resolving thread, then then
 * callbacks posted together to the app handler, then thenBackground callbacks passed to the
 * background runner; callbacks registered after resolution run at once. PromisedRunnable receives
 * the promise it is attached to, FutureTask and PendingPromise copy another promise's outcome
 * through chainOf, and ProgressStatus relays progress numbers to its listeners.
 */
package com.fentavik.lib;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Promise<T> {

    public interface ProgressStatusListener {
        public void onProgress(ProgressStatus status);
    }

    public static class ProgressStatus {
        protected List<ProgressStatusListener> listeners = new ArrayList<ProgressStatusListener>();

        public long   progress;
        public long   max;
        public String status;
        public boolean isFinished;

        public long percent() {
            // Integer division; 0 when max is not positive or progress exceeds it, e.g. progress 3
            // of max 8 gives 300/8 = 37.
            return max > 0 && progress <= max ? progress * 100/max : 0; 
        }
        
        public void addListener(ProgressStatusListener listener) {
            listeners.add(listener);
        }
        
        public void clearListeners() {
            listeners.clear();
        }
        
        public void notifyListeners() {
            for (ProgressStatusListener listener : listeners) {
                listener.onProgress(this);
            }
        }
    };

    /**
     * prepareRunnable sets the promise when the runnable is registered, so inside run promise() is
     * the promise it was attached to.
     */
    public static abstract class PromisedRunnable<T> implements Runnable {
        private Promise<T> promise;

        public Promise<T> promise() {
            return promise;
        }

        public void setPromise(Promise<T> promise) {
            this.promise = promise;
        }
    }

    public static abstract class PromisedRunnableOnQueue<T> extends PromisedRunnable<T> {
        protected OperationQueue mQueue;

        public PromisedRunnableOnQueue() {
            this(ThisApp.instance().backgroundQueue());
        }

        public PromisedRunnableOnQueue(OperationQueue q) {
            mQueue = q;
        }

        @Override
        public final void run() {
            mQueue.schedule(new Runnable() {

                @Override
                public void run() {
                    internalRun();
                }
            });
        }

        protected abstract void internalRun();

    }
    
    public static abstract class FutureTask<T> extends PromisedRunnable<T> {

        @Override
        public final void run() {
            Promise<T> p = internalRunOnUIThread();
            // The attached promise takes whatever result and success flag the returned promise
            // resolves with.
            promise().chainOf(p);
        }

        protected abstract Promise<T> internalRunOnUIThread();

    }

    public static abstract class PendingPromise<T> extends Promise<T> {

        protected Promise<T> mTaskPromise;
        protected AtomicBoolean          mIsStarted    = new AtomicBoolean(false);

        public Promise<T> taskPromise() {
            return mTaskPromise;
        }
        
        /**
         * The first caller starts the task under the lock and chains this promise to it; later
         * callers get the same task promise, and a promise already resolved, e.g. cancelled,
         * returns itself without starting anything.
         */
        public final Promise<T> kickOff() {
            Promise<T> promise = this;
            if ( !isResolved() ) {
                synchronized (mIsStarted) {
                    boolean wasStarted = mIsStarted.getAndSet(true);
                    if ( !wasStarted ) {
                        mTaskPromise = startTask();
                        chainOf(mTaskPromise);
                    }
                    // A thread that lost getAndSet waits on the lock until mTaskPromise is
                    // assigned.
                    promise = mTaskPromise;
                }
            }
            return promise;
        }
        
        public Promise<T> cancel() {
            // Resolves with null and failure when not yet resolved, so a later kickOff does not
            // start the task.
            if ( !isResolved() ) {
                set(null, false);
            }
            return this;
        }
        
        protected abstract Promise<T> startTask();
        
        /**
         * Starts the task before waiting so a pending promise cannot block forever unstarted; get
         * goes through here too.
         */
        public void awaitSafe() {
            kickOff();
            super.awaitSafe();
        }
        
    }

    /**
     * Both the completion latch and the lock that orders callback registration against finish.
     */
    protected PromisedCondition completed = new PromisedCondition();
    protected T                 _result;
    protected String            _name;
    protected Timing            timing    = new Timing();
    protected List<Runnable>    then      = new ArrayList<Runnable>();
    /**
     * Mirrors the size of then so finish can skip posting when nothing was registered.
     */
    AtomicInteger thenCount = new AtomicInteger();
    protected List<Runnable>    thenImmediate      = new ArrayList<Runnable>();
    protected List<Runnable>    thenBackground      = new ArrayList<Runnable>();
    protected boolean           isSuccess;
    
    /**
     * Longer resolutions log a warning; canBeLong raises the limit for work known to be slow.
     */
    long                        mAllowedDurationMs = 3000;
    int taskNameId = 0;
    protected ProgressStatus    mProgressStatus = new ProgressStatus();
    String                      successMsg;
    String                      errorMsg;
    String                      errorDetailsMsg;
    private boolean             isToastSuccessMsg = true;
    
    // Hook for subclasses; does nothing by default
    public void go() {
    }    
    
    public T get() {
        awaitSafe();
        return _result;
    }

    public Promise<T> set(T result) {
        set(result, true);
        return this;
    }
    
    public void set(T result, boolean success) {
        // Value and flag are stored before finish so callbacks see them; a later call still
        // overwrites both, but callbacks do not fire again.
        _result = result;
        isSuccess = success;
        finish();
    }

    public String name() {
        return _name;
    }
    
    public void setName(String value) {
        _name = value;
    }
    
    public boolean isSuccess() {
        return isSuccess;
    }

    public boolean isResolving() {
        return !completed.isTrue();
    }

    public boolean isResolved() {
        return completed.isTrue();
    }

    public Promise<T> finish() {
        // Only the first caller gets past this check; because registration checks the same flag
        // under this lock, each callback is either already in a list here or runs directly in its
        // register method.
        synchronized(completed) {
            if ( completed.isTrue() ) {
                return this;
            }
            completed.setTrue();
        }
        timing.stop();
        
        if (timing.duration() > mAllowedDurationMs) {
            MightyLog.e("WARNING: Promise [%s] took too long to resolve: %s (%s), result: %s", name(), timing, mAllowedDurationMs, _result);
        }

        for (Runnable r : thenImmediate) {
            r.run();
        }
        // Replaced with a new list rather than cleared.
        thenImmediate = new ArrayList<Runnable>();
        
        // Posted as one runnable only when the app has started and callbacks exist; the posted
        // runnable empties the list after running them.
        if (ThisApp.isStarted() && thenCount.get() > 0) {
            ThisApp.handler().post(then());
        }
        
        for (Runnable r : thenBackground) {
            ThisApp.instance().inBackground(r);
        }
        thenBackground = new ArrayList<Runnable>();
        
        return this;
    }

    public Promise<T> canBeLong(long value) {
        mAllowedDurationMs = value;
        return this;
    }
    
    public Timing timing() {
        return timing;
    }

    public void await() throws InterruptedException {
        // In debug builds on the UI thread outside tests, a wait longer than 50 ms is logged with
        // a stack trace.
        if ( GenericUtils.isDebugBuild() && ThisApp.isUIThread() && !TestHelper.isInTests() ) {
            Timing t = new Timing();
            completed.await();
            if ( t.duration() > 50 ) {
                MightyLog.e("Promise resolved in [%s] on UI thread via Promise\n%s", t, GenericUtils.stacktrace());
            }
        } else {
            completed.await();
        }
    }

    /**
     * An interrupt is printed and swallowed, so this can return before resolution and get then
     * returns whatever _result holds.
     */
    public void awaitSafe() {
        try {
            await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean awaitSafe(long timeoutMs) {
        // False on timeout or interrupt.
        return completed.awaitSafe(timeoutMs);
    }

    public Promise<T> then(PromisedRunnable<T> runnable) {
        return then((Runnable) runnable);
    }

    public Promise<T> then(final Runnable runnable) {
        // Off the UI thread the registration itself is re-posted, so the then list is only touched
        // and run on the UI thread; outside tests the callback is added later, not before this
        // returns.
        if (!ThisApp.isUIThread() && !TestHelper.isInTests()) {
            ThisApp.handler().post(new Runnable() {

                @Override
                public void run() {
                    then(runnable);
                }
            });
            return this;
        }
        if (runnable != null) {
            prepareRunnable(runnable);
            boolean queued;
            synchronized(completed) {
                // Decided under the lock but run outside it, so a callback cannot hold up finish.
                queued = isResolving();
                if (queued) {
                    then.add(runnable);
                    thenCount.incrementAndGet();
                }
            }
            if (!queued) {
                runnable.run();
            }
        }
        return this;
    }
    
    /**
     * Matches the exact object given to then; wrappers built by onSuccess, onFail and thenWeak are
     * different objects and are not found by their inner runnable.
     */
    public void removeThen(Runnable runnable) {
        then.remove(runnable);
        thenCount.decrementAndGet();
    }

    public void thenWeak(Runnable runnable) {
    	// Only a weak reference is kept; if the caller drops the runnable before resolution,
    	// nothing runs.
    	final WeakReference<Runnable> weakRunnable = new WeakReference<Runnable>(runnable);
    	then(new Runnable() {
			@Override
			public void run() {
				Runnable runIt = weakRunnable.get();
				if ( runIt != null ) {
					runIt.run();
				}
			}
		});
    }
    
    // thenBackground is similar to then because executes after promise is resolved
    // but runnable runs in background thread vs. UI
    public Promise<T> thenBackground(Runnable runnable) {
        if (runnable != null) {
            prepareRunnable(runnable);
            boolean queued;
            synchronized(completed) {
                queued = isResolving();
                if (queued) {
                    thenBackground.add(runnable);
                }
            }
            if (!queued) {
                ThisApp.instance().inBackground(runnable);
            }
        }
        return this;
    }
    
    // thenASAP runs the callback before the other callbacks after 'finish()', on the finishing thread
    public Promise<T> thenASAP(Runnable runnable) {
        if (runnable != null) {
            prepareRunnable(runnable);
            boolean queued;
            synchronized(completed) {
                queued = isResolving();
                if (queued) {
                    thenImmediate.add(runnable);
                }
            }
            if (!queued) {
                runnable.run();
            }
        }
        return this;
    }

    public Promise<T> onSuccess(final Runnable onSuccess) {
        if (onSuccess != null) {
            prepareRunnable(onSuccess);
            then(new PromisedRunnable<T>() {

                @Override
                public void run() {
                    // Reads isSuccess when the callback runs, that is after resolution.
                    if (isSuccess) {
                        onSuccess.run();
                    }
                }
            });
        }
        return this;
    }

    public Promise<T> onFail(final Runnable runnable) {
        if (runnable != null) {
            prepareRunnable(runnable);
            then(new PromisedRunnable<T>() {

                @Override
                public void run() {
                    if (!isSuccess) {
                        runnable.run();
                    }
                }
            });
        }
        return this;
    }

    protected void prepareRunnable(Runnable runnable) {
        // Lets a PromisedRunnable reach this promise through promise() when it runs.
        if (runnable instanceof PromisedRunnable) {
            ((PromisedRunnable) runnable).setPromise(this);
        }
    }

    protected Runnable then() {
        return new Runnable() {

            @Override
            public void run() {
                // Runs on the UI thread from the post made in finish, then empties the list.
                for (Runnable r : then) {
                    r.run();
                }
                then.clear();
            }
        };
    }
    
    public int taskNameId() {
        return taskNameId;
    }
    
    public void setTaskTitleId(int value) {
        taskNameId = value;
    }

    public String successMsg() {
        return successMsg;
    }
    
    public void setSuccessMsg(String value) {
        successMsg = value;
    }

    public String errorMsg() {
        return errorMsg;
    }
    
    public void setErrorMsg(String value) {
        errorMsg = value;
    }
    

    public String errorDetailsMsg() {
        return errorDetailsMsg;
    }
    
    public void setErrorDetailsMsg(String value) {
        errorDetailsMsg = value;
    }

    public boolean isToastSuccessMsg() {
        return isToastSuccessMsg;
    }
    
    public void setSuccessMessageToast(boolean value) {
        isToastSuccessMsg = value;
    }

    public void chainOf(final Promise<T> original) {
        // Copies the result and success flag of original into this promise once original resolves,
        // on the resolving thread, so a wait on this promise from the UI thread does not block its
        // own copy; get does not block then.
        final Promise<T> promise = this;
        original.thenASAP(new Runnable() {

            @Override
            public void run() {
                // original is already resolved when thenASAP callbacks run, so get returns at
                // once.
                promise.set(original.get(), original.isSuccess());
            }
        });
    }

    public ProgressStatus progress() {
        return mProgressStatus;
    }
    
    public void reportProgress(long value) {
        // Listeners are called on the reporting thread.
        mProgressStatus.progress = value;
        progress().notifyListeners();
    }
    
    public void reportProgressFinished() {
        // Notifies once more, then drops all listeners, so later reports reach nobody.
        progress().isFinished = true;
        progress().notifyListeners();
        progress().clearListeners();
    }

    public Promise<T> onProgress(ProgressStatusListener listener) {
        progress().addListener(listener);
        return this;
    }
    
}
