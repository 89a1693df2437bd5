/*
 * Pairs an activity with a Scope binder; updateUI, which subclasses cannot override, clears the
 * binder's cache and only then calls the subclass hook onUpdateUI.
 */
package com.fentavik.grocery.ui.observers;

import android.app.Activity;

import com.fentavik.lib.ui.Scope;

public abstract class ContentObserver<A extends Activity>
{
    A mActivity;

    public ContentObserver(A activity, Scope binder)
    {
        mActivity = activity;
        mBinder = binder;
    }

    public A activity() { return mActivity; }

    Scope mBinder;

    public Scope binder() { return mBinder; }

    public final void updateUI()
    {
        binder().clearCache();

        onUpdateUI();
    }


    protected abstract void onUpdateUI();


}
