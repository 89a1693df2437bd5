/*
 * Expandable purchase history, with receipts as groups and history items as children, built by a
 * HistoryTreeAdapter bound to the current shopping list id. Group context menus offer add-to-list
 * and delete, and child menus offer edit and delete. Deleting all history runs as a background
 * task with a progress title.
 */
package com.fentavik.grocery.activities;

import android.view.ContextMenu;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.EntityTreeAdapter;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.HistoryTreeAdapter;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ReceiptEntity;
import com.fentavik.lib.MightyMenuItems;
import com.fentavik.lib.Promise;

public class HistoryActivity extends AbsExpandableActivity<ReceiptEntity, HistoryItemEntity> {

	public static final int MENU_ITEM_SETTINGS = 11;
	public static final int MENU_ITEM_DELETE_ALL = 12;
	public static final int MENU_ITEM_UNDO = 13;

	/**
	 * A plain number used as a menu id next to the R.id ids in the group context menu.
	 */
	private static final int POPUPMENU_ITEM_ADD_TO_LIST = 2;

	@Override
	protected EntityTreeAdapter<ReceiptEntity, HistoryItemEntity> createAdapterInstance() {
		return new HistoryTreeAdapter(this.orm(), getShoppingListId());
	}
	
	@Override
	protected String getActivityInstanceName() {
		return getClass().getName();
	}

	@Override
	public void onPrepareHistory(MightyMenuItems.MenuItem item) {
		super.onPrepareHistory(item);
		item.expanded(true);
	}

	@Override
	protected void onCreateContextMenuForGroup(ContextMenu menu, long id) {
		menu.setHeaderTitle(getString(R.string.receipt_title));
		menu.add(0, POPUPMENU_ITEM_ADD_TO_LIST, 0, R.string.command_add_to_list);
		menu.add(0, R.id.MenuItemDelete, 0, R.string.command_delete);
	}

	@Override
	protected void onCreateContextMenuForChild(ContextMenu menu, long id) {
		menu.setHeaderTitle(getString(R.string.history_item_title));
		menu.add(0, R.id.MenuItemEdit, 0, R.string.command_edit);
		menu.add(0, R.id.MenuItemDelete, 0, R.string.command_delete);
	}

	@Override
	protected boolean onContextItemSelectedForGroup(int commandId, long id) {
		boolean result = true;
		switch (commandId) {
		case R.id.MenuItemEdit:
			break;
		case R.id.MenuItemDelete:
			orm().delete(ReceiptEntity.class, id).go();
			break;
		case POPUPMENU_ITEM_ADD_TO_LIST:
			onAddReceiptItemsToCurrentList(id);
			break;
		// Unknown commands return false, which reports the selection as not handled.
		default:
			result = false;
		}
		return result;
	}

	@Override
	protected void onDeleteChild(long parentId, long id) {
		orm().delete(HistoryItemEntity.class, id);
	}

	@Override
	protected void doDeleteAllRecords() {
		ReceiptEntity.HistoryService modelService = new ReceiptEntity.HistoryService(orm());
		// The promise gets a title so the background runner can label the deleting task.
		Promise<Long> promise = modelService.deleteAllHistory();
		promise.setTaskTitleId(R.string.msg_deleting_all);
		TaltaLioApp.app().inBackground(activity(), promise);
	}

	public void onAddReceiptItemsToCurrentList(long id) {
		// awaitSafe and get both wait for their results on the calling thread before navigating.
		// The target screen depends on whether the list turns out to be a favorites list.
		orm().historyService().addReceiptItemsToCurrentList(id, getShoppingListId()).awaitSafe();
		ListEntity list = orm().selectOne(ListEntity.class, getShoppingListId()).get();
		if(list.isFavorites()) {
			TaltaLioApp.transitionFrom(activity()).toFavorites();
		} else {
			TaltaLioApp.transitionFrom(activity()).toCurrentList();
		}
	}
	
	@Override
	public String getHelpLinkText() {
		return "history";
	}
}
