/*
 * Runs the screen that shows one shopping list's items on top of a generic entity-listing
 * activity. The list id comes from intent extras or from the ORM's stored current list, and each
 * adapter query builds a fresh ShoppingList listing for that id. Taps, long taps, context and
 * overflow menu commands and toolbar buttons then toggle, price, postpone, copy, delete or share
 * items. New items arrive through the lookup controller, the old search dialog, voice recognition
 * or barcode scans, and their results return through onNewIntent and onActivityResult. Database
 * work is wrapped in Promise objects, often run through the app's inBackground helper, with
 * follow-up steps chained by then.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.SettingsNew;
import com.taltalio.lib.SortingOptionsDialog;
import com.taltalio.lib.StaticLayoutView;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.db.Recognizer;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributorUI;
import com.fentavik.grocery.models.ItemModelFeatures;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.services.BarcodeService;
import com.fentavik.grocery.services.DebugServiceUI;
import com.fentavik.grocery.services.VoiceRecognitionService;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.ItemLookupController;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.SidebarManager;
import com.fentavik.grocery.ui.ToolbarButtonManager;
import com.fentavik.grocery.ui.WidgetAction;
import com.fentavik.grocery.ui.observers.ShoppingListContentObserver;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.grocery.ui.titles.SourceTitleController;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.UISelectorControl;
import com.fentavik.lib.app.LifeCycle;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.Params;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Listing activity for AbsItemEntity rows. isShoppingList and isFavoritesList compare the adapter
 * provider's reported entity class exactly, so much of the tap, menu and checkout behaviour below
 * depends on which class an overriding provider returns.
 */
