/*
 * Selector that yields the matching entities as an EntityList of T: internalRun defers to select,
 * so promise, get and awaitSafe each start a new selection.
 */
package com.renvatro.cursors;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class SweetSelectorEntityList<T extends Entity> extends SweetSelectorCondition2<EntityList<T>, T> {

    public SweetSelectorEntityList(RenvaTro orm, Class<? extends Entity> type) {
        super(orm, type);
    }

    @Override
    protected Promise<EntityList<T>> internalRun() {
        return select();
    }

}
