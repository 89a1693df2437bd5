/*
 * Builds and maintains a horizontal strip of navigation tabs for one activity, plus dialogs to
 * jump to a tab or choose which tabs the strip shows. The constructor registers for activity
 * lifecycle and scroll callbacks, then populateTabs creates every Tab, each of which appends
 * itself to _tabs so creation order is display order. recreateTabs, run on resume and after each
 * configuration change, inflates the tab views, ages the shared recent-tab counters, highlights
 * the tab matching the activity and adds a FakeTab that scrolls that tab to the centre. A tab is
 * shown when it matches the activity, is listed in the comma-separated tab setting, or was current
 * within the last few rebuilds. While the background task queue is not empty the Home view repeats
 * a progress animation.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.taltalio.lib.ActivityStateListeners;
import com.taltalio.lib.MightyDebugUtils;
import com.fentavik.grocery.activities.AccountEditActivity;
import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.activities.AisleEditActivity;
import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.activities.BarcodesActivity;
import com.fentavik.grocery.activities.EditActivity;
import com.fentavik.grocery.activities.FavoriteEditActivity;
import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.HistoryEditActivity;
import com.fentavik.grocery.activities.HistoryReceiptEditActivity;
import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.MyPicksActivity;
import com.fentavik.grocery.activities.PantryActivity;
import com.fentavik.grocery.activities.PantryItemEditActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.ProductEditActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.RecipeItemEditActivity;
import com.fentavik.grocery.activities.SearchActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.TodoActivity;
import com.fentavik.grocery.activities.TodoItemEditActivity;
import com.fentavik.grocery.activities.UnitsActivity;
import com.fentavik.grocery.activities.UnitsEditActivity;
import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.MoreActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.ResourceAllocationTracker;
import com.fentavik.grocery.deals.DealHonestDiscountsActivity;
import com.fentavik.grocery.R;
import com.fentavik.lib.DebugUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;
import com.fentavik.lib.TestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves as listener for scroll, background queue, animation and activity lifecycle
 * events, so all of them share the fields below.
 */