public class ShoppingListActivityBase extends AbsListingEntityActivity<  AbsItemEntity>  
		implements
		ContentController.OnDrawerButtonLongClick,
		ModelFields.ItemModelFields,
		ModelFields.ListModelFields,
		OnGetHelpLinkText,
		UIHelper.OnItemRowLongClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The recognizer lives as long as the activity: onActivityResult hands voice results to
		// it, and onProcessVoiceInput passes it on to the voice service.
		_recognizer = new Recognizer(orm());

		// The observer's updateUI runs on every onUpdateUI call, and its shake listener is
		// registered once here.
		mContentObserver = new ShoppingListContentObserver(this);
		_sidebarManager = new SidebarManager(this);
		mContentObserver.registerShakeListener();
		
		// Shortcut extras may switch the ORM's current list and schedule voice input; onNewIntent
		// repeats this for intents delivered to an existing instance.
		checkShortcutParams(getIntent());
		
		// The follower replays the one-shot add, barcode and voice requests from the intent on
		// each resume.
		lifeCycle().addFollower(new ShoppingListLifeCycleBase());
	}
	
	protected ShoppingListContentObserver mContentObserver;
	
	/**
	 * Both accessors return the activity params cast to LongParam, which carries the current list
	 * id; params2 is the form handed to the title controller's constructor.
	 */
	public LongParam params2() {return (LongParam) super.params();}
	@Override public LongParam params() {return (LongParam) super.params();}
	
	@Override protected Params onCreateParams() {
		return new ShoppingListParams();
	}

	/**
	 * Picks the list this screen shows. If both the list_id extra and the widget extra are
	 * present, the widget value wins because it is read second. A found id is written to the ORM
	 * as the current list; with neither extra, the ORM's existing current list is used. Example:
	 * widget id 5 and list_id 3 gives current list 5.
	 */
	class ShoppingListParams extends LongParam {
		@Override public void initialize() {
			super.initialize();
			Intent intent = getIntent();
			Long listId = null;
			
			if (intent.hasExtra("com.fentavik.grocery.list_id")) {
				// hasExtra was just checked, so currentListIdSafe is returned only when the stored
				// extra is not a long.
				listId = intent.getLongExtra("com.fentavik.grocery.list_id", orm().currentListIdSafe());
			}
			if (intent.hasExtra(WidgetAction.WIDGET_PARAM_LIST_ID)) {
				listId = intent.getLongExtra(WidgetAction.WIDGET_PARAM_LIST_ID, orm().currentListIdSafe());
			}

			if (listId != null) {
				// Storing the id in the ORM keeps getShoppingListId and getSourceId, which read
				// orm().currentListId(), in step with this param.
				orm().setCurrentListId(listId);
			}
			else {
				listId = orm().currentListId();
			}
			currentId().set(listId);
		}
	};
	
	protected void createContentController() {
		super.createContentController();
		// Row long clicks go to onLongClickListener, which consumes them only in the
		// long-tap-crossout mode.
		getListView().setOnItemLongClickListener(onLongClickListener);
		// Dropping the lookup controller makes the next onAddNewItemClick build one bound to the
		// new content controller's ad view; isAddMode reports false until then.
		_itemLookupController = null;
	}
	
	@Override protected AdapterProvider onCreateAdapterProvider() {
		return new ShoppingAdapterProvider();
	}
	
	class ShoppingAdapterProvider extends BaseAdapterProvider {
		@Override
		public Class<? extends Entity> getEntityClass() {
			return ItemEntity.class;
		}
		@Override
		public Class<?>[] getEntityClasses() {
			// Besides the item classes, the aisle projection and the cart and approve separator
			// types nested in ShoppingList are registered as entity classes of this adapter.
			return new Class<?>[] { getEntityClass(), AbsItemEntity.class, ShoppingList.AisleEntityProjection.class,
					ShoppingList.CartSeparatorEntity.class, ShoppingList.ApproveSeparatorEntity.class };		
		}
		@Override
		protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
			// Each new query builds a new ShoppingList for the current source id and keeps it in
			// mShoppingListing, so listing() and getDragDropService work on the listing behind the
			// latest query.
			mShoppingListing = onCreateListing();
			
			return mShoppingListing.promise();
		}
		protected ShoppingList onCreateListing() {
			return new ShoppingList(orm(), getSourceId());			
		}
	};
	
	public static final String PARAM_PARENT_ID = "com.fentavik.grocery.parent_id";
	
	private ItemLookupController _itemLookupController;
	private Recognizer _recognizer;
	protected ShoppingList mShoppingListing; 

	/**
	 * mShoppingListing is assigned only when the provider creates its entity-list promise, so
	 * entityList() is called first; getDragDropService reads the field directly without this step.
	 */
	public ShoppingList listing() {
		entityList();
		return mShoppingListing;
	}
	
	/**
	 * Feature flags come from the sample entity of the listing's selector; every availability
	 * check that calls features() goes through listing().
	 */
	public ItemModelFeatures features() {
		return listing().selector().sampleEntity().features();
	}
	
	@Override protected TitleController onCreateTitleController() {
		 ShoppingListTitleController controller = new ShoppingListTitleController();

		 return controller;
	}
	
	/**
	 * The title is the list name, fetched asynchronously from the list service for the id held in
	 * params2.
	 */
	class ShoppingListTitleController extends DynamicTitleController.DynamicTitleControllerLong {
		public ShoppingListTitleController() {
			super(params2());
		}
		
		@Override protected Promise<String> requestCurrentTitle(Long currentId) {
			return orm().listService().selectListName(currentId);
		}
	}
	
	/**
	 * List state is saved before the switch, and the finally block restores it even if setting the
	 * id or requerying throws.
	 */
	@Deprecated
	protected void onCurrentListChanged(long currentId) {
		onSaveListState();
		try {
			orm().setCurrentListId(currentId);
			adapterProvider().requeryAdapter();
		}
		finally {
			onRestoreListState();
		}
	}
	
	private void checkShortcutParams(Intent intent) {
		String action = intent.getAction();
		// Only shortcut intents that carry extras are acted on; the list id is applied straight to
		// the ORM.
		if (WidgetAction.SHORTCUT_ACTION.equals(action) && intent.getExtras() != null) {
			Bundle extras =  intent.getExtras();
			if (extras.containsKey(WidgetAction.WIDGET_PARAM_LIST_ID)) {
				long listId = extras.getLong(WidgetAction.WIDGET_PARAM_LIST_ID);
				orm().setCurrentListId(listId);
			}
			if (extras.containsKey(WidgetAction.PARAM_OPERATION)) {
				if (WidgetAction.PARAM_VALUE_RECOGNIZE.equals(extras.getString(WidgetAction.PARAM_OPERATION))) 
					ThisApp.handler().post(new Runnable() {
						public void run() {
							onVoiceButton(null);
						};
					});
			}
		}
	}
	
	protected SidebarManager _sidebarManager;


	public SidebarManager sidebarManager() {
		return _sidebarManager;
	}

	/**
	 * Rebuilt each time the overflow menu is prepared. Sidebar entries and delete-all always come
	 * first. The cloud, settings, list-editing, aisle and debug entries appear only when an
	 * account exists; with no account the menu stops after delete-all.
	 */
	class ShoppingListOverflowMenuController extends OverflowMenuController {
		ShoppingListOverflowMenuController(Activity activity, MightyORM orm) {
			super(activity, orm);
		}
		
		@Override
		protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
			super.onPrepareOverflowMenu(menu);

			_sidebarManager.populateSideMenu(menu);
			if (canDeleteAllRecords()) {
				menu.add(R.string.command_deleteall).icon(R.attr.menuActionDelete).action(new Runnable() {
					@Override public void run() {
						onDeleteAllClick(null);
					}
				});
			}

			final AccountEntity account = orm().account();

			if (account != null) {
				if (account.status().isOnline()) {
					menu.add(R.string.title_cloud).section(true);
		
					menu.add(R.string.command_sync_now).icon(R.attr.accountActionSyncNow).action(new Runnable(){
						@Override
						public void run() {
							// Sync is started for this one account id only, and the drawers are
							// closed afterwards.
							Collection<Long> accounts = Arrays.asList(new Long[] { account.getId() });
							TaltaLioApp.app().sync().syncAccounts(accounts);
							contentController().closeDrawers();
						}});	
				}
	
				menu.add(R.string.title_settings).section(true);
				
				if (isFiltrable()) {
					menu.add(R.string.title_sort_and_filter).icon(R.attr.menuActionFilter).action(new Runnable(){
						@Override public void run() {
							onFilterClick(null);
						}});
				}
	
				menu.add(R.string.title_edit_list).icon(R.attr.navList).action(new Runnable() {
					@Override public void run() {
						TaltaLioApp.transitionFrom(activity()).toEntity(listing().contextList());
					}
				});
	
				// Aisle management is offered only when the listing's sample entity reports that
				// it can group by aisles.
				if (listing().selector().sampleEntity().features().canGroupByAisles()) {
					menu.add(R.string.command_manage_aisles).icon(R.attr.navAisles).action(new Runnable() {
						@Override public void run() {
							TaltaLioApp.transitionFrom(activity())
								.toAisles()
								.listId(listing().contextList().getId());
						}
					});
				}

				if (SettingsNew.isDebug().get()) { 					
					DebugServiceUI service = new DebugServiceUI(activity());
					service.populateShoppingListDebugMenu(menu);
				}
			}	
		}
	};

	/**
	 * The screen lock is disabled only when the user setting is on and the feature flag is
	 * enabled; rotation below uses the same rule.
	 */
	@Override
	protected boolean getDisableScreenLock() {
		return SettingsWrapper.isDisableScreenLock() && 
				Features.disableScreenLockAndRotation().enabled();
	}

	@Override
	protected boolean getDisableScreenRotation() {
		return SettingsWrapper.isDisableScreenRotation() && 
				Features.disableScreenLockAndRotation().enabled();
	}

	@Override
	protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
		// Supplies the item-list fragment and action bar layouts to the content controller.
		ContentController.ContentViewLayoutProvider result = new ContentController.ContentViewLayoutProvider() {
			@Override
			public int getFragmentLayoutResId() {
				return R.layout.listing_items_fragment;
			}
			
			@Override
			public int getActionbarLayoutResId() {
				return R.layout.listing_items_actionbar;
			}
		};
		return result;
	}

	@Override
	protected OverflowMenuController getOverflowMenuProvider() {
		return new ShoppingListOverflowMenuController(activity(), orm());
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		// After every adapter change, the list scrolls so that a newly added item shows at the
		// top.
		scrollToTopNewItem();
	}

		
	@Override
	protected void resumeListingActivity() {
		super.resumeListingActivity();
		
		Long contextListId = listing().getContextListId();
		Long currentListId = getShoppingListId();
		
		// Null-safe comparison of the listing's list id with the ORM's current list. Example:
		// listing 5 and current 7 requeries, as does null and 7; 5 and 5 keeps the existing rows.
		if (contextListId == null ? currentListId != null : !contextListId.equals(currentListId)) {
			adapterProvider().requeryAdapter();
		}

		onUpdateUI();
		// Sync is marked busy while the screen is in front; onPause marks it idle again.
		TaltaLioApp.app().sync().setIdle(false);
	}
	
	/**
	 * Resume is refused with no account, in which case no fallback runnable is set. A missing
	 * source list, or a missing destination when the params are SourceListParams, logs an error
	 * and sets mCantResumeRunnable to open the list of lists.
	 */
	@Override
	protected boolean canResume() {
		boolean result = true;
		
		if (orm().account() == null) {
			result = false;
		}
		else {
			Long listId = getSourceId();
			
			// The assignment inside the condition stores the source-list check in result, so a
			// missing source list makes canResume return false.
			if (result = validateSourceList()) {
				if (isSourceList()) {
					listId = getDestinationId();
					if (!(result = orm().listService().isListExists(listId))) {
						MightyLog.e("Destination list does not exist: %s", listId);
						mCantResumeRunnable = onTransitionToAllLists; 
					}
				}
			}
			else {
				MightyLog.e("Source List does not exist: %s, anyList: %s", listId, orm().anyListId());
				mCantResumeRunnable = onTransitionToAllLists; 
			}
		}
		
		return result;
	}
	
	public boolean validateSourceList() {
		Long listId = getSourceId();
		return orm().listService().isListExists(listId);
	}
	
	/**
	 * Opens the list-of-lists screen and sets the message shown for the failed resume.
	 */
	protected final Runnable onTransitionToAllLists = new Runnable() {
		@Override
		public void run() {
			TaltaLioApp.transitionFrom(activity()).toAllLists();
			mCantResumeErrorMessage = Rx.string(R.string.msg_list_of_lists_is_empty);
		}
	};

	@Override
	protected String getActivityInstanceName() {
		// The instance name includes the current list id, so each list gets its own name, for
		// example the class name followed by "-12".
		return getClass().getName() + "-" + getShoppingListId();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Sync is marked idle before the base pause runs.
		TaltaLioApp.app().sync().setIdle(true);
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		contentController().onConfigurationChanged(newConfig);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// isAddMode already checked that the lookup controller exists. Back in add mode only
		// dismisses the item lookup and consumes the key instead of leaving the screen.
		if (isAddMode() && keyCode == KeyEvent.KEYCODE_BACK) {
			_itemLookupController.dismiss();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	public boolean isToolbarAlwaysVisible() {
		return true;
	}
		
	@Override
	protected void onListingUpdated() {
		// The listing gets the adapter's new promise before the base class reacts, so listing()
		// calls made from super see the current rows.
		mShoppingListing.setPromise(adapter().promise());
		
		super.onListingUpdated();
	}
	
	public void runAfterListingUpdated(Runnable runnable) {
		// Posts the runnable to the app handler with a fixed 300 ms delay.
		ThisApp.handler().postDelayed(runnable, 300);
	}
		
	Set<Runnable> mAfterListingUpdatedRunnables = new LinkedHashSet<Runnable>();
	
	@Override protected void onUpdateUI() {
		super.onUpdateUI();
		
		mContentObserver.updateUI();

		int resId;
		// The add button's background switches between two themed attributes depending on whether
		// item lookup is open.
		if (isAddMode()) {
			 resId = R.attr.listToolButtonBackground2;
		}
		else {
			resId = R.attr.listToolButtonBackground;
		}
		UIHelper.setImageBackground(activity(), R.id.ButtonAddTop, resId);

		// IsPendingSync
		AccountEntity account = orm().account();
		if (account != null) {
			// The pending-sync bar is updated only when an account exists; with no account it
			// keeps its previous visibility.
			binder().ctrl(R.id.PendingSyncBar).show(account.status().isPending());
		}

		// Debug builds: show the API bar when a custom API URL is set
		if (GenericUtils.isDebugBuild()) {
			// In debug builds, the API bar is shown whenever a custom API URL has a value.
			String currentApiUrl =  SettingsNew.apiUrl().hasValue() ? SettingsNew.apiUrl().get() : null;
			
			binder().ctrl(R.id.ProductionApiBar).show(currentApiUrl != null);
		}
	}
	
	public boolean isShowCheckoutToolbar() {
		return true;
	}

	public boolean isCompletedSomething() {	
		// True once at least one item in the listing is checked; isCheckout combines this with the
		// checkout feature flag.
		return listing().getCheckedCount() > 0;
	}

	
	protected boolean isShoppingList() {
		// Exact class equality, so a subclass of ItemEntity reported by a provider would not count
		// as a shopping list.
		return adapterProvider().getEntityClass().equals(ItemEntity.class);
	}
	
	protected boolean isFavoritesList() {
		return adapterProvider().getEntityClass().equals(FavoriteItemEntity.class); 
	}

	protected boolean isSupportItemTapAction() {
		return isShoppingList() || isFavoritesList();
	}
	
	/**
	 * Handles a checkbox tap. In a shopping list in details mode, an unchecked non-draft item
	 * first asks for its price. In long-tap-crossout mode the tap only shows a hint toast.
	 * Otherwise the item is crossed out. Example: tapping an item that is already checked skips
	 * the price prompt and toggles it straight back.
	 */
	protected void onCheckEntity(Entity entity) {
		AbsItemEntity item0 = entity.as(AbsItemEntity.class);
		
		if (item0 != null) {
			if (isShoppingList() && 
				SettingsWrapper.isDetailsMode() && !item0.isChecked().getBool() && !item0.isDraft().getBool()) {
				promptForPriceAndSetCheck(item0);
			}
			else if (isSupportItemTapAction() && 
					  SettingsWrapper.isItemTapActionLongTapCrossout()) {
				UIHelper.toast(R.string.value_options_item_tap_action_longtapcrossout);
			}
			else {
				cleanNewItemList();
				onCrossOutItem(item0);
			}
		}
	}
	
	public void onCheckButtonLongClick(View view) { 
		BindingScope scope = scopeOf(view);
		AbsItemEntity item = entityOf(view, AbsItemEntity.class);

		if (item != null && scope != null) {
			onCheckboxLongClick(item);
			// The view's current top offset is reapplied to its position, keeping the row at the
			// same place on screen after the toggle.
			getListView().setSelectionFromTop(scope.position, view.getTop());
		}
	}

	protected void onCheckboxLongClick(AbsItemEntity item) {
		// New-item highlights are cleared before each toggle, so they last only until the next
		// user action.
		cleanNewItemList();
		toggleCheckbox(item);
	}
	
	final AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
			boolean handled = false;
			// In long-tap-crossout mode on shopping or favourites lists, a long tap toggles the
			// item. _forcePopupMenu bypasses this so the expand button can open the context menu.
			// Returning false lets the list's normal long-click handling run.
			AbsItemEntity item = entityOf(view, AbsItemEntity.class);
			
			// Long tap crosses out the item when that tap action is selected
			if (item != null && !_forcePopupMenu && 
				isSupportItemTapAction() &&
				SettingsWrapper.isItemTapActionLongTapCrossout()) { 
				onCheckboxLongClick(item);
				getListView().setSelectionFromTop(position, view.getTop());
				handled = true;
			}
			return handled;
		}
	};
		
	protected void promptForPriceAndSetCheck(AbsItemEntity item) {
		if (item != null) {
			// Prompt for price
			SimpleTextEditor editor = new SimpleTextEditor(activity()) {
				@Override
				public void onSaveNewValue(String newValue) {
					savePriceAndSetCheck(item, newValue);
				}
			};
			
			// The editor is numeric, prefilled with the item's current unit price, and its save
			// callback stores the price and checks the item together.
			editor.setTitle(R.string.field_unit_price);
			editor.setDetails(item.getNameForUI());

			editor.setIsNumeric(true);
			editor.setAllowATM(true);
			editor.setValue(item.unitPrice().get());
			editor.show();
		}
	}
	
	protected void savePriceAndSetCheck(AbsItemEntity item, String newPrice) {		
		if (item != null) {
			ContentValues values = new ContentValues();
			// The typed text is parsed into a float under unit_price and applied in the same
			// update as the toggle.
			values.put("unit_price", FormatHelper.parseFloat(newPrice));
			
			toggleCheckbox(item, values);
		}
	}
	
	/**
	 * Plain row taps. Lists other than shopping or favourites always cross out the item. Otherwise
	 * the tap-action setting chooses between nothing, a hint toast, opening details and crossing
	 * out; if none of the four settings matches, the tap does nothing.
	 */
	protected void onClickEntity(Entity entity) {
		AbsItemEntity item = entity.as(AbsItemEntity.class);
		
		if (item != null) {
			cleanNewItemList();
			
			if (!isSupportItemTapAction()) {
				onCrossOutItem(item);
			}
			else if (SettingsWrapper.isItemTapActionNone()) {
				// Tapping does nothing
			}
			else if (SettingsWrapper.isItemTapActionLongTapCrossout()) {
				UIHelper.toast(R.string.value_options_item_tap_action_longtapcrossout);
			}
			else if (SettingsWrapper.isItemTapActionEditDetails()) {
				onEditEntity(item);
			}
			else if (SettingsWrapper.isItemTapActionCrossout()) {
				onCrossOutItem(item);
			}
		}
	}
	
	public void onCrossOutItem(AbsItemEntity item) {
		if (item != null) {
			// The toggle runs first, so isChecked below already holds the new state.
			onCheckboxLongClick(item);
			
			boolean isPrompt = SettingsNew.isPromptExistingOnCheck().get();

			// The other-lists prompt appears only when the setting is on, this is a shopping list
			// and the item has just become checked; unchecking never prompts. The lookup is
			// asynchronous and asks nothing when no other list holds an item with the same full
			// name.
			if (isPrompt && isShoppingList() && item.isChecked().getBool()) {
				final Promise<EntityList<ListEntity>> promise = item.selectOtherShoppingListsOfThisItemByFullName();
				promise.then(new Promise.PromisedRunnable<EntityList<ListEntity>>() {
					@Override public void run() {
						EntityList<ListEntity> lists = promise().get();
						if (lists.size() > 0) {
							onItemExistsInOtherLists(item, lists);
						}
					}
				});
			}						
		}
	}

	protected void onItemExistsInOtherLists(final AbsItemEntity item, final EntityList<ListEntity> lists) {
		// Other list names are joined with commas into the message. On yes, the item is removed by
		// its UI name from exactly those list ids.
		List<String> listNames = lists.asListingForUIOf("name");
	    String listNamesString = TextUtils.join(", ", listNames);
	    String msg = String.format(Rx.string(R.string.msg_remove_from_other_lists), listNamesString);
	    String itemName = item.getNameForUI();
		UIHelper.showYesNoQuestion(activity(), msg, itemName, new Runnable() {
			@Override
			public void run() {
				AbsItemEntity.ItemEntityService itemService = orm().itemService();
				itemService.removeItemFromLists(itemName, lists.asIdListing());
			}}, null);
	}
	
	protected void toggleCheckbox(AbsItemEntity item) {
		toggleCheckbox(item, null);
	}
	
	protected void toggleCheckbox(final AbsItemEntity item, final ContentValues extraChanges) {
		// The toggle and any extra field values are applied inside one labelled uiUpdate block,
		// followed by discardDirtyRefresh on the adapter.
		item.uiUpdate("Toggle checkbox", new Runnable() {
			@Override public void run() {
				MightyLog.g("Toggle item checkbox via ShoppingListActivity");
				item.isChecked().toggle();

				if (extraChanges != null) {
					item.copyFields(extraChanges);
				}
				
				adapter().discardDirtyRefresh();
			}
		});	
		MightyLog.g("Finishing toggleCheckbox");
	}

	
	public void onExpandButtonLongClick(View rowView) {
		// The flag makes onLongClickListener skip crossing out while the context menu opens. The
		// finally block resets it even when showing the menu throws, since the return in catch
		// still runs finally.
		_forcePopupMenu = true;
		try {
			getListView().showContextMenuForChild(rowView);
		} 
		catch (Exception e) {
			MightyLog.i("Error in onExpandButtonLongClick: " + e.getMessage());
			return;
		}
		finally {
			_forcePopupMenu = false;
		}
	}
	
	private boolean _forcePopupMenu = false;

	@Override
	protected int getContextMenuResId() {
		return R.menu.list_activity_context_menu;
	}
	
	@Override
	protected int getOptionsMenuResId() {
		return R.menu.list_activity_options_menu;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Highlights are cleared for any options menu choice. Shared commands are tried first;
		// sync, share and delete-all are handled here and report true; anything else goes to the
		// base class.
		cleanNewItemList();

		if (!TaltaLioCommands.handleCommand(activity(), item)) {
			if (item.getItemId() == R.id.MenuItemSync) {
				onSyncClick(null);
			} 
			else if (item.getItemId() == R.id.MenuItemShare) {
				onShareClick(null);
			} 
			else if (item.getItemId() == R.id.MenuItemDeleteAll) {
				onDeleteAllClick(null);
			} 
			else {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}
	
	@Override
	protected boolean isAvailableMenuItem(MenuItem item, Entity e) {
		// Select-all and clear-selection are never offered in this menu. Postpone is offered only
		// for a non-postponed ItemEntity and Need Now only for a postponed one, both only when the
		// features allow postponing; with no entity, neither appears.
		ItemEntity entity = (e != null ? e.as(ItemEntity.class) : null);
		boolean result = false;

		if (item.getItemId() == R.id.MenuItemComparePrices) {
			result = features().isPriceCompareAllowed();
		}
		else if (item.getItemId() == R.id.MenuItemSelectAll || item.getItemId() == R.id.MenuItemClearSelection) {
			// Not offered in this menu
		}
		else if (item.getItemId() == R.id.MenuItemPostpone) {
			result = features().canBePostponed() && entity != null && !entity.isPostponed().getBool();
		}
		else if (item.getItemId() == R.id.MenuItemNeedNow) {
			result = features().canBePostponed() && entity != null && entity.isPostponed().getBool();
		}
		else {			
			result = super.isAvailableMenuItem(item, e);
		}

		return result;
	}

	@Override
	protected boolean internalHandleCommand(int menuId, ContextMenu.ContextMenuInfo info, Entity entity) {
		// Commands for an entity that is not an AbsItemEntity return false without reaching the
		// base class. Postpone and Need Now only set the item's postponed flag.
		AbsItemEntity item = (entity != null ? entity.as(AbsItemEntity.class) : null);
		
		boolean result = false;
		if (item == null) {
			result = false;
		}
		else if (menuId == R.id.MenuItemCopyTo) {
			onCopyToClick(item);
			result = true;
		}
		else if (menuId == R.id.MenuItemComparePrices) {
			EditActivity.openPriceCompare(activity(), item);
			result = true;
		}
		else if (menuId == R.id.MenuItemShowPriceHistory) {
			EditActivity.showPriceHistory(activity(), item);
			result = true;
		}
		else if (menuId == R.id.MenuItemShowLinkedItems) {
			EditActivity.showLinkedItems(activity(), item);
			result = true;
		}
		else if (menuId == R.id.MenuItemPostpone) {
			item.isPostponed().set(true);
			result = true;
		}
		else if (menuId == R.id.MenuItemNeedNow) {
			item.isPostponed().set(false);
			result = true;
		}
		else {
			result = super.internalHandleCommand(menuId, info, entity);
		}

		return result;
	}

	private void onCopyToClick(AbsItemEntity item) {
		ItemDistributorUI.onSelectCopyToLists(activity(), item);
	}
	
	public void onPopulateSidebarMenuBeforeButton(TaltaLioMenu menu, ToolbarButtonManager.ToolbarButton beforeButton) {
		if (SettingsNew.isDebug().get()) {
			if (beforeButton != null)  {
			}
		}
	}
	
	public int selectAllCommandResId() {
		return R.string.command_select_all;
	}
	public int clearSelectionCommandResId() {
		return R.string.command_clear_selection;
	}
	
	/**
	 * Clears highlights, selects every item through the listing and records the action; the
	 * unsupported toast does not stop the selection.
	 */
	public void onSelectAllClick(View view) {
		if (!features().isSelectAll) {
			UIHelper.toast(R.string.msg_unsupported_operation);
		}
		cleanNewItemList();
		listing().selectAllItems(true);

		Analytics.trackAction("UI Action", "Select All");
	}

	public void onClearSelectionClick(View view) {
		if (!features().isSelectAll) {
			UIHelper.toast(R.string.msg_unsupported_operation);
		}
		cleanNewItemList();
		listing().selectAllItems(false);

		Analytics.trackAction("UI Action", "Clear selection");
	}

	public void onUndoClick(View view) {
		// Highlights are cleared before the ORM undoes its last change.
		cleanNewItemList();
		orm().undo();
	}

	@Override
	public void onDrawerButtonLongClick(View view) {
		// The long press switches between shopping list and favourites; the target opens as a root
		// screen unless back-tracking is enabled.
		if (isShoppingList()) {
			TaltaLioApp.transitionFrom(activity())
				.toFavorites()
				.root(!SettingsNew.isBackTrack().get());
		}
		else {
			TaltaLioApp.transitionFrom(activity())
				.toShoppingList(orm().currentListId())
				.root(!SettingsNew.isBackTrack().get());
		}
	}

	@Override
	protected boolean canDeleteAllRecords() {
		return true;
	}
	
	@Override
	protected void doDeleteAllRecords() {
		cleanNewItemList();
		// Every item of the context list is deleted in the background under the deleting-all
		// progress title.
		Promise<EntityList<? extends AbsItemEntity>> promise = listing().contextList().deleteAllItems();
		promise.setTaskTitleId(R.string.msg_deleting_all);
		TaltaLioApp.app().inBackground(activity(), promise);
	}

	public void onSyncClick(View view) {
		// The sync feature check shows its own message on failure. A local account is offered a
		// jump to the account screen instead of syncing; any other account syncs at once.
		if(Features.sync().checkWithMessage(activity())) {
			final AccountEntity account = orm().account(); 

			if (account.status().isLocal()) {
				UIDialogs.showYesNoQuestion(activity(), 
						R.string.msg_need_to_have_active_account, 
						R.string.title_sync_list, 
						new Runnable() {
							@Override public void run() {
								TaltaLioApp.transitionFrom(activity()).toEntity(account);
							}}, 
					null);
			}
			else {
				onSyncWithCloud();						
			}
		}
	}

	protected void onSyncWithCloud() {
		TaltaLioApp.app().sync().syncAccountNow(orm().account(), false);
	}
	
	public void onShareClick(View view) {
		cleanNewItemList();

		// share
		final String CR = System.getProperty("line.separator");
		String shoppingListName = listing().contextList().getNameForUI();
		String subject = listing().contextList().behavior().getSuperTitle() + ": " + shoppingListName;
		String body = subject + CR + CR + listing().formatShareText();
    	
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.setType("text/plain");
        this.startActivity(Intent.createChooser(emailIntent, getString(R.string.title_share_list)));	
		
        Analytics.trackAction("UI Action", "Share");
	} 

	public void onApproveAllClick(View view) {
		cleanNewItemList();
	} 

	public void onRejectAllClick(View view) {
		cleanNewItemList();
	} 

	protected boolean canAddItem() {
		return true;
	}

	public void onAddItemButton(View view) {
		onAddNewItemClick();

		Analytics.trackAction("UI Action", "Add item", "Add button");
	}
	
	public void onAddNewItemClick() {
		// The lookup controller is created lazily on first use, and again after
		// createContentController resets it.
		if (_itemLookupController == null) {
			_itemLookupController = new ItemLookupController(this);
			_itemLookupController.setAdvertisingController(contentController().adViewController());
		}

		_itemLookupController.onAddItemModeClick();
		contentController().closeDrawers();
		
		// Refreshes the UI so the add button's background shows add mode.
		updateUI();

		Analytics.trackAction("UI Action", "Add item", "Add button");
	}
	
	public boolean isAddMode() {
		return _itemLookupController != null && _itemLookupController.isVisible();
	}

	public void onBarcodeClick(View view) {
		cleanNewItemList();
		if (canAddItem()) {
			TaltaLioDispatcher.scanBarcode(activity());
			Analytics.trackAction("UI Action", "Add item", "Barcode");
		}
	}

	/**
	 * Bundle from the last old-style search, static so it survives until the search intent
	 * returns. handleAddNewItemIntent uses it when the intent carries no app_data and clears it
	 * after one use.
	 */
	private static Bundle _lastAppSearchData;
	
	/**
	 * Totals for the checkout summary. Values start from the list's stored checked totals, with
	 * savings at zero, then are replaced by sums over checked, non-draft items of the list and of
	 * lists linked to it as parent or child. Example: list 7 with child list 9 sums checked items
	 * in both 7 and 9.
	 */
	public static class CheckoutSummary {
		ListEntity list;
		
		public float subtotal;
		public float taxes;
		public float savings;
		
		public CheckoutSummary(MightyORM orm, long shoppingListId) {
			list = orm.selectOne(ListEntity.class, shoppingListId).get();

			subtotal = list.getFieldFloat("total_price_checked");
			taxes = list.getFieldFloat("total_tax_checked");
			savings = 0.0f;

			// Sums the checked items of the list and its linked lists
			String sql = "SELECT SUM(I.price) AS subtotal, " +
					"\t\tSUM(I.discount_amount) AS savings, " +
					"\t\tSUM(I.tax_amount) AS taxes FROM lists L LEFT JOIN " +
					"\titems I ON I.list_id = L._id " +
					"\t\t\tOR I.list_id IN (SELECT LL.child_id FROM list_links LL WHERE LL.parent_id = L._id) " +
					"\t\t\tOR I.list_id IN (SELECT LL.parent_id FROM list_links LL WHERE LL.child_id = L._id) " +
					"WHERE I.is_checked = 1  " +
					" AND I.is_draft = 0  " +
					" AND L._id = ? ";
			
			// The list id is bound as the single query argument; a returned row overwrites all
			// three totals.
			EntityList<Entity> rows = orm.rawQuery(Entity.class, sql).where(new String[] { String.valueOf(shoppingListId) }).get();
			if (rows.size() > 0) {
				Entity row = rows.get(0);
				subtotal = row.getFieldFloat("subtotal");
				taxes = row.getFieldFloat("taxes");
				savings = row.getFieldFloat("savings");
			}
		}
	}
	
	/**
	 * The dialog shows item count, subtotal, taxes, savings with a leading minus, and a total of
	 * subtotal minus savings plus taxes, for example 20.00 - 2.00 + 1.50 = 19.50. The pantry
	 * selector stores its choice in settings as soon as it changes.
	 */
	protected StaticLayoutView getCheckoutSummaryView() {
		StaticLayoutView layoutView = new StaticLayoutView(activity(), R.string.title_checkout_summary, R.layout.dlg_checkout_summary, new StaticLayoutView.StaticLayoutViewPopulator() {
			public void onPopulateFields(View view) {
				CheckoutSummary checkoutSummary = new CheckoutSummary(orm(), getShoppingListId());
				
				UIHelper.bindView(checkoutSummary.list.formatField("total_checked"), view, R.id.summary_total_items);
				
				UIHelper.bindView(FormatHelper.formatMoney(checkoutSummary.subtotal), view, R.id.summary_subtotal);
				UIHelper.bindView(FormatHelper.formatMoney(checkoutSummary.taxes), view, R.id.summary_taxes);
				UIHelper.bindView("-" + FormatHelper.formatMoney(checkoutSummary.savings), view, R.id.summary_savings);
				UIHelper.bindView(FormatHelper.formatMoney(checkoutSummary.subtotal - checkoutSummary.savings + checkoutSummary.taxes), view, R.id.summary_total);
				
			    UISelectorControl selector = new UISelectorControl(activity()) {
		            @Override
		            public void onSelectedId(int selectedId) {
		            	SettingsWrapper.setPantryMode(selectedId);
		            }
		           };
		           selector.attach(view, R.string.title_pantry, R.id.PantryListModeWrapper, R.id.PantryListModeText, 
		        		   					R.array.options_pantry_mode, R.array.values_pantry_mode, 
		        		   					(int) SettingsWrapper.getPantryMode());				
			}
		});

		return layoutView;
	}
	
	public void onCheckoutSummaryClick(View view) {
		StaticLayoutView summaryView = getCheckoutSummaryView();
		summaryView.show();
	}
	
	public void onCheckout(View view) {
		// With the summary setting off, checkout runs at once; otherwise it runs only from the
		// summary dialog's confirm action.
		if (!SettingsWrapper.isShowCheckoutSummary()) {
			onCheckoutConfirmed();
		}
		else {
			StaticLayoutView summaryView = getCheckoutSummaryView();
			summaryView.show(new Runnable() {
				@Override
				public void run() {
					onCheckoutConfirmed();
				}});
		}
	}
	
	public void onDeleteCompleted() {
		// After completed items are deleted, a follow-up check asks to unpostpone items if any
		// postponed ones remain.
		Promise<EntityList<? extends AbsItemEntity>> promise = listing().contextList().deleteCompleted();
		promise.setTaskTitleId(R.string.title_delete_completed);
		promise.then(new Promise.PromisedRunnable<EntityList<? extends AbsItemEntity>>() {
			@Override public void run() {
				// check if has postponed items
				listing().contextList().hasPostponedItems().then(new Promise.PromisedRunnable<Boolean>(){
					@Override public void run() {
						boolean hasPostponedItems = promise().get();
						if (hasPostponedItems) {
							onUnpostponeAllItems();
						};						
					}});
			}}
		);
		
		TaltaLioApp.app().inBackground(activity(), promise);
	}
	
	public void onCheckoutConfirmed() {
		// Checks out the current list in the background, toasts the move to history, then runs the
		// same postponed-items check as onDeleteCompleted.
		Promise<Boolean> promise = orm().listService().doCheckout(getShoppingListId());
		promise.setTaskTitleId(R.string.msg_checking_out);
		promise.then(new Promise.PromisedRunnable<Boolean>() {
			@Override public void run() {
				UIHelper.toast(R.string.msg_checkout_items_moved_to_history);
				
				// check if has postponed items
				listing().contextList().hasPostponedItems().then(new Promise.PromisedRunnable<Boolean>(){
					@Override public void run() {
						boolean hasPostponedItems = promise().get();
						if (hasPostponedItems) {
							onUnpostponeAllItems();
						};						
					}});
				
			}}
		);
		
		TaltaLioApp.app().inBackground(activity(), promise);
	}
	
	protected void onUnpostponeAllItems() {
		// Items of the context list are unpostponed only on yes.
		UIHelper.showYesNoQuestion(activity(), Rx.string(R.string.msg_confirm_unpostpone), Rx.string(R.string.checkout), 
				new Runnable() {
					public void run() {
			listing().contextList().unpostpone();			
		}}, null);
	}
	
	public boolean isCheckout() {
		return features().isCheckout() && isCompletedSomething();
	}

	public boolean isFiltrable() {
		return true;
	}
	
	 protected String getSortOptionsCode() {
		 return "shopping";
	 }
	
	public void onFilterClick(View view) {
		Analytics.trackAction("UI Action", "Filter");

		// The dialog loads the context list's sort options and, on save, writes them back to the
		// list and requeries so the new order shows.
		StaticLayoutView dialog = new SortingOptionsDialog(activity(), getSortOptionsCode()) {
			
			@Override
			protected void onSave(String sortOptions) {
				super.onSave(sortOptions);
				listing().contextList().setSortOptionsValue(sortOptions);
				adapterProvider().requeryAdapter();
			}
			
			@Override
			protected String onLoad() {
				return listing().contextList().sortOptionsValue();
			}
		};
			
		dialog.show();	
	}

	public void onIncreaseClick(View view) {
		final AbsItemEntity item = entityOf(view, AbsItemEntity.class);
		if (item != null) {
			// Quantity changes go through uiUpdate, one step per tap, with -1 for the decrease
			// button.
			item.uiUpdate("Increase Quantity", new Runnable() {
				@Override public void run() {
					item.increaseQuantity(1);
					adapter().discardDirtyRefresh();
				}
			});
		}
	}

	public void onDecreaseClick(View view) {
		AbsItemEntity item = entityOf(view, AbsItemEntity.class);
		if (item != null) {
			item.uiUpdate("Decrease Quantity", new Runnable() {
				@Override public void run() {
					item.increaseQuantity(-1);
					adapter().discardDirtyRefresh();
				}
			});
		}
	}
		
	@Override
	public boolean onSearchRequested() {
		// The search key opens item lookup instead of the system search dialog and reports the
		// request as handled.
		onAddNewItemClick();
		
		return true;
	}
	
	@Deprecated
	public boolean onAddItemTheOldWay() {
		boolean result = false;
		
		cleanNewItemList();

		// The parent id for the new item travels in the search bundle, which is also kept in
		// _lastAppSearchData.
		if (canAddItem()) {
			Bundle appSearchData = new Bundle();
			onPopulateBundle(appSearchData);
			activity().startSearch(null, false, appSearchData, false);		
			_lastAppSearchData = appSearchData;
		    result = true;
		}

		return result;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// Shortcut extras are applied first. Insert and search actions become a new item, and
		// exceptions from that path are printed rather than thrown; other actions go to the base
		// class.
		checkShortcutParams(intent);
		
		String action = intent.getAction();
		 
		if (Intent.ACTION_INSERT.equals(action) || Intent.ACTION_SEARCH.equals(action)) {
			try {
				 handleAddNewItemIntent(intent);
			 }
			 catch(Exception e) {
				 e.printStackTrace();
			 }
		}
		else {
			super.onNewIntent(intent);
		}
	}
	
	public void handleAddNewItemIntent(Intent intent) 
	{
		MightyLog.i("Add new item via search");
		// Without app_data or a kept bundle, nothing is inserted.
		Bundle appSearchData = intent.getBundleExtra("app_data");
		
		if (appSearchData == null) {
			appSearchData = _lastAppSearchData;
		}
		_lastAppSearchData = null;
		if (appSearchData != null) {
			String fullname = null;

			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				fullname = intent.getStringExtra(SearchManager.QUERY);
			}
			else if (Intent.ACTION_INSERT.equals(intent.getAction())) {
				// The name is the third path segment of the insert data, so the path needs at
				// least three segments; /a/b/Milk gives "Milk".
				fullname = intent.getData().getPathSegments().get(2);
			}
			 
			if (fullname == null) {
				fullname = "New Item";				
			}
			
			// Bundle.getLong returns 0 when the parent id is missing.
			long parentId = appSearchData.getLong(PARAM_PARENT_ID);
			insertNewRecord(fullname, parentId);
		}
	}

	public Promise<AbsItemEntity> insertNewRecord(String fullname,long parentId)  {
		// The new item takes the adapter's entity class. In details mode it is then opened for
		// editing, except under tests.
		Promise<AbsItemEntity> promise = orm().itemService().createNewItem(fullname, parentId, adapterProvider().getEntityClass());
		return promise.then(new Promise.PromisedRunnable<AbsItemEntity>() {
			@Override
			public void run() {
				AbsItemEntity item = promise().get();
				
				if (SettingsWrapper.isDetailsMode() && !TestHelper.isInTests()) {
					startDetailsActivity(item);
				}				
			}
		});
	}
	
	protected void onPopulateBundle(Bundle appSearchData) {
		// The context list id is unboxed here, so the listing must have a context list.
		long listId = listing().getContextListId();
		appSearchData.putLong(PARAM_PARENT_ID, listId);
	}

	public void startDetailsActivity(final Entity item) {
		if (item != null) {
			// The item is highlighted first, and the details screen opens 100 ms later from the
			// handler.
			locateExistingItem(item);
			ThisApp.handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TaltaLioApp.transitionFrom(activity()).toEntity(item);
				}	
			}, 100);
		}
	}

	public void locateExistingItem(Entity item) {
		cleanNewItemList();
		
		// Marks the entity as new in the ORM's highlight set and redraws the rows so it shows as
		// highlighted.
		orm().highlightEntities().notifyEntity(item);
		adapter().notifyDataSetChanged();
	}
	
	public void locateExistingItemByFullname(String fullname) {
		// The item is looked up by full name asynchronously and highlighted once found.
		Promise<AbsItemEntity> promise = listing().findItemInList(fullname);		
		promise.then(new Promise.PromisedRunnable<AbsItemEntity>() {
			@Override
			public void run() {
				AbsItemEntity item = promise().get();
				locateExistingItem(item);
			}
		});
	}
	
	public void onVoiceButton(View view)    {
		cleanNewItemList();
		
		if (canAddItem()) {
		    // The request code is matched in onActivityResult, which feeds the results to the
		    // recognizer.
		    Recognizer.startVoiceRecognition(activity(), TaltaLioCommands.REQUEST_VOICE_RECOGNITION);
			Analytics.trackAction("UI Action", "Add item", "Voice");
		}
	}

	public void onProcessVoiceInput() {
		VoiceRecognitionService service = new VoiceRecognitionService(orm());
		
		// Recognized phrases are inserted as items of the adapter's entity class into the context
		// list; in details mode the first created item is opened.
		Class<? extends AbsItemEntity> type = (Class<? extends AbsItemEntity>) adapterProvider().getEntityClass();
		Promise<EntityList<Entity>> promise = service.onVoiceInsertRecognitionResults(type, _recognizer, listing().getContextListId());		
		promise.then(new Promise.PromisedRunnable<EntityList<Entity>>() {
			@Override
			public void run() {
				EntityList<Entity> entityList = promise().get();
				if (entityList != null && entityList.size() > 0 && SettingsWrapper.isDetailsMode()) {
					startDetailsActivity(entityList.get(0));
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The three result checks are independent; voice results continue only when the recognizer
		// accepts them.
		if (TaltaLioCommands.REQUEST_VOICE_RECOGNITION == requestCode && resultCode == Activity.RESULT_OK) {
			MightyLog.i("Add new item with voice");
			if (_recognizer.onProcessVoiceResults(requestCode, resultCode, intent)) {
				onProcessVoiceInput();
			}
		}
		
		if (1004 == requestCode && resultCode == Activity.RESULT_OK)	{
			String barcode = intent.getStringExtra("com.fentavik.grocery.param.barcode");
			// A positive barcode id creates an item of the adapter's class for it in the source
			// list; any other id is only logged.
			long barcodeId = orm().barcodeService().findBarcode(barcode, true);
			
			if (barcodeId > 0) {
				orm().barcodeService().createForBarcodeId(adapterProvider().getEntityClass(), barcodeId, getSourceId());
			}
			
			MightyLog.i("Saved barcode: %s, id: %s", barcode, barcodeId);
		}
		
		// Parses a result from the zxing integration, which returns null for request codes other
		// than its own scan request.
		IntentResult barcodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (barcodeResult != null) {
			if (barcodeResult.getContents() != null) {
				String barcode = barcodeResult.getContents();
				MightyLog.i("Scanned barcode: %s", barcode);
				
				onBarcodeScanned(barcode);
			}
		}
		
		MightyLog.g("ShoppingListActivity.onActivityResult. RequestCode: %s, ResultCode: %s", requestCode, resultCode);
	}

	private void onBarcodeScanned(String barcode) {
		// An empty scan reports failure. Otherwise the source list is searched for an item with
		// this barcode: the first match is highlighted on the main handler, and with no match the
		// barcode service creates a new item.
		if (TextUtils.isEmpty(barcode)) {
			TaltaLioDispatcher.scanBarcodeFailed(activity());
		}
		else {
			BarcodeService service = orm().barcodeService();
			final Class<AbsItemEntity> type = (Class<AbsItemEntity>) adapterProvider().getEntityClass();
			
			final EntityList<AbsItemEntity> existing = service.locateExistingItemByBarcode(type, barcode, getSourceId()).get();
			
			if (existing.size() > 0) {
				ThisApp.handler().post(new Runnable() {
					@Override
					public void run() {
						onBarcodeFoundExistingItem(existing.get(0));
					}});
			}
			else {
				service.onBarcodeCreateItem(orm(), activity(), ThisApp.handler(), adapterProvider().getEntityClass(), barcode, getSourceId());
			}
		}
		
	}

	protected void onBarcodeFoundExistingItem(AbsItemEntity entity) {
		cleanNewItemList();
		
		orm().highlightEntities().notifyEntity(entity);
		
		// If the item is missing from the rows on screen, the postponed filter is reset to "all"
		// and the list requeried so it can appear; otherwise the list scrolls to its position.
		Entity found = entityList().find("_id", entity.id().get());
		if (found == null) {
			SettingsWrapper.setActiveFilterPostponed("all");
			adapterProvider().requeryAdapter();
		}
		else {
			int position = entityList().indexOf(found);
			scrollTo(position);
		}
	}

	public void onNavigateToAccounts(View view) {
		TaltaLioApp.transitionFrom(activity()).toAccounts();
	}

	protected Long getShoppingListId() {
		return orm().currentListId();
	}
	
	public Long getSourceId() {
		// The source list is the ORM's current list; getDestinationId is non-null only when the
		// params are SourceListParams.
		return getShoppingListId();
	}
	
	public Long getDestinationId() {
		Long edId = null;
		if (params() instanceof SourceTitleController.SourceListParams) {
			SourceTitleController.SourceListParams slp = (SourceTitleController.SourceListParams) params();
			edId = slp.destinationId().get();
		}
		return edId;
	}

	protected boolean isSourceList() {
		return params() instanceof SourceTitleController.SourceListParams;
	}

	public Long getParentIdForNewItem() {
		return getSourceId();
	}
	
	protected void cleanNewItemList() {
		// Clears the new-item highlights for this adapter's entity class; most user actions call
		// this first.
		Class<? extends AbsItemEntity> type = (Class<? extends AbsItemEntity>) adapterProvider().getEntityClass();
		orm().highlightEntities().cleanFor(type);
	}

	@Override
	protected Entity.DragDropService getDragDropService() {
		// Drag and drop uses the ORM's item service with the listing's cart-separator, superlist
		// and aisle flags. A superlist always groups by aisles: superlist true with aisle grouping
		// off still sets groupByAisles true.
		AbsItemEntity.ItemEntityService result = orm().itemService();
		
		result.cartSeparator = mShoppingListing.isCartSeparator(); 

		if (mShoppingListing.contextList() != null) {
			result.isSuperlist = mShoppingListing.contextList().isSuperlist();
		}

		result.groupByAisles = mShoppingListing.isGroupByAisles() || result.isSuperlist;
		
		return result;
	}

	
	@Override
	public String getHelpLinkText() {
		return "current-shopping-list";
	}

	class ShoppingListLifeCycleBase extends LifeCycle {
		@Override
		public void onResume() {
			super.onResume();
			// Runs only when canResume passes; the add, barcode and voice requests are each
			// handled at most once, in that order.
			if (ShoppingListActivityBase.this.canResume()) {
				if (getIntentBooleanValueOnce("com.fentavik.grocery.addItem", false)) {
					ShoppingListActivityBase.this.onAddNewItemClick();
				}
				if (getIntentBooleanValueOnce("com.fentavik.grocery.barcodeScan", false)) {
					ShoppingListActivityBase.this.onBarcodeClick(null);
				}
				if (getIntentBooleanValueOnce("com.fentavik.grocery.voiceRecognition", false)) {
					ShoppingListActivityBase.this.onVoiceButton(null);
				}
			}
		}

		// Reads a boolean extra and resets it, so the request is handled only once
		public boolean getIntentBooleanValueOnce(String key, boolean def) {
			Intent intent = ShoppingListActivityBase.this.getIntent();
			if (intent.hasExtra(key)) {
				boolean value = intent.getExtras().getBoolean(key, def);
				// Writing the default back makes later resumes ignore the request. Example:
				// addItem true returns true on the first resume, the extra becomes false, and the
				// next resume returns false.
				intent.putExtra(key, def);
				def = value;
			}
			return def;
		}
	}
}
