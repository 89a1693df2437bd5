/*
 * Adds a typed result R to the condition selector. Each subclass supplies internalRun, and
 * promise, get and awaitSafe call it again on every use rather than keeping an earlier promise.
 * The where methods overwrite the stored condition and parameters instead of combining them with
 * earlier ones. The setter overrides only cast the return type, so chained calls keep R.
 */
package com.renvatro.cursors;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

public abstract class SweetSelectorCondition2<R, T extends Entity> extends SweetSelectorCondition<T> {

    public SweetSelectorCondition2(RenvaTro orm, Class<? extends Entity> type) {
        super(orm, type);
    }

    protected abstract Promise<R> internalRun();

    public Promise<R> promise() {
        return internalRun();
    }

    public R get() {
        return promise().get();
    }

    public void awaitSafe() {
        promise().awaitSafe();
    }

    public SweetSelectorCondition2<R, T> where(String condition, Object... params) {
        mCondition = condition;
        mParams = params;

        return this;
    }

    /**
     * Clears any parameters left by an earlier where, so this condition must contain no ?
     * placeholders.
     */
    public SweetSelectorCondition2<R, T> where(String condition) {
        mCondition = condition;
        mParams = null;

        return this;
    }

    /**
     * The id is bound as a parameter rather than formatted into the SQL. A later where call
     * replaces this condition.
     */
    public SweetSelectorCondition2<R, T> whereId(Long id) {
        return where("_id = ?", new Object[] { id });
    }


    @Override
    public SweetSelectorCondition2<R, T> setIsFilterByAccount(Boolean value) {
        return (SweetSelectorCondition2)super.setIsFilterByAccount(value);
    }

    @Override
    public SweetSelectorCondition2<R, T> collectCache(boolean value) {
        return (SweetSelectorCondition2)super.collectCache(value);
    }

    @Override
    public SweetSelectorCondition2<R, T> orderBy(String value) {
        return (SweetSelectorCondition2)super.orderBy(value);
    }

    @Override
    public SweetSelectorCondition2<R, T> projection(String[] projection) {
        return (SweetSelectorCondition2)super.projection(projection);
    }

    @Override
    public SweetSelectorCondition2<R, T> setAccountId(Long value) {
        return (SweetSelectorCondition2)super.setAccountId(value);
    }

    @Override
    public SweetSelectorCondition2<R, T> from(Class<? extends T> fromClass) {
        return (SweetSelectorCondition2)super.from(fromClass);
    }

    @Override
    public SweetSelectorCondition2<R, T> fetchable(boolean value) {
        return (SweetSelectorCondition2)super.fetchable(value);
    }
}
