/*
 * Wraps a Runnable so its completion can be awaited. run executes the task, if there is one, and
 * finishes the Promise in a finally block, so the promise still finishes when the task throws.
 */
package com.renvatro.main;

import com.fentavik.lib.Promise;

public class BackgroundRunnableWrapper implements Runnable {

    private Runnable _task;
    private Promise<Boolean> _promise;

    public BackgroundRunnableWrapper(Runnable task) {
        _task = task;

        _promise = new Promise<Boolean>();
    }

    public Promise<Boolean> promise() {
        return _promise;
    }

    @Override
    public void run() {
        try {
            if (_task != null) _task.run();
        } finally {
            promise().finish();
        }
    }

}