public class TabManager implements ViewTreeObserver.OnScrollChangedListener,
MightyAsyncTaskQueue.MightyQueueListener, Animation.AnimationListener, ActivityStateListeners.OnActivityStateListener {
	/**
	 * The activity implements this to learn that showTab has rewritten and saved the tab setting
	 * and rebuilt the strip.
	 */
	public static interface OnTabChangeListener{
		void onTabChangeListener();
	}
	/**
	 * OtherTab uses the short text from this as its label when the activity has no dedicated tab.
	 */
	public static interface ActivityTitleProvider{
		String getTitleText();
		String getTitleShortText();
	}
	/**
	 * These codes are stored as tokens in the comma-separated tab setting and serve as keys in
	 * _recentTabs, so none may contain a comma.
	 */
	protected static final String CODE_ALL_LISTS = "alllists";
	protected static final String CODE_LIST = "list";
	protected static final String CODE_PANTRY = "pantry";
	protected static final String CODE_TODO = "todo";
	protected static final String CODE_PICK = "pick";
	protected static final String CODE_FAVORITES = "favorites";
	protected static final String CODE_HISTORY = "history";
	protected static final String CODE_RECIPES = "recipes";
	protected static final String CODE_RECIPE = "recipe";
	protected static final String CODE_MORE = "more";
	protected static final String CODE_DISCOUNTS = "discounts";
	protected static final String CODE_BARCODES = "barcodes";
	protected static final String CODE_SETTINGS = "settings";
	protected static final String CODE_AISLES = "aisles";
	protected static final String CODE_UNITS = "units";
	protected static final String CODE_ACCOUNTS ="accounts";
	protected static final String CODE_SEARCH="search";
	protected static final String CODE_HELP = "help";
	/**
	 * Static, so shared by every TabManager. It maps a tab code to the number of rebuilds left
	 * during which the tab stays visible without being configured. Access is synchronized on the
	 * map itself.
	 */
	protected static HashMap<String, Integer> _recentTabs = new HashMap<String, Integer>();
	/**
	 * Trace: a tab current at one rebuild is stored as 10. On later rebuilds addTo reads the count
	 * before it is decremented, so the tab is shown with 10, 9, down to 1, and is removed after
	 * that tenth rebuild.
	 */
	protected static final int VISIBILITY_COUNTDOWN_START = 10;
	/**
	 * Filled by the Tab constructor. Its order sets the strip order, the dialog order and which
	 * tab findCurrentTab picks first.
	 */
	protected ArrayList<Tab> _tabs = new ArrayList<Tab>();
	private Tab _currentTab;
	/**
	 * Updated by onScrollChanged and restored by recreateTabs, so the strip keeps its position
	 * across rebuilds.
	 */
	private int _lastScrollX;
	private Activity _activity;
	/**
	 * Cache of the tab setting; null means reload it from SettingsWrapper. onResume clears it.
	 */
	protected String _visibleTabs = null;
	/**
	 * True between onAnimationStart and onAnimationEnd of the Home progress animation.
	 */
	private boolean _showingAnimation = false;
	public class Tab implements View.OnClickListener, View.OnLongClickListener {
		protected TextView _view;
		protected String _code;
		protected int _titleResId;
		protected String _title;
		protected Class<?> _class;
		protected Runnable _onclick;
		/**
		 * A tab with an empty code and no click action: it cannot be recorded as recent and cannot
		 * be launched, so it normally appears only while its own activity is current.
		 */
		public Tab(int titleResId, Class<?> cls) {
			this("", titleResId, cls, null);
		}
		/**
		 * _title is computed before _class is set, so an overriding populateTitle must not rely on
		 * fields of this tab or of a subclass. Those are not yet assigned because this runs inside
		 * the constructor.
		 */
		public Tab(String code, int titleResId, Class<?> cls, Runnable onclick) {
			_code = code;
			_titleResId = titleResId;
			_title = populateTitle();
			_class = cls;
			_tabs.add(this);
			_onclick = onclick;
		}
		protected String populateTitle(){
			return _activity.getString(_titleResId);
		}
		/**
		 * Inflates the view without attaching it, then adds it manually, so each rebuild creates a
		 * fresh view for every tab.
		 */
		public void addTo(ViewGroup tabWrapper) {
			LayoutInflater inflater = _activity.getLayoutInflater();
			_view = (TextView)inflater.inflate(R.layout.tab, tabWrapper, false);
			_view.setText(getTitle());
			tabWrapper.addView(_view);
			_view.setOnClickListener(this);
			_view.setOnLongClickListener(this);
			_view.setVisibility(
					isVisible() ? View.VISIBLE : View.GONE);
		}
		public String getTitle() {
			return _title;
		}
		public TextView getView() {
			return _view;
		}
		/**
		 * Compares the exact class, so an activity subclass does not match its parent's tab.
		 */
		public boolean matches(Activity activity) {
			return activity.getClass().equals(_class);
		}
		/**
		 * Any one of three sources makes the tab visible: it is the current screen, it is
		 * configured in the setting, or its code is still counting down in _recentTabs.
		 */
		public boolean isVisible() {
			return matches(_activity)
					|| isConfiguredVisibility() 
					|| isOpenRecently();
		}
		public boolean isConfiguredVisibility() {
			return isConfiguredVisibilityForTab(_code);
		}
		public boolean isOpenRecently() {
			// An empty code never counts as recent; this matches recreateTabs, which records only
			// non-empty codes.
			return TextUtils.isEmpty(_code) == false && _recentTabs.containsKey(_code);
		}
		@Override
		public void onClick(View v) {
			// Tabs without an action ignore the click. After launching, the pending transition is
			// set to no animation when the platform level is at least ECLAIR.
			if (_onclick != null) {
				_onclick.run();

				if (TaltaLioCommands.isCompatibleWithApi(Build.VERSION_CODES.ECLAIR)) {
					NewAPIs.overridePendingTransition(_activity, 0, 0);
				}
			}
		}
		@Override
		public boolean onLongClick(View v) {
			selectTab();
			return true;
		}
		protected boolean isClickable() {
			return _onclick != null;
		}
		protected boolean isAvailableAsTab() {
			return true;
		}
		public boolean matchesTitle(int tabTitleId) {
			return _titleResId == tabTitleId;
		}
		public String getCode() {
			return _code;
		}
		/**
		 * The selection dialog lists tabs that can be launched or are already visible. The
		 * configuration dialog lists only launchable tabs that are not marked unavailable, which
		 * excludes StaticTab, TabMenu and the show-all tab.
		 */
		public boolean isShowInSelectTab() {
			return isClickable() || isVisible();
		}
		public boolean isShowInConfigureTabs() {
			return isClickable() && isAvailableAsTab();
		}
	}
	// Placeholder appended after the tabs; once laid out, centers the current tab and hides itself
	class FakeTab extends TextView {
		public FakeTab(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (w != 0) {
				_currentTab = findCurrentTab();
				if (_currentTab != null) {
					TextView currentTab = _currentTab.getView();
					HorizontalScrollView scroller = ((HorizontalScrollView)_activity.findViewById(R.id.TabScroll)); 
					if (scroller != null) {
						int scrollWidth = scroller.getWidth();
						int tabX = currentTab.getLeft();
						int tabWidth = currentTab.getWidth();
						int scrollRight = scrollWidth - tabWidth;
						int newScroll = tabX - scrollRight/2;
						scroller.smoothScrollTo(newScroll, 0);
						setVisibility(View.GONE);
					}
				}
			}
		}
	}
	/**
	 * Created by populateTabs only when no other tab matches the activity. Its class is null and
	 * its label comes from the activity.
	 */
	class OtherTab extends Tab {
		public OtherTab() {
			super(R.string.title_other, null);
			if (_activity instanceof ActivityTitleProvider) {
				ActivityTitleProvider titleProvider = (ActivityTitleProvider) _activity;
				_title = titleProvider.getTitleShortText();
			} else {
				_title = _activity.getTitle().toString();
			}
		}
		@Override
		public boolean matches(Activity activity) {
			return activity.equals(_activity);
		}
	}
	/**
	 * Binds to a view already present in the layout instead of inflating one, so addTo adds
	 * nothing to the wrapper.
	 */
	class StaticTab extends Tab {
		View _staticView;
		public StaticTab(int titleResId, int tabViewId, Runnable onclick) {
			super("", titleResId, null, onclick);
			_staticView = _activity.findViewById(tabViewId);
		}
		@Override
		protected boolean isAvailableAsTab() {
			return false;
		}
		@Override
		public void addTo(ViewGroup tabWrapper) {
			if (_staticView != null) {
				_staticView.setOnClickListener(this);
				_staticView.setOnLongClickListener(this);
			}
		}
		@Override
		public boolean onLongClick(View v) {
			ResourceAllocationTracker.showStatusInLog();
			configureTabs();
			return true;
		}
	}
	/**
	 * A pure menu entry: it never matches an activity, so it is never highlighted, and it is kept
	 * out of the configuration dialog. It still appears in the selection dialog because it is
	 * clickable.
	 */
	class TabMenu extends Tab {
		public TabMenu(int titleResId, Runnable onclick) {
			super("", titleResId, null, onclick);
		}
		@Override
		public boolean matches(Activity activity) {
			return false;
		}
		@Override
		protected boolean isAvailableAsTab() {
			return false;
		}
	}
	/**
	 * Set by showDebugInfo(boolean): true from onResume and false from onPause. It stops the
	 * periodic debug refresh.
	 */
	boolean _isActive = false;
	TextView _infoView = null;
	int _refreshCount = 0;
	/**
	 * The activity's layout must already contain R.id.TabScroll; the result is used without a null
	 * check. populateTabs runs last because the Tab constructors read _activity.
	 */
	public TabManager(Activity activity){
		_activity = activity;
		if (_activity instanceof ActivityStateListeners.OnActivityStateProvider) {
			ActivityStateListeners.OnActivityStateProvider sp = (ActivityStateListeners.OnActivityStateProvider) _activity;
			sp.registerStateListener(this);
		}
		HorizontalScrollView scroll = (HorizontalScrollView) _activity.findViewById(R.id.TabScroll);
		scroll.getViewTreeObserver().addOnScrollChangedListener(this);
		populateTabs();
	}
	/**
	 * Used when the tab setting is empty; the result is
	 * "alllists,list,pick,favorites,history,more".
	 */
	protected String getDefaultVisibility(){
		String[] tokens = new String[]{
				CODE_ALL_LISTS,
				CODE_LIST,
				CODE_PICK,
				CODE_FAVORITES,
				CODE_HISTORY,
				CODE_MORE
		};
		String defaults = TextUtils.join(",", tokens);
		return defaults;
	}
	/**
	 * Arrays.asList returns a fixed-size list, so showTab copies it into an ArrayList before
	 * editing.
	 */
	protected List<String> getVisibleTabs(){
		if (_visibleTabs == null) {
			_visibleTabs = SettingsWrapper.getTabConfiguration();
			if (TextUtils.isEmpty(_visibleTabs)) {
				_visibleTabs = getDefaultVisibility();
			}
		}
		String[] result1 = TextUtils.split(_visibleTabs, ",");
		List<String> result = Arrays.asList(result1);
		return result;
	}
	protected boolean isConfiguredVisibilityForTab(String code){
		List<String> visible = getVisibleTabs();
		boolean result = visible.contains(code);
		return result;
	}
	protected void showTab(String code, boolean show){
		ArrayList<String> tabs = new ArrayList<String>(getVisibleTabs());
		if (show) { 
			if (tabs.contains(code) == false) {
				tabs.add(code);
			}
		} else {
			tabs.remove(code);
		}
		this._visibleTabs = TextUtils.join(",", tabs);
		SettingsWrapper.setTabConfiguration(_visibleTabs);
		recreateTabs();
		if (_activity instanceof OnTabChangeListener) {
			OnTabChangeListener listener = (OnTabChangeListener) _activity;
			listener.onTabChangeListener();
		}
	}
	protected void showTab(Tab tab, boolean isChecked){
		showTab(tab.getCode(), isChecked);
	}
	/**
	 * Order matters: editor tabs sit next to their list tabs, and findCurrentTab returns the first
	 * match. OtherTab is added only after every named tab has been checked against the activity.
	 */
	protected void populateTabs(){
	    new StaticTab(R.string.title_home, R.id.TabHome, new Runnable(){
			@Override
			public void run() {
				TaltaLioCommands.startActivityHome(_activity);
			}
    	});
		new Tab(CODE_ALL_LISTS, R.string.title_alllists,
	    		ListOfListsActivity.class, new Runnable(){
    		@Override
    		public void run() {
    			TaltaLioCommands.startActivityForListOfLists(_activity);
    		}
	    });
		new Tab(R.string.title_editlist, ListEditActivity.class);
	    new Tab(CODE_LIST, R.string.title_list, 
	    		ShoppingListActivity.class, new Runnable(){
    		@Override
    		public void run() {
	    		TaltaLioCommands.startActivityForCurrentList(_activity);
	    	}
	    });
		new Tab(R.string.title_edititem, EditActivity.class);
	    new Tab(CODE_PANTRY, R.string.title_pantry,
	    		PantryActivity.class, new Runnable(){
			@Override
			public void run() {
				TaltaLioCommands.startActivityForPantry(_activity);
			}
	    });
		new Tab(R.string.title_edit_pantry, PantryItemEditActivity.class);
	    new Tab(CODE_TODO, R.string.title_todo,
	    		TodoActivity.class, new Runnable(){
	    		@Override
			public void run() {
				TaltaLioCommands.startActivityForTodo(_activity);
			}
	    });
		new Tab(R.string.title_edit_todo, TodoItemEditActivity.class);
		new Tab(CODE_PICK, R.string.title_pick,
				PickActivity.class, new Runnable() {
			@Override
			public void run() {
				// The pick screen opens immediately only when neither the Home progress animation
				// nor the activity's AnimationManager is animating. Because this is decided before
				// the progress animation is stopped, a stopped animation still delays the launch.
				boolean canMoveOn = (_showingAnimation == false);
				final Runnable runPickActivity = new Runnable(){
					@Override
					public void run() {
						TaltaLioCommands.startActivityForPick(_activity);
					}
				};
				if (_activity instanceof AnimationManager.OnAnimationManagerProvider) {
					AnimationManager.OnAnimationManagerProvider provider = (AnimationManager.OnAnimationManagerProvider) _activity;
					AnimationManager manager = provider.getAnimationManager();
					canMoveOn = canMoveOn && manager.hasAnimations() == false;
				}
				if (_showingAnimation) {
					stopProgressAnimation();
				}
				// While animations are running, open the pick screen a bit later
				if (canMoveOn) {
					runPickActivity.run();
				} else {
					DatabaseHelper.handlerPost(runPickActivity, 200);
				}
			}
		});
		new Tab(R.string.title_editproduct, ProductEditActivity.class);
		new Tab(R.string.title_picklist_settings_short, MyPicksActivity.class);

		new Tab(CODE_FAVORITES, R.string.title_favorites,
	    		FavoritesActivity.class, new Runnable(){
			@Override
			public void run() {
				TaltaLioCommands.startActivityForFavorites(_activity);
			}
	    });
		new Tab(R.string.title_editfavorite, FavoriteEditActivity.class);
		new Tab(CODE_HISTORY, R.string.title_history,
				HistoryActivity.class, new Runnable(){
	    	@Override
			public void run() {
	    		TaltaLioCommands.startActivityForHistory(_activity);
	    	}
	    });
		new Tab(R.string.title_edithistory, HistoryEditActivity.class);
		new Tab(R.string.receipt_title, HistoryReceiptEditActivity.class);
		new Tab(CODE_RECIPES, R.string.title_recipes,
	    		ListOfRecipesActivity.class, new Runnable(){
	    	@Override
			public void run() {
	    		TaltaLioCommands.startActivityForRecipes(_activity);
	    	}
	    });
		new Tab(CODE_RECIPE, R.string.title_ingredients,
				RecipeIngredientsActivity.class, new Runnable(){
	    	@Override
			public void run() {
	    		TaltaLioCommands.startActivityForAnyRecipe(_activity);
	    	}
	    });
		new Tab(R.string.title_editrecipe, RecipeEditActivity.class);
		new Tab(R.string.title_editrecipeitem, RecipeItemEditActivity.class);
		new Tab(CODE_MORE, R.string.title_more,
				MoreActivity.class, new Runnable(){
	    	@Override
			public void run() {
	    		TaltaLioCommands.startActivityForMore(_activity);
	    	}
	    });
		new Tab(CODE_DISCOUNTS, R.string.title_discounts,
					DealHonestDiscountsActivity.class, new Runnable(){
				@Override
				public void run() {
					TaltaLioCommands.startActivityForDeals(_activity);
				}
			});
		new Tab(CODE_BARCODES, R.string.title_barcodes,
					BarcodesActivity.class, new Runnable(){
				@Override
				public void run() {
					TaltaLioCommands.startActivityForBarcodes(_activity);
				}
			});
		new Tab(R.string.title_barcodes, BarcodeEditActivity.class);
		new Tab(CODE_SETTINGS, R.string.title_settings,
	    		SettingsActivity.class, new Runnable(){
	    	@Override
			public void run() {
	    		TaltaLioCommands.startActivityForSettings(_activity);
	    	}
	    });
		new Tab(CODE_AISLES, R.string.title_aisles,
				AislesActivity.class, new Runnable() {
			@Override
			public void run() {
				TaltaLioCommands.startActivityForAisles(_activity);
			}
		});
		new Tab(R.string.title_editaisle, AisleEditActivity.class);
		new Tab(CODE_UNITS, R.string.title_units,
				UnitsActivity.class, new Runnable() {
			@Override
			public void run() {
				TaltaLioCommands.startActivityForUnits(_activity);
			}
		});
		new Tab(R.string.title_editunit, UnitsEditActivity.class);
		new Tab(CODE_ACCOUNTS, R.string.title_accounts, AccountsActivity.class, new Runnable() {
			@Override
			public void run() {
				// The accounts screen opens only when the backup feature check passes; the check
				// handles any message itself.
				if(Features.backup().checkWithMessage(_activity)) {
					TaltaLioCommands.startActivityForAccounts(_activity);
				}
			}
		});
		new Tab(R.string.title_editaccount, AccountEditActivity.class);
		new TabMenu(R.string.title_configure_tabs, new Runnable(){
			@Override
			public void run() {
				configureTabs();
			}
		});
		new Tab(CODE_SEARCH, R.string.title_search, SearchActivity.class, new Runnable() {
			@Override
			public void run() {
				TaltaLioCommands.startActivityForSearch(_activity);
			}
		});
		new Tab(CODE_HELP, R.string.title_help, HelpActivity.class, new Runnable() {
			@Override
			public void run() {
				TaltaLioCommands.onMoreHelp(_activity);
			}
		});
		Tab currentTab = findCurrentTab();
		if (currentTab == null) {
			new OtherTab();
		}
		// Always visible and excluded from both dialogs; its click opens the selection dialog. It
		// reuses HelpActivity.class, but the Help tab earlier in _tabs is found first by
		// findCurrentTab.
		new Tab(R.string.title_show_all_tabs, HelpActivity.class){
			@Override
			public void onClick(View v) {
				TabManager.this.selectTab();
			};
			@Override
			public boolean isVisible() {
				return true;
			}
			@Override
			protected boolean isAvailableAsTab() {
				return false;
			}
			@Override
			public boolean isShowInSelectTab() {
				return false;
			}
		};
	}
	/**
	 * Returns the first tab in _tabs order whose matches accepts the activity, or null. It also
	 * stores the result in _currentTab.
	 */
	protected Tab findCurrentTab(){
		_currentTab = null;
		for (Tab t : _tabs) {
			if (t.matches(_activity)) {
				_currentTab = t;
				break;
			}
		}
		return _currentTab;
	}
	@Override
	public void onResume() {
		registerForBackgroundQueue();
		MightyUncaughtExceptionHandler.checkForErrorReports(_activity, null);
		_visibleTabs = null;
		recreateTabs();
		showDebugInfo(true);
		MightyDebugUtils.doSwitch(_activity);
	}
	/**
	 * Order of steps matters. Views are added while the recent counts are still undecremented.
	 * Counts are then aged, and the current tab's count is reset to 10. The current tab is
	 * highlighted and forced visible even if unconfigured. The FakeTab is added last so its layout
	 * can centre the current tab. Nothing happens if the layout has no TabWrapper.
	 */
	protected void recreateTabs(){
		ViewGroup tabWrapper = (ViewGroup)_activity.findViewById(R.id.TabWrapper);
		if (tabWrapper != null) {
			tabWrapper.removeAllViews();
			for (Tab t : _tabs) {
				t.addTo(tabWrapper);
			}
			// Keys to drop are collected first and removed afterwards, because removing during
			// iteration over keySet would break the loop.
			synchronized (_recentTabs) {
				List<String> removeTabs = new ArrayList<String>();
				for (String key : _recentTabs.keySet()) {
					Integer value = _recentTabs.get(key);
					if (value > 1) {
						_recentTabs.put(key, value-1);
					} else {
						removeTabs.add(key);
					}
				}
				for (String key : removeTabs) {
					_recentTabs.remove(key);
				}
			}
			_currentTab = findCurrentTab();
			if (_currentTab != null) {
				synchronized (_recentTabs) {
					if (TextUtils.isEmpty(_currentTab._code) == false) {
						_recentTabs.put(_currentTab._code, VISIBILITY_COUNTDOWN_START);	
					}
				}
				TextView tabView = _currentTab.getView();
				tabView.setBackgroundResource(R.drawable.tab_current);
				tabView.setTextColor(0xFFFFFFFF);
				tabView.setTypeface(null, Typeface.BOLD);
				tabView.setVisibility(View.VISIBLE);
				HorizontalScrollView scroller = ((HorizontalScrollView)_activity.findViewById(R.id.TabScroll)); 
				if (scroller != null) {
					scroller.scrollTo(_lastScrollX, 0);
					TextView fakeTab = new FakeTab(_activity);
					fakeTab.setText(">");
					tabWrapper.addView(fakeTab);
				}
			}
		}
	}
	/**
	 * Dialog positions map to tabs through map. A preselection of -1 leaves no item checked when
	 * the current tab is not listed. tab.onClick ignores its view argument, so null is passed.
	 */
	public void selectTab(){
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		final HashMap<Integer, Tab> map = new HashMap<Integer, Tab>();
		Integer selected = populateTabArray(items, map, false);
		final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(R.string.title_select_tab);
		builder.setSingleChoiceItems(items.toArray(new CharSequence[]{}), selected, new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int item) {
		    	Tab tab = map.get(item);
		    	if (tab != null) {
		    		tab.onClick(null);
		    	}
		        dialog.dismiss();
		    }
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Runs only if the tab configuration feature check passes. Each tick takes effect at once
	 * through showTab, which saves and rebuilds. Cancelling empties _recentTabs, so the next
	 * rebuild shows only configured tabs and the current one.
	 */
	public void configureTabs() {
		if (Features.tabConfigure().checkWithMessage(_activity)) {
			ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			final HashMap<Integer, Tab> map = new HashMap<Integer, Tab>();
			populateTabArray(items, map, true);
			final boolean[] selected = new boolean[items.size()];
			// Positions in map run from 0 to items.size() - 1 without gaps, so every index has a
			// tab.
			for (int i = 0; i < selected.length; i++) {
				selected[i] = map.get(i).isConfiguredVisibility();
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setTitle(R.string.title_configure_tabs);
			builder.setMultiChoiceItems(items.toArray(new CharSequence[]{}), selected,
					new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean isChecked) {
					Tab tab = map.get(which);
					showTab(tab, isChecked);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					synchronized (_recentTabs) {
						_recentTabs.clear();
					}
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}
	/**
	 * Positions count only the tabs that pass the filter, so they match the dialog rows. If
	 * several listed tabs match the activity, the last one sets the returned position; with none
	 * it stays -1.
	 */
	protected Integer populateTabArray(ArrayList<CharSequence> items,
			final HashMap<Integer, Tab> map, boolean configure) {
		Integer i = 0;
		Integer selected = -1;
		for (Tab t : _tabs) {
			boolean isShow = configure ? t.isShowInConfigureTabs() : t.isShowInSelectTab();
			if (isShow) {
				if (t.matches(_activity)) {
					selected = i;
				}
				items.add(t._title);
				map.put(i, t);
				i++;
			}
		}
		return selected;
	}
	@Override
	public void onPause() {
		showDebugInfo(false);
		unregisterForBackgroundQueue();
	}
	@Override
	public void onStart() {
	}
	@Override
	public void onStop() {
	}
	@Override
	public void onScrollChanged() {
		HorizontalScrollView scroller = ((HorizontalScrollView)_activity.findViewById(R.id.TabScroll)); 
		if (scroller != null) {
			_lastScrollX = scroller.getScrollX();
		}
	}
	private void registerForBackgroundQueue() {
		MightyAsyncTaskQueue.registerListener(this);
		startAnimationIfQueueNotEmpty();
	}
	private void unregisterForBackgroundQueue() {
		MightyAsyncTaskQueue.unregisterListener(this);
		stopProgressAnimation();
	}
	/**
	 * The _showingAnimation guard prevents restarting while a pulse is running. onAnimationEnd
	 * calls this again, so pulses repeat until the queue is empty.
	 */
	private void startAnimationIfQueueNotEmpty(){
		View view = _activity.findViewById(R.id.TabHome);
		boolean isQueueEmpty = MightyAsyncTaskQueue.isQueueEmpty();
		if (view != null) {
			if (isQueueEmpty == false) {
				if (_showingAnimation == false) {
					Animation anim1 = AnimationUtils.loadAnimation(_activity, R.anim.in_progress);
					anim1.setAnimationListener(this);
					view.startAnimation(anim1);
				}
			}
		}
	}
	/**
	 * Clears the Home view's animation only while one is marked as running.
	 */
	protected void stopProgressAnimation() {
		if (_showingAnimation) {
			View view = _activity.findViewById(R.id.TabHome);
			view.clearAnimation();
		}
	}
	@Override
	public void onQueueStateChanged(boolean isEmpty) {
		if (isEmpty == false) {
			startAnimationIfQueueNotEmpty();
		}
	}
	@Override
	public void onAnimationStart(Animation animation) {
		_showingAnimation = true;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		_showingAnimation = false;
		startAnimationIfQueueNotEmpty();
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	/**
	 * Returns the first tab with this title. title_barcodes is used by both the barcodes list tab
	 * and the barcode editor tab, and the list tab comes first.
	 */
	public Tab getTabByTitleId(int tabTitleId) {
		for (Tab t : _tabs) {
			if (t.matchesTitle(tabTitleId)) {
				return t;
			}
		}
		return null;
	}
	/**
	 * Requires not running under tests, an active (resumed) manager and the "debug" log category
	 * being visible.
	 */
	protected boolean isShowDebugInfo() {
		return TestHelper.isInTests() == false
				&& _isActive
				&& MightyLog.isVisibleCategory("debug");
	}
	protected void showDebugInfo(boolean activate) {
		_isActive = activate;
		showDebugInfo();
	}
	/**
	 * The first call looks up the views and wires the debug menu. While the conditions hold, the
	 * text is refreshed and the method reposts itself every 1000 ms. After onPause clears
	 * _isActive, the next scheduled call does nothing and the loop ends.
	 */
	protected void showDebugInfo() {
		if (isShowDebugInfo()) {
			if (_infoView == null) {
				_infoView = (TextView) _activity.findViewById(R.id.DebugInfo);
				View menuView = _activity.findViewById(R.id.DebugMenu);
				menuView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MightyDebugUtils.mainDebugMenu(_activity);
					}
				});
				if (_infoView != null) {
					UIHelperMG.showView(_activity, R.id.DebugInfoWrapper, true);
				}
			}
			if (_infoView != null) {
				String info = DebugUtils.debugger().getResourceUsage();
				_infoView.setText(info);
				Runtime r = Runtime.getRuntime();
				r.gc();
				DatabaseHelper.handlerPost(new Runnable(){
					@Override
					public void run() {
						showDebugInfo();
					}
				}, 1000);
			}
		}
	}
}
