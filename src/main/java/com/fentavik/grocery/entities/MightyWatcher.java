/*
 * Watcher that adds itself to an optional list of watchers when built, returns its orm as
 * MightyORM, and can carry a name that toString prints in place of the default text.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyORM;
import com.renvatro.main.Entity;
import com.renvatro.main.Watcher;

import java.util.List;

public class MightyWatcher<T extends Entity> extends Watcher<T> {

    /**
     * A null list is allowed and skips registration.
     */
    public MightyWatcher(List<Watcher<?>> children, Class<T> type) {
        super(null, type);
        if (children != null) {
            children.add(this);
        }
    }

    public MightyWatcher(List<Watcher<?>> children, Class<T> type, String name) {
        this(children, type);
        this.name = name;
    }

    @Override
    public MightyORM orm() { return (MightyORM)super.orm(); }

    public String toString() { return name != null ? name : super.toString(); }
}
