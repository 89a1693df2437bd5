/*
 * Selector whose result is the Boolean computed by isExists for the stored condition; it is
 * reached through chained where calls.
 */
package com.renvatro.cursors;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

public class SweetSelectorIsExists extends SweetSelectorCondition2<Boolean, Entity> {

    public SweetSelectorIsExists(RenvaTro orm, Class<? extends Entity> type) {
        super(orm, type);
    }

    @Override
    protected Promise<Boolean> internalRun() {
        return isExists();
    }

}
