/*
 * Selector whose result is a Long from countOf for the stored condition; get blocks until that
 * value is available.
 */
package com.renvatro.cursors;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

public class SweetSelectorCountOf extends SweetSelectorCondition2<Long, Entity> {

    public SweetSelectorCountOf(RenvaTro orm, Class<? extends Entity> type) {
        super(orm, type);
    }

    @Override
    protected Promise<Long> internalRun() {
        return countOf();
    }

}
