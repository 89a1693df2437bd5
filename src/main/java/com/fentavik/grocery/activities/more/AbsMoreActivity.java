/*
 * Base class for the list screens of the "more" section. Each subclass fills a menu with rows in
 * onPopulateRows, and recreateAdapter turns that menu into the list adapter. A click on a row runs
 * that row's Runnable. The screen chrome (theme, drawers, overflow) comes from a
 * ContentController, which createContentView can rebuild at any time. Every Android lifecycle
 * callback is forwarded to a shared MightyActivityLifeCycle, and finish() asks that object before
 * the activity really closes. The rows are rebuilt on every onResume because onStop detaches the
 * adapter.
 */
package com.fentavik.grocery.activities.more;

import android.app.Activity;
import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMenuWithIcons;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.activities.MightyActivityLifeCycle;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.NavigationController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.settings.CustomLocaleSetting;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.ui.MightyMenuAdapter;
import com.fentavik.lib.ui.Scope;

abstract public class AbsMoreActivity extends ListActivity implements
		AdapterView.OnItemLongClickListener, OnGetHelpLinkText, LifeCycle.LifeCycleProvider {

	protected MightyMenuAdapter mAdapter;

	/**
	 * Receives each lifecycle callback forwarded below and decides in finish() whether closing
	 * must wait.
	 */
	final MightyActivityLifeCycle mLifeCycle = new MightyActivityLifeCycle(this);

	/**
	 * Null until the first onCreate, and replaced each time createContentView runs.
	 */
	protected ContentController mContentController;

	public MightyORM orm() {
		return TaltaLioApp.orm();
	}

	public Activity activity() {
		return this;
	}

	/**
	 * Builds a new scope around this activity on each call; nothing is cached.
	 */
	public Scope binder() {
		return new Scope.ScopeOfActivity(activity());
	}

	public ContentController contentController() {
		return mContentController;
	}

	public MightyActivityLifeCycle lifeCycle() {
		return mLifeCycle;
	}

	@Override
	public void finish() {
		// When the lifecycle cannot finish yet, the close is deferred rather than dropped. Finish
		// calls made by subclasses take this path too.
		if (!lifeCycle().canFinish()) {
			lifeCycle().finishWhenPossible();
		} else {
			super.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is applied before the view is inflated so that inflated strings use the
		// chosen locale.
		CustomLocaleSetting.configureLocale();
		activity().setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		createContentView();
		lifeCycle().onCreate();
	}

	/**
	 * Create the main content view
	 */
	protected void createContentView() {
		// Called again after theme changes or license activation, so the previous controller is
		// told it is discarded before it is replaced.
		if (mContentController != null) {
			mContentController.willBeDiscarded();
		}
		// The theme must be set before the controller inflates its views, or the new theme would
		// not apply to them.
		activity().setTheme(DesignThemeManager.getCurrentTheme());
		mContentController = new ContentController(activity(),
				getLayoutProvider(), new TitleController(),
				createNavigationController(), getOverflowMenuProvider());

		setContentView(mContentController.createContentView());
		// Drawers can only be populated after setContentView has attached the controller's view.
		mContentController.showOverflow(false);
		mContentController.populateDrawers();
	}

	protected void initialize() {
		recreateAdapter();
	}

	/**
	 * Creates a new menu on each call and lets the subclass add its rows, then replaces the
	 * adapter. Subclasses call this after changing their state so that row comments show the
	 * current values.
	 */
	protected void recreateAdapter() {
		TaltaLioMenu menu = new MightyMenuWithIcons(activity(),
				R.string.title_settings);
		onPopulateRows(menu);

		mAdapter = menu.adapter();
		setListAdapter(mAdapter);
	}

	/**
	 * Called synchronously from recreateAdapter; the rows appear in the order they are added.
	 */
	protected abstract void onPopulateRows(MightyMenu menu);

	protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {

			@Override
			public int getFragmentLayoutResId() {
				return R.layout.listing_more_fragment;
			}
		};
	}

	protected NavigationController createNavigationController() {
		return new NavigationController();
	}

	protected OverflowMenuController getOverflowMenuProvider() {
		return new OverflowMenuController(activity(), orm());
	}

	@Override
	public void onDestroy() {
		lifeCycle().onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The locale is reapplied before super so the configuration change is handled with the
		// chosen locale.
		CustomLocaleSetting.configureLocale();
		super.onConfigurationChanged(newConfig);
		lifeCycle().onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		lifeCycle().onResume();
		// The list was detached in onStop, so it is rebuilt here on every resume, together with
		// the drawers.
		recreateAdapter();
		mContentController.populateDrawers();
	}

	@Override
	public void onPause() {
		lifeCycle().onPause();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		lifeCycle().onStart();
		Analytics.activityStart(this);
	}

	@Override
	public void onStop() {
		// Only the ListView loses the adapter; mAdapter keeps its reference until the next
		// recreateAdapter.
		setListAdapter(null);
		lifeCycle().onStop();
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mAdapter != null) {
			MightyMenuItems.MenuItem item = mAdapter.getItem(position);
			// Rows whose action is null do nothing when clicked.
			if (item.action() != null) {
				item.action().run();
			}
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Consumes the long press whenever an adapter exists; without one, default handling
		// continues.
		if (mAdapter != null) {
			return true;
		}
		return false;
	}

	protected boolean internalHandleCommand(int actionKey) {
		// Passes 0 as the action info. The base version reports every command as unhandled.
		return internalHandleCommand(actionKey, 0L);
	}

	protected boolean internalHandleCommand(int actionKey, long actionInfo) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MightyLog.i("UI: Back button");
		// The content controller gets the first chance at the key; only keys it leaves unhandled
		// reach the default handling.
		boolean isHandled = contentController().onKeyDown(keyCode, event);
		if (isHandled) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public String getHelpLinkText() {
		// Empty by default; subclasses return their own help key.
		return "";
	}
}
