/*
 * Runs tasks one at a time on a single worker thread fed from a bounded queue, and tells callers
 * when a task or the whole backlog is done. schedule runs a task inline when already on this
 * queue's worker, otherwise enqueues it followed by a marker task whose PromisedCondition turns
 * true once the task has run. A marker that finds the queue empty runs the finalizers registered
 * from the worker. setIsIgnoreQueue switches to running tasks directly on the calling thread; the
 * switch itself is queued so earlier tasks finish first, and queueLock keeps enqueuing from
 * interleaving with it.
 */
package com.fentavik.lib;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OperationQueue {

    public static final int QUEUE_CAPACITY = 100;

    /**
     * Task whose promise finishes once internalRun returns or throws.
     */
    public abstract static class BackgroundRunnable<T> implements Runnable {

        /**
         * Finished in run's finally block, so waiters are released even when internalRun throws;
         * the exception still reaches the worker thread.
         */
        private Promise<T> mPromise = new Promise<T>();
        protected String   mName;

        public BackgroundRunnable(String name) {
            mName = name;
            mPromise.setName(name);
        }

        public String name() {
            return mName;
        }

        public Promise<T> promise() {
            return mPromise;
        }

        @Override
        public final void run() {
            try {
                internalRun();
            } finally {
                promise().finish();
            }
        }

        protected abstract void internalRun();
    }

    /**
     * Records its owning queue so isCurrentQueue can tell whether code runs on this queue's worker
     * or another queue's.
     */
    protected static class OperationQueueThread extends Thread {

        OperationQueue mQueue;

        public OperationQueueThread(Runnable runnable, OperationQueue q) {
            super(runnable);
            mQueue = q;
        }

        public OperationQueue queue() {
            return mQueue;
        }
    }

    protected Set<Runnable> mFinalizers = new HashSet<Runnable>();
    protected ThreadPoolExecutor mExecutor;
    protected BlockingQueue<Runnable> mQueue;

    /**
     * One core and one maximum thread keep tasks strictly in submission order.
     */
    protected final int POOL_SIZE = 1;
    protected final int MAX_POOL_SIZE = 1;
    protected final long KEEP_ALIVE_TIME = 10;

    private boolean mIsIgnoreQueue;

    public OperationQueue() {
        mQueue = createInternalQueue();
        mExecutor = new ThreadPoolExecutor(
            POOL_SIZE,
            MAX_POOL_SIZE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, mQueue, threadFactory());
    }
    
    protected BlockingQueue<Runnable> createInternalQueue() {
    	// Each scheduled task takes two slots, task plus marker, so about 50 pending schedule
    	// calls fill 100 slots; once full, the executor's default policy throws
    	// RejectedExecutionException.
    	return new ArrayBlockingQueue<Runnable>(100);
    }
    
    protected ThreadFactory threadFactory() {
    	final OperationQueue queue = this;
    	return new ThreadFactory() {
            
    		@Override
            public Thread newThread(Runnable r) {
                Thread th = new OperationQueueThread(r, queue);
                th.setPriority(Thread.NORM_PRIORITY);
                return th;
            }

        };
    }

    public int getPendingTaskCount() {
        return mQueue.size();
    }

    public boolean isEmpty() {
        // Counts only waiting tasks; the task currently running is not included.
        return mQueue.size() <= 0;
    }

    public boolean isIgnoreQueue() {
        return mIsIgnoreQueue;
    }

    public PromisedCondition setIsIgnoreQueue(boolean value) {
        PromisedCondition p = setIsIgnoreQueuePromise(value);
        p.awaitSafe();
        return p;
    }

    public PromisedCondition setIsIgnoreQueuePromise(final boolean value) {
        final PromisedCondition completed = new PromisedCondition();
        // A separate thread holds queueLock while the barrier is queued and run, so schedule calls
        // from other threads wait until the flag has changed.
        Thread serviceThread = new Thread() {

            @Override
            public void run() {
                queueLock.lock();
                try {
                // Barrier task: the flag flips only after all previously queued tasks have run
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        mIsIgnoreQueue = value;
                        completed.setTrue();
                    }
                };
                mExecutor.execute(r);
                // Waits with the lock held; releasing it earlier would let tasks be queued under
                // the old mode after the barrier.
                completed.awaitSafe();
                } finally {
                    queueLock.unlock();
                }
            }

        };
        serviceThread.start();

        return completed;
    }

    /**
     * Returns the task's own promise, carrying its result, rather than the marker's condition.
     */
    public <T> Promise<T> run(BackgroundRunnable<T> r) {
        schedule(r);
        return r.promise();
    }

    Lock queueLock = new ReentrantLock();
    /**
     * Depth of nested direct runs in ignore mode; finalizers run only when the outermost one
     * returns, e.g. a task that schedules another drops back to 0 only after both have run.
     */
    long testDepth = 0;

    public PromisedCondition schedule(Runnable r) {
        PromisedCondition result;
        // Queuing from the worker would put the task behind the one now running, so a caller
        // waiting on it would wait forever; it runs inline and an already-true condition is
        // returned.
        if ( isCurrentQueue() && !isIgnoreQueue() ) {
            r.run();
            result = new PromisedCondition(true);
        } else {
            queueLock.lock();
            try {
                if ( !isIgnoreQueue() ) {
                    result = putInQueue(r);
                } else {
                    testDepth++;
                    r.run();
                    testDepth--;
                    if ( testDepth == 0 ) {
                        onFinishedAllTasks();
                    }
                    result = new PromisedCondition(true); 
                }
            } finally {
                queueLock.unlock();
            }
        }
        return result;
    }

    protected PromisedCondition putInQueue(Runnable r) {
        mExecutor.execute(r);
        // With one thread the marker runs right after r, so its condition turning true means r has
        // finished.
        return putFinishUpTaskInQueue();
    }

    protected PromisedCondition putFinishUpTaskInQueue() {
        final PromisedCondition runnableCompleted = new PromisedCondition();
        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                runnableCompleted.setTrue();

                MightyLog.dd("refresh", "Pending tasks: " + getPendingTaskCount());
                // E.g. tasks A and B scheduled back to back queue A, markA, B, markB; markA sees 2
                // pending and skips, markB sees 0 and runs the finalizers.
                if ( getPendingTaskCount() <= 0 ) {
                    onFinishedAllTasks();
                }
            }
        });
        return runnableCompleted;
    }

    protected void onFinishedAllTasks() {
        // Runs on whichever thread reaches this point, then clears the set so each finalizer runs
        // once; being a HashSet, the same runnable added twice runs once.
        for (Runnable veryQuickRunnable : mFinalizers) {
            veryQuickRunnable.run();
        }
        mFinalizers.clear();
    }

    public void runWhenAllTasksFinished(Runnable veryQuickRunnable) {
        if (veryQuickRunnable != null) {
            // Throws unless called on this queue's worker or in ignore mode, which keeps
            // mFinalizers to the thread that also runs it.
            shouldBeCurrentQueue();
            mFinalizers.add(veryQuickRunnable);
        }
    }

    public boolean isCurrentQueue() {
        // In ignore mode every thread counts as current, so schedule runs every task inline.
        boolean isCurrent = true;
        if ( !mIsIgnoreQueue ) {
            Thread th = Thread.currentThread();
            boolean isOperationThread = th instanceof OperationQueueThread;
            if ( !isOperationThread ) {
                isCurrent = false;
            } else {
                if ( ((OperationQueueThread) th).queue() != this ) {
                    isCurrent = false;
                }
            }
        }
        return isCurrent;
    }

    public void shouldBeCurrentQueue() {
        if ( !isCurrentQueue() ) {
            throw new RuntimeException("Should be on this operation queue: " + this);
        }
    }

    public long size() {
        return mQueue.size();
    }
    
}
