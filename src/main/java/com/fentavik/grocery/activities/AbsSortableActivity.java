/*
 * Adds an edit/sort mode to a listing: one toggle flips the sortable flag and the adapter's edit
 * mode, adds or removes a blank non-selectable footer row, restyles the edit button and shows a
 * toast for the first six toggles. Drops from the TouchInterceptor list arrive in drop, which
 * resets the footer when the target is the last adapter position and then hands off to the
 * subclass's onDrop. UI refreshes are coalesced through one Runnable posted on the app handler. It
 * also builds menus that let the user pick among an entity's candidate items and open or find one.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.taltalio.lib.MightyMenuWithIcons;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.TaltaLioDispatcher;
import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.TouchInterceptor;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;

abstract public class AbsSortableActivity extends AbsListingActivity implements ModelFields.BaseModelFields, TouchInterceptor.DropListener
{
	/**
	 * Starts true, but onCreate sets it false, so listings open unsortable.
	 */
	private boolean _isSortable = true;
	/**
	 * Non-null exactly while prepareSortableView has a footer row attached.
	 */
	private View _footerView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setSortable(false);
	}
	
	protected TouchInterceptor 	getDraggableListView() { return (TouchInterceptor) getListView(); }

	protected void prepareSortableView()
	{
		if (_footerView == null && isSortable())
		{
			LayoutInflater inflater = activity().getLayoutInflater();
			// Inflates with the list as parent for layout params but without attaching;
			// addFooterView's false makes the row non-selectable.
			_footerView = inflater.inflate(R.layout.empty_row, getListView(), false);
			getListView().addFooterView(_footerView, null, false);
		}

		if (_footerView != null && !isSortable())
		{
			// Removal failures are printed and swallowed, and the field is cleared either way so a
			// later call can add a new footer.
			try { getListView().removeFooterView(_footerView); } catch (Exception ex) { ex.printStackTrace(); }
			_footerView = null;
		}
	}
	
	protected void removeFooterView()
	{
		if (_footerView != null)
		{
			getListView().removeFooterView(_footerView);
			_footerView = null;
		}
	}
	
	protected int getItemRowResId() { return R.layout.item_row; }
	
	protected boolean isSortable() { return _isSortable; }
	protected void setSortable(boolean value) 
	{ 
		_isSortable = value;
		prepareSortableView();
	}
	
	public void notifyDataSetChanged()
	{
        
	}

	@Override
	protected void resumeListingActivity()
	{
	    super.resumeListingActivity();
	    updateUI();
	}
	
	final Runnable updateUI = new Runnable() { public void run() { onUpdateUI(); } };
	
	public final void updateUI()
	{
        // Removing before posting keeps at most one pending refresh, so several calls before the
        // handler runs produce one onUpdateUI.
        ThisApp.handler().removeCallbacks(updateUI);
	    ThisApp.handler().post(updateUI);
	}
	
	protected void onUpdateUI()
	{
		int iconBg = adapter().isEditMode() ? R.attr.listToolButtonBackground2 : R.attr.listToolButtonBackground;
	    
		UIHelper.setImageBackground(activity(), R.id.ButtonEditTop, iconBg);
	}
	
	int _editModeClickCount = 0;
	public void onEditModeClick(View v) 
	{ 
		// The sortable flag and edit mode flip independently; they stay in step because both start
		// false after onCreate.
		setSortable(!isSortable());
		adapter().setEditMode(!adapter().isEditMode());
		updateUI();
		Analytics.trackAction("UI Action", Rx.stringEn(adapter().isEditMode() ? R.string.msg_edit_mode_on : R.string.msg_edit_mode_off));
		
		toastEditModeMessage();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		
		// Back leaves edit mode and is consumed instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && adapter().isEditMode()) 
		{
			onEditModeClick(null);
			result = true;
		}
		else result = super.onKeyDown(keyCode, event);
		
		return result;
	}
	
	protected void toastEditModeMessage()
	{
		// The counter is per activity instance; e.g. the seventh toggle passes the check's limit
		// of 6 and shows no toast.
		++_editModeClickCount; 
		if (_editModeClickCount <= 6)
		{
			UIHelper.toast(adapter().isEditMode() ? R.string.msg_edit_mode_on : R.string.msg_edit_mode_off); 
		}
	}
	
	@Override
	public final void drop(int src, int target) 
	{
		// A drop on the last adapter position removes the footer and lets prepareSortableView
		// attach a new one if sorting is still on, before onDrop runs.
		if (target == adapter().getCount() - 1)
		{
			removeFooterView();
			prepareSortableView();
		} 

		onDrop(src, target);
	}
	
	abstract protected void onDrop(int src, int target);

	public void onEditOriginalItemInShoppingListClick(final Entity entity) 
	{
		if (entity != null)
		{
			final EntityList<Entity> candidates = entity.getCandidatesToEdit().get();
			MightyMenuWithIcons menuForItem = new MightyMenuWithIcons(activity(), R.string.command_edit);

			for (final Entity e : candidates)
			{
				final String listName = e.formatField("parent_name");
				// Each candidate is cast to AbsItemEntity, so getCandidatesToEdit must return only
				// item entities here.
				final String titleWithQTY = ((AbsItemEntity)e).formatFullNameQtyAndUnitPrice(); 
				menuForItem.addItem(titleWithQTY, 0, 0, listName, new Runnable() { public void run() { openItemModel(e); } }); 
			}
			
	    	menuForItem.setExecuteIfHasOnlyOneOption(true);
	    	menuForItem.addCancel();
	    	menuForItem.show();
		}
	}
	
    protected void populateFindOriginalItemMenu(MightyMenuWithIcons menu, EntityList<Entity> candidates)
    {
        // Non-item candidates are filtered out by findAll; each remaining item is labelled with
        // its list's name and opens via findOriginal.
        EntityList<AbsItemEntity> elabels = candidates.findAll(AbsItemEntity.class); 
        for (final AbsItemEntity e : elabels)
        {
            final String listName = e.list().getNameForUI();
            menu.addItem(e.formatFullNameQtyAndUnitPrice(), 0, 0, listName, new Runnable() { public void run() { findOriginal(e); } }); 
        }
    }
    
    protected void openItemModel(Entity element)
	{
    	// A null element is ignored.
    	if (element != null)
    	{
    		TaltaLioApp.transitionFrom(activity()).toEntity(element);
    	}	
	}
	
	public void findOriginal(final Entity e)
	{
		TaltaLioDispatcher.showOriginal(activity(), e);
	}

}
