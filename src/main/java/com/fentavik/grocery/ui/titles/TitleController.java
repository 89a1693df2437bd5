/*
 * Binds a title bar found inside a given view and exposes it as a TitleScope. Its LifeCycle object
 * forwards start and new-intent events to onStart, and configuration changes to a recalculation of
 * the subtitle's top margin. onBindTo must run before those events, because they and binder() rely
 * on the scope it stores.
 */
package com.fentavik.grocery.ui.titles;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.ui.Scope;

public class TitleController implements LifeCycle.LifeCycleProvider {
    class TitleLifeCycle extends LifeCycle {
        public String toString() {
            return "TitleLifeCycle: " + super.toString();
        }

        @Override
        public void onStart() {
            TitleController.this.onStart();
            super.onStart();
        }

        @Override
        public void onNewIntent() {
            // A new intent is handled like a start, so subclasses run the same title refresh.
            TitleController.this.onStart();
            super.onNewIntent();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            TitleController.this.updateSubtitleMarginTop();

            super.onConfigurationChanged(newConfig);
        }
    }

    final LifeCycle mLifeCycle = new TitleLifeCycle();

    Activity mActivity;

    TitleScope mBinder;

    public void onBindTo(Activity activity, View view, int titleViewId) {
        mActivity = activity;
        TitleScope binder = new TitleScope(new Scope.ScopeOfView(view, titleViewId));
        onBindTo(binder);
    }

    protected void onBindTo(TitleScope binder) {
        mBinder = binder;

        updateSubtitleMarginTop();

        // The activity title is written as a default; subclasses can replace it in onStart.
        binder().title().set(mActivity.getTitle());
    }

    protected void updateSubtitleMarginTop() {
        boolean isSmallBar = UIHelperMG.isScreenHasSmallHeight();
        // Picks the smaller margin on screens UIHelperMG reports as short; getDimension returns
        // pixels, which are truncated to int.
        int height = isSmallBar ? R.dimen.actionbarSubtitleTopMarginSmall : R.dimen.actionbarSubtitleTopMargin;

        int px = (int) ThisApp.context().getResources().getDimension(height);
        binder().ctrl(R.id.TitleText2).setMarginTop(px);
    }

    public TitleScope binder() {
        return mBinder;
    }

    public LifeCycle lifeCycle() {
        return mLifeCycle;
    }

    protected void onStart() {
    }

}
