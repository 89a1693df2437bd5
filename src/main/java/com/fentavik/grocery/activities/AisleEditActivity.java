/*
 * Edit screen for one aisle entity, built on AbsEditActivity, which supplies entity(), orm() and
 * the field editing helpers onEditField and onLookupField. onCreate adds long-click listeners to
 * two wrapper views. The public on...Click(View) handlers each change one field of the current
 * entity. Direct changes such as clearing the parent or toggling visibility run inside
 * entity().uiUpdate under a short label.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

public class AisleEditActivity extends AbsEditActivity<AisleEntity> 
	implements View.OnLongClickListener, ModelFields.AisleModelFields, OnGetHelpLinkText {
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initUIEventsListeners();
	}
	
	private void initUIEventsListeners() {
		findViewById(R.id.ParentAisleWrapper).setOnLongClickListener(this);
		// The name wrapper gets the listener too, but onLongClick returns false for it, so the
		// press is not consumed and normal long-press handling goes on.
		findViewById(R.id.EditNameWrapper).setOnLongClickListener(this);
	}
	
	@Override protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {
			@Override public int getFragmentLayoutResId() {
				return R.layout.edit_aisle_fragment;
			}
		};
	}
	
	@Override protected int getOptionsMenuResId() {
		return R.menu.default_options_menu;
	}

	/**
	 * Delete is always hidden from the default options menu on this screen; every other item is
	 * left to the base class to decide.
	 */
	@Override protected boolean isAvailableMenuItem(MenuItem item) {
		if(item.getItemId()==R.id.MenuItemDelete) 
			return false;
		return super.isAvailableMenuItem(item);
	}

	/**
	 * Only a long press on the parent aisle wrapper is consumed, and it clears the parent just as
	 * the clear handler does; any other view yields false.
	 */
	@Override public boolean onLongClick(View v) {
		boolean handled = false;
		if(v.getId()==R.id.ParentAisleWrapper) { 
			onClearParentAisleClick(v);
			handled = true;
		}
		return handled;
	}
	
	public void onEditNameClick(View v) {
		onEditField("name", R.string.field_name);
	}
	
	public void onClearParentAisleClick(View v) {
		entity().uiUpdate("Clear parent aisle", new Runnable() {
			@Override public void run() {
				// The parent link is removed by setting parent_id to null rather than to an id,
				// and this happens inside the labelled uiUpdate.
				entity().field("parent_id").setNull();
			}
		});
	}
	
	public void onParentAisleClick(View v) {
		// The candidate parents come from queryParentAisles(true) and are passed to the lookup for
		// field parent_id, each shown by its "name" field.
		EntityList<? extends Entity> parentAisles = 
			orm().aisleService().queryParentAisles(true);
		onLookupField("parent_id", R.string.title_select_parent_aisle, parentAisles, 
				"name");
	}
	
	public void onListClick(View v) {
		// Only custom aisles may move to another list; for other aisles the click is silently
		// ignored.
		if(!canChangeShoppingList()) return;
		
		onLookupField("list_id", R.string.title_select_shopping_list,
				orm().aisleService().selectListsWithCustomizedAisles().get(), "name");
	}
	
	protected boolean canChangeShoppingList() {
		return entity().isCustomAisle();
	}

	public void onCheckIsVisibleClick(final View v) {
		entity().uiUpdate("Toggle aisle visibility", new Runnable() {
			@Override public void run() {
				entity().isVisible().toggle();
			}
		});
	}
	

	/**
	 * Holds a picked id and title for one field; run writes only _id into the named field of the
	 * current entity.
	 */
	class OnItemSelectedRunnable implements Runnable {
		String _id;
		String _title;
		String _fieldName;
		
		public OnItemSelectedRunnable(String fieldName, String id, String title) {
			_id = id; _title = title;
			_fieldName = fieldName;
		}
		
		@Override public void run() {
			entity().setField(_fieldName, _id);
		}
	}

	/**
	 * The help link text used for this screen.
	 */
	@Override
	public String getHelpLinkText() {
		return "-aisles";
	}
}
