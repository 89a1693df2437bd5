/*
 * Wraps a Scope so subclasses can look up controls by id through ctrl, which delegates to it.
 */
package com.fentavik.grocery.ui.titles;

import com.fentavik.lib.ui.Scope;

public class Partial {
    Scope mBinder;

    public Partial(Scope binder) {
        mBinder = binder;
    }

    public Scope binder() {
        return mBinder;
    }

    public Scope.Control ctrl(int id) {
        return binder().ctrl(id);
    }
}
