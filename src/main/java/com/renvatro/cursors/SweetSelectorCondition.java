/*
 * Builds a filtered query on top of SweetSelector: a SQL condition and its bind parameters are
 * kept in two fields, optionally narrowed to one account, and passed to the ORM's openCursor
 * together with the type, projection and ordering. queryForCursor runs these steps directly.
 * cursor() runs the same steps inside an ORM transaction after prepareSelector and delivers the
 * open Cursor through a Promise.
 */
package com.renvatro.cursors;

import android.database.Cursor;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

import java.util.Locale;

public class SweetSelectorCondition<T extends Entity> extends SweetSelector<T> {

    protected String mCondition;
    protected Object[] mParams;

    public SweetSelectorCondition(RenvaTro orm, Class<? extends Entity> type) {
        this(orm, type, null, null);
    }
    public SweetSelectorCondition(RenvaTro orm, Class<? extends Entity> type, String condition, Object... params) {
        super(orm, type);

        mCondition = condition;
        mParams = params;
    }

    @Override
    protected Cursor queryForCursor(String[] projection) {
        final String conditions = conditionWithAccount(mCondition);
        return orm().openCursor(type(), projection, conditions, mParams, orderBy());
    }

    /**
     * When account filtering is on, the user condition is wrapped in parentheses so its ORs stay
     * inside the AND. For example, "a=1 OR b=2" with account 5 becomes "(a=1 OR b=2) AND
     * account_id = '5'". A null condition is replaced by the filter alone. With filtering off, the
     * condition comes back unchanged, possibly null.
     */
    protected String conditionWithAccount(String condition) {
        if (isFilterByAccount()) {
            String filter;

            // A null account matches rows with no account, because "= NULL" never matches in SQL.
            if (accountId() == null) {
                filter = "account_id IS NULL";
            } else {
                filter = String.format(Locale.US, "account_id = '%d'", accountId());
            }

            if (condition == null) {
                condition = filter;
            } else {
                condition = String.format("(%s) AND %s", condition, filter);
            }
        }

        return condition;
    }

    public Promise<Cursor> cursor() {
        final SweetSelectorCondition condition = this;
        return orm().inTransaction(new RenvaTro.TransactionRunnable<Cursor>("Open cursor") {

            @Override
            public void run() {
                // The selector is prepared before its condition and projection are read below.
                orm().prepareSelector(condition);
                final String condition = conditionWithAccount(mCondition);
                final Cursor c = orm().openCursor(type(), projection(), condition, mParams, orderBy());
                promise().set(c);
            }
        });
    }

}
