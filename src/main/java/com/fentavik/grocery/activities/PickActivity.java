/*
 * Shows the pick list for one shopping list as an expandable tree of aisles (groups) and product
 * distributions (children). The tree adapter and every child activity launched from here are tied
 * to getShoppingListId(). Only child rows get a context menu, offering edit and delete, and
 * deleting removes the product by its id. The overflow menu adds shortcuts to pick-list settings
 * and aisles. Edit mode is fixed off, and several base hooks are left empty.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;

import com.taltalio.lib.TaltaLioMenu;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.EntityTreeAdapter;
import com.fentavik.grocery.entities.PickListTreeAdapter;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.MightyMenuItems;

public class PickActivity extends AbsExpandableActivity<AisleEntity, ProductEntity.ProductDistributionEntity> {
    protected final boolean _isEditMode;

	@Override
	protected EntityTreeAdapter<AisleEntity, ProductEntity.ProductDistributionEntity> createAdapterInstance() {
		return new PickListTreeAdapter(orm(), getShoppingListId());
	}

    public PickActivity() {
        _isEditMode = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Binds the pick-list-empty message to the empty-state view after the base layout exists.
		View emptyTextView = binder().ctrl(R.id.TextEmptyMessage).view();
		UIHelperMG.bindView(getString(R.string.msg_pick_list_is_empty), emptyTextView);
    }

    protected void scheduleSelectItem(Intent intent) {
		super.scheduleSelectItem(intent);
    }

	/**
	 * Every child activity receives the same list_id, so it works on the list being picked.
	 */
	protected TaltaLioDispatcher.OnPopulateIntent getChildActivityParamsPopulator() {
		return new TaltaLioDispatcher.OnPopulateIntent() {
			@Override
			public void onPopulateIntent(Intent intent) {
				intent.putExtra("com.fentavik.grocery.list_id", getShoppingListId());
			}
		};
	}

    protected void onUpdateUI() {
    }
    
    public void onResume() {
        super.onResume();
        // Runs the onUpdateUI hook after each resume; in this class that hook has no body.
        onUpdateUI();
    }

    /**
     * Aisle rows get no context menu, and group commands report not handled by returning false.
     */
    protected void onCreateContextMenuForGroup(ContextMenu menu, long groupId) {
    }

    protected boolean onContextItemSelectedForGroup(int command, long id) {
        return false;
    }

    protected void onCreateContextMenuForChild(ContextMenu menu, long childId) {
        // The product is looked up by the child id; when none is found the menu stays empty, with
        // no header or items.
        ProductEntity product = (ProductEntity) orm().selectOne(ProductEntity.class, Long.valueOf(childId)).get();
        if (product != null) {
            menu.setHeaderTitle(product.getNameForUI());
            menu.add(0, R.id.MenuItemEdit, 0, R.string.command_edit);
            menu.add(0, R.id.MenuItemDelete, 0, R.string.command_delete);
        }
    }

    protected void onDeleteChild(long groupId, long childId) {
        // Only the child id is used; groupId plays no part in the deletion.
        orm().delete(ProductEntity.class, childId);
    }

    protected void doDeleteAllRecords() {
    }

    public void onEditModeClick(View view) {
    }

    public void onPreparePickList(MightyMenuItems.MenuItem item) {
        super.onPreparePickList(item);
        // Marks the pick-list menu item as expanded after the base preparation.
        item.expanded(true);
    }

    protected OverflowMenuController getOverflowMenuProvider() {
        return new OverflowMenuController(activity(), orm()) {
            protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
                // The two shortcuts are added after the base overflow entries.
                super.onPrepareOverflowMenu(menu);
                menu.addItem(R.string.title_picklist_settings, new Runnable() {
                    public void run() {
                        TaltaLioApp.transitionFrom(activity()).toMyPicks();
                    }
                });
                menu.addItem(R.string.title_aisles, new Runnable() {
                    public void run() {
                        TaltaLioApp.transitionFrom(activity()).toAisles();
                    }
                });
            }
        };
    }

    @Override
    public String getHelpLinkText() {
        return "pick-list";
    }
}
