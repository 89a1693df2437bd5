/*
 * Lists the aisles of one shopping list and lets the user toggle their visibility, edit, delete,
 * sort, copy aisles from other lists, and customize or reset a list's aisles. The shown list id
 * lives in AisleListParams, which reads it from the intent and falls back to the shared any-list
 * id when that list has no customized aisles. The adapter query, the title controller, the status
 * message and the delete, copy and insert actions read that id through params() or
 * getShoppingListId(). Setting params().currentId() from the overflow menu, after customizing or
 * after a reset switches the shown list. onListingUpdated restarts the customized-lists query that
 * the overflow menu later waits on.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.MightyMultipleChoiceMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.TouchInterceptor;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.grocery.ui.titles.TitleController;
import com.fentavik.grocery.ui.titles.TitleScope;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.ParamOf;
import com.fentavik.lib.properties.Params;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.List;

public class AislesActivity extends AbsListingEntityActivity<AisleEntity> 
	implements ModelFields.AisleModelFields, OnGetHelpLinkText, TouchInterceptor.DropListener {

	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Parameters ------------------------
	
	@Override public AisleListParams params() {
		// The cast relies on onCreateParams creating an AisleListParams.
		return (AisleListParams)super.params();
	}
	
	@Override protected Params onCreateParams() {
		return new AisleListParams();
	}
	
	public class AisleListParams extends LongParam {
		@Override public void initialize() {
			super.initialize();
			// The any-list id is the default; the extra is read only when the intent has extras,
			// and even then getLongExtra falls back to the any-list id if the key is missing.
			long listId = orm().anyListId();
			if(getIntent()!=null && getIntent().getExtras()!=null)
				listId = getIntent().getLongExtra("com.fentavik.grocery.list_id", orm().anyListId());
			
			AisleEntity.AisleService service = orm().aisleService();
			boolean isCustomized = service.isCustomizedList(listId);
			// lists without customized aisles fall back to the shared "any list" aisles
			currentId().set(isCustomized ? listId : orm().anyListId());
		}
	}

	protected long getShoppingListId() { return params().currentId().get(); }

	// TitleController ------------------------
	
	@Override protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {
			@Override public int getActionbarLayoutResId() {
				return R.layout.listing_aisles_actionbar;
			}
			@Override public int getFragmentLayoutResId() {
				return R.layout.listing_aisles_fragment;
			}
		};
	}
	
	@Override protected TitleController onCreateTitleController() {
		return new AislesTitleController(params());
	}
	
	@Override protected AislesTitleController titleController() {
		return (AislesTitleController)(super.titleController());
	}
	
	/**
	 * The main title is fixed to the aisles string; the subtitle is the name of the current list,
	 * requested through a promise for the current id.
	 */
	class AislesTitleController extends DynamicTitleController<Long> {
		
		public AislesTitleController(ParamOf<Long> params) {
			super(params);
		}

		@Override public void onBindTo(TitleScope binder) {
			super.onBindTo(binder);
			binder().title().set(R.string.title_aisles);
		}

		@Override protected Promise<String> requestCurrentTitle(Long currentId) {
			return orm().listService().selectListName(currentId);
		}

		@Override protected void setCurrentTitle(String title) {
			binder().subtitle().set(title);
		}
		
	}
	
	// ContentController ------------------------
	
	@Override
	protected OverflowMenuController getOverflowMenuProvider() {
		return new OverflowMenuController(activity(), orm()) {
			@Override
			protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
				super.onPrepareOverflowMenu(menu);

				menu.add(R.string.title_actions).section(true);
				menu.add(R.string.command_copy_from).icon(R.attr.menuActionAdd).action(new Runnable() {
					@Override public void run() { onCopyFromClick(); }
				});
				menu.add(R.string.command_sort_by_name)
					.icon(android.R.drawable.ic_menu_sort_alphabetically)
					.action(new Runnable() {
						@Override public void run() { onSortByName(); }
					});
				
				// Customize is always offered, while Reset appears only for a customized list that
				// isn't the any list.
				boolean isCustomized = isCustomizedList();
				menu.add(R.string.title_customize).icon(R.attr.navAisles).action(new Runnable() {
					@Override public void run() { onCustomizeClick(null); }
				});
				
				if(isCustomized && !isAnyList()) {
					menu.add(R.string.title_reset).icon(R.attr.navAisles).action(new Runnable() {
						@Override public void run() { onResetClick(null); }
					});
				}
				
				// This blocks on the promise filled in onListingUpdated. If the overflow menu is
				// built before the first listing update, the query is started here instead.
				if(mPromiseCustomizedLists==null)
					mPromiseCustomizedLists = orm().listService().selectCustomizedLists();
				EntityList<ListEntity> customizedLists = 
					mPromiseCustomizedLists.get();
				// The list switcher section appears only with two or more customized lists;
				// picking one sets currentId to that list's id.
				if(customizedLists.size()>1) {
					menu.add(R.string.title_select_list).section(true);
					for(final ListEntity list : customizedLists) {
						menu.add(list.getNameForUI()).icon(list.behavior().getNavigationIcon())
							.action(new Runnable() {
								@Override public void run() { params().currentId().set(list.getId()); }
							});
					}
				}
			}
		};
	}

	@Override
	protected AdapterProvider onCreateAdapterProvider() {
		return new AislesAdapterProvider();
	}
	
	@Override protected void onListingUpdated() {
		// Restarted on each listing update, so the overflow menu reads customized lists that match
		// the latest data.
		mPromiseCustomizedLists = orm().listService().selectCustomizedLists();
		super.onListingUpdated();
	}
	
	@Override protected String getActivityInstanceName() {
		// The current list id is part of the name, e.g. "...AislesActivity-3" for list 3, so each
		// list gets a distinct instance name.
		return getClass().getName() + "-" + getShoppingListId();
	}
	
	@Override protected void onUpdateUI() {
		super.onUpdateUI();
		onUpdateAisleStatusMessage();
	}

	Promise<EntityList<ListEntity>> mPromiseCustomizedLists;
	
	/**
	 * Picks one message and at most one button: the any list gives the all-lists message with
	 * Customize, a customized list gives the customized message with Reset, and any other list
	 * gives the standard message with Customize.
	 */
	public void onUpdateAisleStatusMessage() {
		int resId;
		boolean showResetButton = false;
		boolean showCustomizeButton = false;
		
		long listId = getShoppingListId();
		
		if(listId==orm().anyListId()) {
			resId = R.string.msg_aisles_all_lists;
		} else if(isCustomizedList()) {
			resId = R.string.msg_aisles_customized;
		} else {
			resId = R.string.msg_aisles_standard;
		}
		
		if(resId==R.string.msg_aisles_all_lists ||
			resId==R.string.msg_aisles_standard) {
			showCustomizeButton = true;
		} else if(resId==R.string.msg_aisles_customized) {
			showResetButton = true;
		}
		
		binder().ctrl(R.id.TextAisleStatusMessage).bind(resId);
		binder().ctrl(R.id.ButtonReset).show(showResetButton);
		binder().ctrl(R.id.ButtonCustomize).show(showCustomizeButton);
	}
	
	/**
	 * This override only refreshes the status message and does not call the superclass.
	 */
	@Override public void notifyDataSetChanged() {
		onUpdateAisleStatusMessage();
	}
	
	public boolean isCustomizedList() {
		AisleEntity.AisleService service = orm().aisleService();
		long listId = getShoppingListId();
		return service.isCustomizedList(listId);
	}
	
	protected boolean isAnyList() {
		long listId = getShoppingListId();
		return listId==orm().anyListId();
	}
	
	// Options Menu ------------------------

	@Override protected boolean isAvailableMenuItem(MenuItem item, Entity e) {
		boolean result = true;
		// Copy From needs more than one customized list to copy between; Delete All is hidden
		// while the any list is shown.
		if(item.getItemId()==R.id.MenuItemCopyFrom) {
			result = orm().aisleService().getCustomizedListCount()>1;
		} else if(item.getItemId()==R.id.MenuItemDeleteAll) {
			result = getShoppingListId()!=orm().anyListId();
		} else {
			result = super.isAvailableMenuItem(item, e);
		}
		return result;
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// An empty branch means TaltaLioCommands already handled the item, and result stays true.
		if(TaltaLioCommands.handleCommand(activity(), item)) {
		} else if(item.getItemId()==R.id.MenuItemSortByName){
			onSortByName();
		} else if(item.getItemId()==R.id.MenuItemCopyFrom){
			onCopyFromClick();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Aisles adapter provider ------------------------
	
	class AislesAdapterProvider extends BaseAdapterProvider {
		@Override public Class<? extends Entity> getEntityClass() {
			return AisleEntity.class;
		}
		
		@Override protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
			// Aisles are selected by list_id equal to the current id and ordered by order_idx.
			long listId = params().currentId().get();
			MightyLog.i("Select aisles for list: " + listId);
			Promise<EntityList<Entity>> promiseAisles = 
				orm().select(Entity.class).from(AisleEntity.class)
					.where("list_id = ?", listId)
					.collectCache(true).orderBy("order_idx")
					.promise();
			return promiseAisles;
		}

	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		if(item.getItemId()==R.id.MenuItemDeleteAll) {
			onDeleteAllClick();
		} else if(item.getItemId()==R.id.MenuItemDeleteAllEmpty) {
			onDeleteAllEmptyClick();
		} else if(item.getItemId()==R.id.MenuItemDeleteAllHidden) {
			onDeleteAllHiddenClick();
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	private void onDeleteAllClick() {
		MightyLog.i("UI: Delete All");
		// Each bulk delete is scoped to the list currently shown.
		orm().aisleService().deleteAll(getShoppingListId());
	}
	
	private void onDeleteAllHiddenClick() {
		MightyLog.i("UI: Delete All Hidden");
		orm().aisleService().deleteAllHidden(getShoppingListId());
	}
	
	private void onDeleteAllEmptyClick() {
		MightyLog.i("UI: Delete All Empty");
		orm().aisleService().deleteAllEmpty(getShoppingListId());
	}
	
	private void onCopyFromClick() {
		MightyMenu menu = new MightyMenu(activity(), R.string.title_select_list_to_copy_from);
		// Lists with customized aisles are loaded synchronously, and the current list is left out
		// so an aisle is never copied onto its own list.
		EntityList<ListEntity> lists = orm().aisleService().selectListsWithCustomizedAisles().get();
		for(ListEntity e : lists) {
			if(e.getId()!=getShoppingListId()) {
				final long listId = e.getId();
				menu.addItem(e.getNameForUI(), 0, new Runnable() {
					// Each entry keeps its own list id, so a selection opens the aisle chooser for
					// that source list.
					long _listId = listId;
					@Override public void run() {
						onSelectAislesToCopy(_listId);
					}
				});
			}
		}
		menu.addCancel();
		menu.show();
	}
	
	@SuppressWarnings("serial")
	protected void onSelectAislesToCopy(long listId) {
		final long fromListId = listId;
		long toListId = getShoppingListId();
		
		// Both aisle lists are loaded synchronously before the dialog is built.
		EntityList<AisleEntity> srcAisles = orm().aisleService().selectAislesOfList(fromListId).get();
		EntityList<AisleEntity> dstAisles = orm().aisleService().selectAislesOfList(toListId).get();
		EntityList<AisleEntity> availableAisles = new EntityList<AisleEntity>();

		for(AisleEntity e : srcAisles) {
			String name = e.name().get();
			// A source aisle is offered only if the destination has no aisle with the same name;
			// e.g. source Dairy, Bakery and destination Dairy offers only Bakery.
			Entity dup = dstAisles.find("name", name);
			if(dup==null) {
				availableAisles.add(e);
			}
		}
		
		// If nothing is left to copy, a toast is shown and no dialog opens.
		if(availableAisles.size()<=0) {
			UIHelper.toast(R.string.msg_no_aisles_to_copy);
		} else {
			MightyMultipleChoiceMenu<AisleEntity> menu = new MightyMultipleChoiceMenu<AisleEntity>(activity(),
					R.string.title_select_aisles_to_copy);
			for(AisleEntity e : availableAisles) {
				// Every offered aisle starts unchecked.
				menu.addItem(e.name().get(), e, false, null);
			}
			
			menu.addPositiveButton(R.string.title_ok, 
				new MightyMultipleChoiceMenu.MultipleSelectRunnable<AisleEntity>() {
					@Override public void run(List<AisleEntity> selected, List<AisleEntity> unselected) {
						super.run(selected, unselected);
						// Only the checked aisles are copied, from fromListId to the list that was
						// shown when the dialog was built.
						orm().aisleService().copyAisles(selected, fromListId, toListId);
					}
				});
			menu.show();
		}
	}

	// Context Menu ------------------------

	@Override
	protected int getContextMenuResId() {
		return R.menu.aisles_activity_context_menu;
	}
	
	/**
	 * Checking and clicking an aisle both toggle its visibility.
	 */
	@Override protected void onCheckEntity(Entity entity) {
		internalCheckEntity(entity.as(AisleEntity.class));
	}
	
	@Override protected void onClickEntity(Entity entity) {
		internalCheckEntity(entity.as(AisleEntity.class));
	}
	
	protected void internalCheckEntity (final AisleEntity aisle) {
		aisle.uiUpdate("Check aisle", new Runnable() { 
			@Override public void run() {
				aisle.isVisible().toggle();
			}
		});
	}
	
	@Override protected void onEditEntity(Entity entity) {
		// Editing is allowed only where isEditable holds; otherwise the request is ignored.
		if(isEditable()) {
			super.onEditEntity(entity);
		}
	}
	
	@Override public void onDeleteEntity(Entity entity) {
		// A delete needs an editable list and an aisle whose canDelete is true; otherwise a toast
		// about standard aisles is shown. A failed conversion to AisleEntity does nothing.
		if(isEditable()) {
			AisleEntity aisle = entity.as(AisleEntity.class);
			if(aisle!=null) {
				if(!aisle.canDelete()) {
					UIHelper.toast(R.string.msg_cannot_delete_standard_aisle);
				} else {
					orm().delete(aisle);
				}
			}
		}
	}
	
	@Override
	protected int getNewRecordTitleResId() {
		return R.string.title_add_new_aisle;
	}
	
	@Override
	protected void onBeforeInsertNewRecord(Entity entity, String newValue) {
		super.onBeforeInsertNewRecord(entity, newValue);
		// After the base preparation, the new aisle is tied to the list currently shown.
		entity.field("list_id").set(getShoppingListId());
	}
	
	protected void onSortByName() {
		RenvaTro.SweetSortService service = new RenvaTro.SweetSortService(orm());
		// The loaded entity list is passed to SweetSortService with an EntityFieldComparator, then
		// the adapter is notified so the view redraws.
		service.sort(entityList(), new RenvaTro.EntityFieldComparator<Entity>());
		adapter().notifyDataSetChanged();
	}
	
	public void onCustomizeClick(View v) {
		MightyMenu menu = new MightyMenu(activity(), R.string.command_customize_aisles);
		EntityList<ListEntity> alllists = orm().select(ListEntity.class).get();
		// Only lists whose canCustomizeAisles is true become menu entries.
		EntityList<ListEntity> lists = alllists.findAll(new EntityList.SimpleMatcher<ListEntity>() {
			@Override public boolean isMatching(ListEntity entity) {
				return entity.canCustomizeAisles();
			}
		});
		for(final ListEntity list : lists) {
			menu.addItem(list.getNameForUI(), 0, new Runnable() {
				@Override public void run() { doCustomizeAisles(list); }
			});
		}
		menu.show(R.string.msg_all_lists_have_customized_aisles);
	}
	
	protected void doCustomizeAisles(final ListEntity list) {
		// The customization runs in the background under a task title, and afterwards the view
		// switches to the newly customized list.
		Promise<Boolean> promise = orm().aisleService().customizeAislesForList(list);
		promise.setTaskTitleId(R.string.command_customize_aisles);
		promise.then(new Promise.PromisedRunnable<Boolean>() {
			@Override public void run() {
				params().currentId().set(list.getId());
			}
		});
		TaltaLioApp.app().inBackground(activity(), promise);
	}
	
	public void onResetClick(View v) {
		UIDialogs.showYesNoQuestion(activity(), R.string.msg_confirm_reset_aisles, R.string.title_aisles, 
			new Runnable() {
				@Override public void run() {
					doResetAisles();
				}
			}, null);
	}
	
	protected void doResetAisles() {
		// After a reset the view moves to the any-list aisles.
		Promise<Boolean> promise = orm().aisleService().resetAislesForList(getShoppingListId());
		promise.setName("Reset aisles");
		promise.setTaskTitleId(R.string.command_reset_aisles);
		promise.then(new Runnable() {
			@Override public void run() {
				params().currentId().set(orm().anyListId());
			}
		});
		TaltaLioApp.app().inBackground(activity(), promise);
	}

	/**
	 * Edit and delete are allowed for the any list or a customized list; a standard list's aisles
	 * are left unchanged.
	 */
	protected boolean isEditable() {
		long listId = getShoppingListId();
		return listId==orm().anyListId() || orm().aisleService().isCustomizedList(listId);
	}

	@Override
	public String getHelpLinkText() {
		return "manage-aisles";
	}
}
