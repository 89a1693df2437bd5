/*
 * Base for background tasks that hold the ORM handle given at construction; each subclass does its
 * work in internalRun.
 */
package com.fentavik.sync.tasks;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.OperationQueue;

public abstract class AbsRunnableWithPromise<T> extends OperationQueue.BackgroundRunnable<T> {
    private MightyORM _orm;

    public AbsRunnableWithPromise(MightyORM orm) {
        super("Task");
        _orm = orm;
    }
    public MightyORM orm() {
        return _orm;
    }
    @Override
    protected abstract void internalRun();
}
