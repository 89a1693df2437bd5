/*
 * Selector that reads one named field for the stored condition through valueOf and returns it as a
 * SweetField.
 */
package com.renvatro.cursors;

import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public class SweetSelectorValueOf extends SweetSelectorCondition2<SweetField, Entity> {

    private String mFieldname;

    public SweetSelectorValueOf(RenvaTro orm, Class<? extends Entity> type, String fieldname) {
        super(orm, type);

        mFieldname = fieldname;
    }

    @Override
    protected Promise<SweetField> internalRun() {
        return valueOf(mFieldname);
    }

    /**
     * Blocks on a fresh internalRun and passes def to the SweetField as the fallback value.
     */
    public long getLong(long def) {
        return internalRun().get().getLong(def);
    }
    
}
