/*
 * Runs a caller-supplied SQL string with positional parameters instead of a condition built from
 * the entity type. The constructor stores the SQL and leaves the parameters null; where sets them.
 * queryForCursor passes only the SQL and parameters to openCursor, so projection, ordering and
 * account filtering play no part, and it requires an open transaction, which cursor() provides.
 * promise, get and awaitSafe go through select.
 */
package com.renvatro.cursors;

import android.database.Cursor;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class SweetSelectorRawQuery<T extends Entity> extends SweetSelector<T> {

    protected String mSql;
    protected Object[] mParams;

    public SweetSelectorRawQuery(RenvaTro orm, Class<? extends Entity> type, String sql) {
        super(orm, type);
        mSql = sql;
        where(null);
    }

    @Override
    protected Cursor queryForCursor(String[] projection) {
        orm().shouldBeInTransaction();
        final Cursor c = orm().openCursor(mSql, mParams);
        return c;
    }

    public Promise<Cursor> cursor() {
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Cursor>("Open cursor") {

            @Override
            public void run() {
                promise().set(queryForCursor(projection()));
            }
        });
    }

    public Promise<EntityList<T>> promise() {
        return select();
    }

    public EntityList<T> get() {
        return promise().get();
    }

    public void awaitSafe() {
        promise().awaitSafe();
    }

    public SweetSelectorRawQuery<T> where(Object... params) {
        mParams = params;

        return this;
    }

    @Override
    public SweetSelectorRawQuery<T> collectCache(boolean value) {
        return (SweetSelectorRawQuery)super.collectCache(value);
    }

    @Override
    public SweetSelectorRawQuery<T> from(Class<? extends T> fromClass) {
        return (SweetSelectorRawQuery)super.from(fromClass);
    }

    @Override
    public SweetSelectorRawQuery<T> fetchable(boolean value) {
        return (SweetSelectorRawQuery)super.fetchable(value);
    }

}
