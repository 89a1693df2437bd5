/*
 * A base screen that shows a shopping list's groups and their children in an expandable list, with
 * per-list scroll and expansion state kept across pauses and list switches. The intent and the ORM
 * fix the current list id in a shared LongParam. That param drives the title, the navigation
 * drawer and, through a change listener, a full requery of the adapter. The adapter is created
 * lazily in onStart and dropped in onStop. Visible position and expanded group ids are saved on
 * pause and before a requery, and restored on resume and after it, keyed by class name plus list
 * id. Subclasses supply the adapter, the context menus and the delete actions.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.taltalio.lib.ActivityStateListeners;
import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.PhotoManager;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.AbsShoppingListNavigationController;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.NavigationController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.EntityTreeAdapter;
import com.fentavik.grocery.entities.ReceiptEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.settings.CustomLocaleSetting;
import com.fentavik.grocery.ui.AnimationManager;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.grocery.ui.titles.TitleScope;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.properties.Property;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbsExpandableActivity<G extends Entity, C extends Entity> extends ExpandableListActivity implements
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener,
		ActivityStateListeners.OnActivityStateProvider, ContentController.OnDrawerButtonLongClick,
		ModelFields.ProductModelFields, AnimationManager.OnAnimationManagerProvider, OnGetHelpLinkText,
		LifeCycle.LifeCycleProvider {

	/**
	 * Fans activity lifecycle events out to registered listeners, such as the AnimationManager
	 * added in onCreate.
	 */
	protected ActivityStateListeners _stateListeners = new ActivityStateListeners();

	protected EntityTreeAdapter<G, C> _adapter;
	protected AnimationManager _animationManager;

	/**
	 * Ids of the currently expanded groups, kept by id rather than position so they still match
	 * after the adapter is rebuilt and groups move.
	 */
	protected ArrayList<Long> _expandedGroups = new ArrayList<Long>();
	/**
	 * Static, so saved list state outlives this activity instance; one entry per instance name,
	 * and a later save for the same name replaces the earlier one.
	 */
	protected static HashMap<String, SavedState> _expandableViewStates = new HashMap<String, SavedState>();

	/** Instance name of the list the current adapter was created for. */
	private String mShownInstanceName;

	/**
	 * Id of a child asked for through the intent; -1 means none.
	 */
	protected long _highlightChildId = -1;

	protected abstract EntityTreeAdapter<G, C> createAdapterInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent is read before super.onCreate, and the theme and locale are applied before
		// any content view exists so the layout inflates with them.
		Intent intent = activity().getIntent();
		super.onCreate(savedInstanceState);
		CustomLocaleSetting.configureLocale();
		activity().setTheme(DesignThemeManager.getCurrentTheme());
		// Must come before createContentController, because the title and navigation controllers
		// built there read params().
		initializeParams();

		createContentController();

		activity().setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		getExpandableListView().setOnCreateContextMenuListener(this);

		scheduleSelectItem(intent);

		registerStateListener(_animationManager = new AnimationManager());

		// Any later change of the current list id triggers a requery through onChangedCurrentList.
		params().listeners().add(new Params.OnParamChangedListener() {
			@Override
			public void onParamChanged(Params params) {
				onChangedCurrentList(params().currentId().get());
			}
		});
		lifeCycle().onCreate();
	}

	protected void createContentController() {
		// Lets an existing controller release its views before it is replaced.
		if (mContentController != null) {
			mContentController.willBeDiscarded();
		}
		mContentController = new ContentController(activity(),
				getLayoutProvider(),
				createTitleController(),
				createNavigationController(),
				getOverflowMenuProvider());
		setContentView(mContentController.createContentView());
	}

	final MightyActivityLifeCycle mLifeCycle = new MightyActivityLifeCycle(this);

	@Override
	public MightyActivityLifeCycle lifeCycle() {
		return mLifeCycle;
	}

	/**
	 * When the lifecycle object says finishing must wait, the request is handed to it instead of
	 * being dropped.
	 */
	@Override
	public void finish() {
		if (!lifeCycle().canFinish()) {
			lifeCycle().finishWhenPossible();
		} else {
			super.finish();
		}
	}

	public void onNewIntent(Intent intent) {
		// setIntent is needed because initializeParams reads getIntent(), which would otherwise
		// still return the first intent.
		super.onNewIntent(intent);
		setIntent(intent);
		initializeParams();
		scheduleSelectItem(intent);
	}

	protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {
			@Override
			public int getFragmentLayoutResId() {
				return R.layout.listing_expandable_fragment;
			}

			@Override
			public int getActionbarLayoutResId() {
				return R.layout.listing_expandable_actionbar;
			}
		};
	}

	protected NavigationController createNavigationController() {
		AbsShoppingListNavigationController nav = new SourceListNavigationController();
		return nav;
	}

	class SourceListNavigationController extends AbsShoppingListNavigationController {

		@Override
		protected Property<Long> currentId() {
			return params().currentId();
		}
	}

	public void onPreparePickList(MightyMenuItems.MenuItem item) {
	}

	public void onPrepareHistory(MightyMenuItems.MenuItem item) {
	}

	protected OverflowMenuController getOverflowMenuProvider() {
		return new OverflowMenuController(activity(), orm()) {
			@Override
			protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
				super.onPrepareOverflowMenu(menu);
				menu.add(R.string.command_deleteall)
						.icon(R.attr.menuActionDelete)
						.action(new Runnable() {
							@Override
							public void run() {
								onDeleteAllClick();
							}
						});
			}
		};
	}

	protected ContentController mContentController;

	LongParam mParams;

	/**
	 * Lazily created, so any caller, including controllers built during onCreate, gets the same
	 * instance; subclasses may supply their own through onCreateParams.
	 */
	public LongParam params() {
		if (mParams == null) {
			mParams = onCreateParams();
		}
		return mParams;
	}

	protected LongParam onCreateParams() {
		return new LongParam();
	}

	/**
	 * Setting the id here also fires the param listener registered in onCreate when that listener
	 * is already attached, for example on a new intent.
	 */
	protected void initializeParams() {
		processIntentParams(getIntent());
		params().currentId().set(mRequestedDestinationListId);
	}

	Long mRequestedDestinationListId;

	/**
	 * Defaults to the ORM's current list. When the intent names a list, that id wins and becomes
	 * the ORM's current list too, so later screens and canResume see it.
	 */
	protected void processIntentParams(Intent intent) {
		mRequestedDestinationListId = orm().currentListId();
		if (intent.hasExtra("com.fentavik.grocery.list_id")) {
			long listId = intent.getLongExtra("com.fentavik.grocery.list_id", orm().currentListIdSafe());
			mRequestedDestinationListId = listId;
			orm().setCurrentListId(mRequestedDestinationListId);
		}
	}

	protected ExpandableTitleController titleController() {
		return (ExpandableTitleController) mContentController.titleController();
	}

	protected ExpandableTitleController createTitleController() {
		ExpandableTitleController controller = new ExpandableTitleController();
		return controller;
	}

	/**
	 * Title is the activity title; the subtitle is the current list's name, loaded asynchronously
	 * from the list service and put into the subtitle format string.
	 */
	class ExpandableTitleController extends DynamicTitleController<Long> {

		public ExpandableTitleController() {
			super(params());
		}

		public void onBindTo(TitleScope binder) {
			super.onBindTo(binder);
			binder().title().set(activity().getTitle());
		}

		protected void setCurrentTitle(String title) {
			String subtitle = String.format(Rx.string(R.string.title_format_subtitle), title);
			binder().subtitle().set(subtitle);
		}

		protected Promise<String> requestCurrentTitle(Long currentId) {
			return orm().listService().selectListName(currentId);
		}
	}

	/**
	 * Does nothing until an adapter exists or when the new id is null. State is saved under the
	 * name of the list still shown, the adapter is rebuilt for the new id, and the new list's own
	 * state is restored, even if the requery throws.
	 */
	protected void onChangedCurrentList(Long newId) {
		if (_adapter != null && newId != null) {
			onSaveListState();
			try {
				requeryRoot();
			} finally {
				onRestoreListState();
			}
		}
	}

	/**
	 * An extra that is missing reads as 0, so both a positive item id and a positive group id are
	 * required.
	 */
	protected void scheduleSelectItem(Intent intent) {
		if (intent != null) {
			final long selectId = intent.getLongExtra("com.fentavik.grocery.param.select_item_id", 0);
			if (selectId > 0) {
				final long groupId = intent.getLongExtra("com.fentavik.grocery.param.select_group_id", 0);
				if (groupId > 0) {
					_highlightChildId = selectId;
					// Delayed 200 ms so the adapter has time to load its groups before they are
					// searched.
					ThisApp.handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// The group is matched first by its own id, then by parent_id.
							G foundGroup = _adapter.groups().find("_id", String.valueOf(groupId));
							if (foundGroup == null) {
								foundGroup = _adapter.groups().find("parent_id", String.valueOf(groupId));
							}
							if (foundGroup != null) {
								int groupPosition = _adapter.groups().indexOf(foundGroup);
								getExpandableListView().expandGroup(groupPosition);
								EntityList<? extends Entity> children = _adapter.children(foundGroup.getId());
								Entity child = children.find("_id", String.valueOf(selectId));
								if (child != null) {
									int childPosition = children.indexOf(child);
									if (childPosition >= 0 && groupPosition >= 0) {
										getExpandableListView().setSelectedChild(groupPosition, childPosition, true);
										// Turns the (group, child) pair into a flat row index, for
										// example group 2, child 3, which setSelectionFromTop
										// needs to place the row 100 dp below the top.
										long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition,
												childPosition);
										int flatPosition = getExpandableListView().getFlatListPosition(packedPosition);
										getExpandableListView().setSelectionFromTop(flatPosition,
												UIHelperMG.dpToPixels(100));
									}
								}
							}
						}
					}, 200);
				}
			}
		}
	}

	public Activity activity() {
		return this;
	}

	public Scope binder() {
		return new Scope.ScopeOfActivity(activity());
	}

	public AbsExpandableActivity<G, C> fragment() {
		return this;
	}

	public MightyORM orm() {
		return TaltaLioApp.orm();
	}

	@Override
	public AnimationManager getAnimationManager() {
		return _animationManager;
	}

	/**
	 * For example the class name, "-" and list id 42; while no list id is set the suffix is
	 * "null".
	 */
	protected String getActivityInstanceName() {
		String instanceName = getClass().getName() + "-" + getShoppingListId();
		return instanceName;
	}

	/**
	 * Snapshot of an ExpandableListView: adapter index of the first visible row, that row's top
	 * offset in pixels, and a copy of the expanded group ids.
	 */
	static class SavedState<G extends Entity, C extends Entity> {

		int _firstVisiblePosition;
		int _topSpacing;
		private ArrayList<Long> _savedExpandedGroups;

		public SavedState(AbsExpandableActivity<G, C> activity) {
			ExpandableListView view = activity.getExpandableListView();
			int firstVisiblePosition = view.getFirstVisiblePosition();
			View firstVisibleChild = view.getChildAt(0);
			// With no visible rows the offset falls back to 0.
			int topSpacing = firstVisibleChild != null ? firstVisibleChild.getTop() : 0;
			_firstVisiblePosition = firstVisiblePosition;
			_topSpacing = topSpacing;
			_savedExpandedGroups = new ArrayList<Long>(activity._expandedGroups);
		}


		public void restore(AbsExpandableActivity<G,C> activity) {
			// The saved list becomes the activity's live list, so later expand and collapse
			// callbacks change this same object.
			activity._expandedGroups = _savedExpandedGroups;
			activity.reopenExpandedGroups();
			activity.getExpandableListView().setSelectionFromTop(_firstVisiblePosition, _topSpacing);
		}
	}

	protected void onSaveListState() {
		// Uses the name recorded when the adapter was made, so a save just before a list switch is
		// filed under the old list rather than the new id.
		String instanceName = mShownInstanceName != null ? mShownInstanceName : getActivityInstanceName();
		_expandableViewStates.put(instanceName, new SavedState<G, C>(this));
		MightyLog.dd("debug", "onSaveInstanceState " + instanceName + ", group count: "
				+ this.getExpandableListAdapter().getGroupCount());
	}

	protected void onRestoreListState() {
		String name = getActivityInstanceName();

		MightyLog.dd("debug", "onRestoreInstanceState " + name + ", group count: "
				+ this.getExpandableListAdapter().getGroupCount());

		// A list seen before gets its old scroll and expansion back. A new one starts with every
		// group collapsed and scrolled to the top when it has groups.
		if (_expandableViewStates.containsKey(name)) {
			SavedState<G, C> savedState = _expandableViewStates.get(name);
			savedState.restore(this);
		} else {

			_expandedGroups.clear();
			reopenExpandedGroups();

			if (getExpandableListAdapter().getGroupCount() > 0) {
				this.getExpandableListView().setSelectionFromTop(0, 0);
			}
		}
	}

	/**
	 * The ids are copied and the live list cleared first, because expandGroup calls onGroupExpand,
	 * which adds the id back. The list ends up holding only groups that exist in the current
	 * adapter. Groups not in the saved set are collapsed.
	 */
	protected void reopenExpandedGroups() {
		if (this.getExpandableListAdapter() != null) {
			ArrayList<Long> savedExpandedGroups = new ArrayList<Long>(_expandedGroups);
			_expandedGroups.clear();
			

			ExpandableListAdapter adapter = this.getExpandableListAdapter();
			ExpandableListView view = this.getExpandableListView();
			int groupCount = this.getExpandableListAdapter().getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				long groupId = adapter.getGroupId(i);
				if (savedExpandedGroups.contains(groupId)) {
					view.expandGroup(i);
				} else {
					if (view.isGroupExpanded(i)) {
						view.collapseGroup(i);
					}
				}
			}
		}
	}

	@Override
	public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener) {
		_stateListeners.registerListener(listener);
	}

	public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener, boolean unregisterOnStop) {
		_stateListeners.registerListener(listener, unregisterOnStop);
	}

	@Override
	public void unregisterStateListener(ActivityStateListeners.OnActivityStateListener listener) {
		_stateListeners.unregisterListener(listener);
	}

	@Override
	public void onStart() {
		super.onStart();
		_stateListeners.onStart();
		lifeCycle().onStart();
		// Builds the adapter now, since onStop destroys it each time the activity leaves the
		// screen.
		adapter();

		Analytics.activityStart(this);
	}

	/**
	 * Filled in by canResume when resuming is refused; run and shown by onResume before it
	 * finishes the activity.
	 */
	protected Runnable mCantResumeRunnable;
	protected String mCantResumeErrorMessage;

	public void onResume() {
		super.onResume();
		if (!canResume()) {
			MightyLog.e("AbsExpandableActivity: Could not resume: %s", this.getClass().getSimpleName());
			if (mCantResumeRunnable != null) {
				// Runs before the message check because onTransitionToAllLists sets
				// mCantResumeErrorMessage, so that message is shown in the same pass.
				mCantResumeRunnable.run();
			}

			if (mCantResumeErrorMessage != null) {
				UIHelper.toast(mCantResumeErrorMessage);
			}

			finish();
		} else {
			_stateListeners.onResume();
			lifeCycle().onResume();
			// Runs after onStart has built the adapter, so the saved expansion can be matched
			// against its group ids.
			onRestoreListState();
			mContentController.populateDrawers();
		}

	}

	/**
	 * Resuming needs a current list in the ORM. Without one, the fallback sends the user to all
	 * lists.
	 */
	protected boolean canResume() {
		boolean result;

		result = orm().currentListId() != null;
		if (!result) {
			MightyLog.e("Current List is  null");
			mCantResumeRunnable = onTransitionToAllLists;
		} else {
			result = true;
		}
		return result;
	}

	protected final Runnable onTransitionToAllLists = new Runnable() {
		@Override
		public void run() {
			TaltaLioApp.transitionFrom(activity()).toAllLists();
			mCantResumeErrorMessage = Rx.string(R.string.msg_list_of_lists_is_empty);
		}
	};

	@Override
	public void onPause() {
		// Saved before the listeners and super run, while the list view still holds its current
		// rows.
		onSaveListState();
		lifeCycle().onPause();
		_stateListeners.onPause();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		_stateListeners.onStop();
		lifeCycle().onStop();
		// The adapter is released each time the activity stops and is rebuilt in onStart, so the
		// list shows fresh data on return.
		destroyAdapter();
		Analytics.activityStop(this);
		MightyLog.i("Stopped Expandable activity");
	}

	@Override
	public void onDestroy() {
		lifeCycle().onDestroy();
		_stateListeners.onDestroy();
		super.onDestroy();
		MightyLog.i("Destroyed Expandable activity");
	}

	/**
	 * Besides creating the adapter, records which list it belongs to, watches it for data changes,
	 * attaches it to the view, and closes the drawers once its group query completes.
	 */
	protected EntityTreeAdapter<G, C> adapter() {
		if (_adapter == null) {
			_adapter = createAdapterInstance();
			mShownInstanceName = getActivityInstanceName();
			_adapter.registerDataSetObserver(_datasetObserver);
			setListAdapter(_adapter);
			onStartedRootQuery(_adapter.groupPromise());
			onChangedAdapter();
		}
		return _adapter;
	}

	protected void onStartedRootQuery(Promise<EntityList<G>> groupPromise) {
		groupPromise.then(new Runnable() {
			@Override
			public void run() {
				mContentController.closeDrawers();
			}
		});
	}

	protected void destroyAdapter() {
		if (_adapter != null) {
			// Detached from the view before the observer is removed and the reference cleared, so
			// the view no longer holds the adapter.
			setListAdapter(null);
			_adapter.unregisterDataSetObserver(_datasetObserver);
			_adapter = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CustomLocaleSetting.configureLocale();
		super.onConfigurationChanged(newConfig);
		_stateListeners.onConfigurationChanged(newConfig);
		lifeCycle().onConfigurationChanged(newConfig);
	}

	/**
	 * Forwards every data change of the adapter to the onChangedAdapter hook.
	 */
	DataSetObserver _datasetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			onChangedAdapter();
		}
	};

	/**
	 * Also called by reopenExpandedGroups through expandGroup; a null group adds nothing.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		G group = _adapter.getGroup(groupPosition);
		if (group != null) {
			_expandedGroups.add(group.getId());
		}
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		G group = _adapter.getGroup(groupPosition);
		if (group != null) {
			_expandedGroups.remove(Long.valueOf(group.getId()));
		}
	}

	protected void setItemCheck(ImageButton checkView, boolean isChecked) {
		// Clears the image with resource 0 when unchecked.
		UIHelperMG.setImageResource(4, checkView, isChecked
				? UIHelperMG.getCheckResourceInt(true)
				: 0);
	}

	protected abstract void onCreateContextMenuForGroup(ContextMenu menu, long groupId);

	protected abstract void onCreateContextMenuForChild(ContextMenu menu, long childId);

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Any other kind of menu info ends the method without building a menu.
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// info.id is the id of the pressed row, a group id here and a child id in the next
			// branch.
			onCreateContextMenuForGroup(menu, info.id);
		} else if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			onCreateContextMenuForChild(menu, info.id);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (TaltaLioCommands.handleCommand(this, item)) {
			return true;
		} else {
			// Shared commands get first chance; both delete-all menu ids open the same
			// confirmation.
			if (item.getItemId() == R.id.MenuItemDeleteAllPresets || item.getItemId() == R.id.MenuItemDeleteAll) {
				onDeleteAllClick();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDeleteAllClick() {
		// Records are removed only after the user confirms; choosing No does nothing.
		UIHelper.showYesNoQuestion(activity(), R.string.title_confirm_delete_all, R.string.msg_deleting_all,
				new Runnable() {
					@Override
					public void run() {
						doDeleteAllRecords();
					}
				}, null);
	}

	protected abstract void doDeleteAllRecords();

	protected abstract boolean onContextItemSelectedForGroup(int itemId, long groupId);

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info;
		try {
			info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		boolean handled = false;
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			handled = onContextItemSelectedForGroup(item.getItemId(), info.id);

		} else if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// info.id identifies only the child, so the parent group id is found from the group
			// position packed into the menu info.
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			G group = adapter().getGroup(groupPosition);
			handled = onContextItemSelectedForChild(item.getItemId(), group.getId(), info.id);
		}
		return handled;
	}

	/**
	 * Handles Edit and Delete; any other item id is reported as unhandled so callers can try other
	 * handlers.
	 */
	protected boolean onContextItemSelectedForChild(int itemId, long groupId, long childId) {
		boolean handled = true;
		if (itemId == R.id.MenuItemEdit) {
			onEditChild(groupId, childId);
		} else if (itemId == R.id.MenuItemDelete) {
			onDeleteChild(groupId, childId);
		} else {
			handled = false;
		}
		return handled;
	}

	protected abstract void onDeleteChild(long groupId, long childId);

	public void onGroupExpandClick(View view) {
		BindingScope scope = scopeOf(view);
		if (scope != null) {
			onEditGroup(scope.entity());
		}
	}

	/**
	 * Only non-system receipts open for editing; other entity types and system receipts are
	 * ignored.
	 */
	protected void onEditGroup(Entity entity) {
		ReceiptEntity receipt = entity.as(ReceiptEntity.class);
		if (receipt != null && !receipt.isSystem().getBool()) {
			TaltaLioCommands._movingForward = true;
			TaltaLioApp.transitionFrom(activity()).toEntity(entity);
		}
	}

	protected void onEditGroup(long groupId) {
		G group = adapter().groups().findById(groupId);
		onEditGroup(group);
	}

	public void onExpandClick(View view) {
		BindingScope scope = scopeOf(view);
		if (scope != null && scope.entity() != null) {
			onEditChildEntity(scope.entity());
		}
	}

	protected void onEditChildEntity(Entity entity) {
		// Marks the transition as forward navigation before starting it; subclasses can add extras
		// through getChildActivityParamsPopulator.
		TaltaLioCommands._movingForward = true;
		TaltaLioApp.transitionFrom(activity()).toEntity(entity).with(getChildActivityParamsPopulator());
	}

	protected void onEditChild(long groupId, long id) {
		EntityList<C> children = adapter().children(groupId);
		// A group with no loaded children is skipped.
		if (children != null) {
			C child = children.findById(id);
			onEditChildEntity(child);
		}
	}

	public void onPhotoViewClick(View view) {
		BindingScope scope = scopeOf(view);
		// Only entities that implement Entity.Photos carry a photo name to open.
		if (scope != null && scope.entity() instanceof Entity.Photos) {
			PhotoManager.PhotoService service = new PhotoManager.PhotoService();
			service.openPhoto(activity(), scope.entity().photoName());
		}
	}

	public void onSettingsClick(View view) {
	}

	protected TaltaLioDispatcher.OnPopulateIntent getChildActivityParamsPopulator() {
		return null;
	}

	public BindingScope scopeOf(View view) {
		return BindingScope.scopeOf(view);
	}

	public void onCheckClick(View view) {
		BindingScope scope = scopeOf(view);
		if (scope != null) {
			// The bound entity is taken to be a child of type C.
			C entity = (C) scope.entity();
			onCheckEntity(entity);
		}
	}

	/**
	 * Only item entities can be checked. The toggle is committed through the ORM, then the adapter
	 * refreshes its rows.
	 */
	private void onCheckEntity(C entity) {
		AbsItemEntity product = entity.as(AbsItemEntity.class);
		if (product != null) {

			product.isChecked().toggle();
			orm().commitUITransaction();
			adapter().discardDirtyRefresh();

		}
	}

	/**
	 * A tap on a child toggles its check mark; returning true marks the click as consumed.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		C child = adapter().getChild(groupPosition, childPosition);
		onCheckEntity(child);
		return true;
	}

	protected void onChangedAdapter() {
	}

	protected Long getShoppingListId() {
		return params().currentId().get();
	}

	/**
	 * Rebuilding the adapter also records the new instance name and starts a new group query.
	 */
	protected void requeryRoot() {
		destroyAdapter();
		adapter();
	}

	public void onOverflowMenuClick(View view) {
		mContentController.onOverflowMenuClick(view);
	}

	/**
	 * The content controller sees every key first, for example to close an open drawer; only keys
	 * it declines reach the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MightyLog.i("UI: Back button");
		boolean isHandled = mContentController.onKeyDown(keyCode, event);
		return isHandled ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the current list; it becomes the navigation root only when the back-track setting is
	 * off.
	 */
	@Override
	public void onDrawerButtonLongClick(View view) {
		TaltaLioApp.transitionFrom(activity())
				.toShoppingList(orm().currentListId())
				.root(!SettingsNew.isBackTrack().get());
	}

}
