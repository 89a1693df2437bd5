/*
 * Builds each screen in onCreate in a fixed order: locale, subclass params, theme, then a content
 * controller assembled from the subclass's layout provider and its title, navigation and overflow
 * controllers, whose view becomes the content. Every Android lifecycle callback is forwarded to
 * two groups: the registered state listeners and the lifecycle object. On the way up this happens
 * after super, and on the way down before it. finish can be postponed by the lifecycle object.
 * Back and the overflow button go first to an embedded overlay or open drawers, and only then to
 * default handling.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.taltalio.lib.ActivityStateListeners;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.NavigationController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.settings.CustomLocaleSetting;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.app.LifeCycle;

/**
 * Base for the screens that are not lists (home and the edit screens): a content controller owns
 * the layout and a lifecycle object relays each Android callback to its followers. Subclasses
 * supply the layout provider and may replace the title, navigation and overflow controllers.
 */
public abstract class AbsActivity extends Activity
        implements ActivityStateListeners.OnActivityStateProvider, LifeCycle.LifeCycleProvider {

    /**
     * Listeners added through registerStateListener. They hear start, resume, pause, stop, destroy
     * and configuration changes from the matching callbacks below.
     */
    protected ActivityStateListeners _stateListeners = new ActivityStateListeners();
    protected ContentController mContentController;
    /**
     * This is built by a field initializer before onCreate runs, so it already exists when the
     * first callback is forwarded to it.
     */
    final MightyActivityLifeCycle mLifeCycle = new MightyActivityLifeCycle(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied again in onConfigurationChanged, so each configuration change reapplies the
        // custom locale setting.
        CustomLocaleSetting.configureLocale();
        // Params come first, because the providers created below may read them.
        initializeParams();
        // The theme has to be set before the content view is inflated.
        setTheme(onGetTheme());
        // The factory methods run in argument order after initializeParams. Overrides can
        // therefore use params, but not mContentController, which stays null until this
        // constructor returns.
        mContentController = new ContentController(
                activity(),
                onCreateLayoutProvider(),
                createTitleController(),
                createNavigationController(),
                createOverflowMenuProvider());
        setContentView(mContentController.createContentView());
        // The lifecycle object hears onCreate only after the content view is set, so its followers
        // can already look up views.
        lifeCycle().onCreate();
    }

    public MightyORM orm() {
        return TaltaLioApp.orm();
    }

    public Activity activity() {
        return this;
    }

    public ContentController contentController() {
        return mContentController;
    }

    public MightyActivityLifeCycle lifeCycle() {
        return mLifeCycle;
    }

    /**
     * Empty by default. It runs before the theme and controllers are created.
     */
    protected void initializeParams() {
    }

    protected int onGetTheme() {
        // Read once per onCreate, so a theme change reaches a screen only when that screen is
        // created again.
        return DesignThemeManager.getCurrentTheme();
    }

    /**
     * The screen's layout; the drawer layout unless a screen names its own.
     */
    protected int getLayoutResId() {
        return R.layout.activity_with_drawers;
    }

    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        // The provider defers to getLayoutResId each time it is asked. A subclass can therefore
        // change the layout by overriding getLayoutResId alone, without replacing the provider.
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getLayoutResId() {
                return AbsActivity.this.getLayoutResId();
            }
        };
    }

    protected TitleController createTitleController() {
        return new TitleController();
    }

    protected NavigationController createNavigationController() {
        return new NavigationController();
    }

    protected OverflowMenuController createOverflowMenuProvider() {
        return new OverflowMenuController(activity(), orm());
    }

    protected View getView() {
        // Returns the framework's content frame that holds the inflated layout, not the layout's
        // own root view.
        return findViewById(android.R.id.content);
    }

    @Override
    public void finish() {
        // While the lifecycle object reports that finishing is not allowed, the request is
        // deferred rather than dropped.
        if (!lifeCycle().canFinish()) {
            lifeCycle().finishWhenPossible();
        } else {
            super.finish();
        }
    }

    /**
     * A part shown over the screen's content, such as the tutorial; Back closes it first.
     */
    public interface EmbeddedController {
        void close();
    }

    /**
     * Null when nothing is embedded. Back calls close() but does not clear this field, so it stays
     * set until setEmbeddedController replaces it.
     */
    protected EmbeddedController mEmbeddedController;

    public void setEmbeddedController(EmbeddedController controller) {
        mEmbeddedController = controller;
    }

    public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener) {
        _stateListeners.registerListener(listener);
    }

    public void unregisterStateListener(ActivityStateListeners.OnActivityStateListener listener) {
        _stateListeners.unregisterListener(listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On start and resume, super runs first, then the state listeners, then the lifecycle
        // object.
        _stateListeners.onStart();
        lifeCycle().onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _stateListeners.onResume();
        lifeCycle().onResume();
    }

    @Override
    protected void onPause() {
        // Pause and stop mirror start and resume: the lifecycle object is told first, then the
        // state listeners, and both before super.
        lifeCycle().onPause();
        _stateListeners.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifeCycle().onStop();
        _stateListeners.onStop();
        super.onStop();
        Analytics.activityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Unlike pause and stop, the state listeners hear destroy before the lifecycle object.
        _stateListeners.onDestroy();
        lifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is reapplied before super, and the listeners are told after super, the same
        // order as on start.
        CustomLocaleSetting.configureLocale();
        super.onConfigurationChanged(newConfig);
        _stateListeners.onConfigurationChanged(newConfig);
        lifeCycle().onConfigurationChanged(newConfig);
    }

    protected int getOptionsMenuResId() {
        return R.menu.default_options_menu;
    }

    protected boolean isAvailableMenuItem(MenuItem item) {
        // Allows every item by default.
        return true;
    }

    /**
     * Hook for screens that add their own commands to a debug menu; the base adds none.
     */
    protected void onDebugAddMenuCommands(MightyMenu menu) {
    }

    public void onOverflowMenuClick(View view) {
        // The overflow button first closes any open drawer, and only opens the menu when no drawer
        // is open.
        if (contentController().isAnyDrawerOpen()) {
            contentController().closeDrawers();
        } else {
            contentController().onOverflowMenuClick(view);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        MightyLog.i("UI: Back button");
        // Only KEYCODE_BACK is diverted to an embedded controller. Other keys go straight to the
        // content controller.
        if (keyCode == KeyEvent.KEYCODE_BACK && mEmbeddedController != null) {
            mEmbeddedController.close();
            return true;
        }
        // The content controller handles the key first, for example to close a drawer.
        if (contentController().onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
