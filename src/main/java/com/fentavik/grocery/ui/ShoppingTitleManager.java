/*
 * Manages the title bar of list screens: it shows the current list's name and builds the
 * list-selection popup. createPopup copies the manager's public show flags into the current
 * TitleListsSelector, which turns them into bit flags for ListModel.openAll; a
 * CustomizedListsSelector can be set instead to list customized aisles and ignore the flags. The
 * shown list is _currentListId, or ListModel's global current list while that field is still -1.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.lib.UIHelper;

public class ShoppingTitleManager extends AbsTitleManager
{
	/**
	 * -1 means no list was set on this manager, so getCurrentListId falls back to the global
	 * current list.
	 */
	protected long _currentListId = -1;
	public boolean _showAllLists = false;
	public boolean _showFavorites = false;
	public boolean _showPantry = false;
	public boolean _showTodo = false;
	/**
	 * Its own flags are overwritten from this manager's flags in createPopup, so setting them on
	 * the selector directly has no effect there.
	 */
	protected TitleListsSelector _listsSelector = new TitleListsSelector();
	private boolean _isShoppingList;

	public ShoppingTitleManager(Activity parent, OnSelectorChangedListener listener)
	{
		this(parent, listener, false);
	}
	public ShoppingTitleManager(Activity parent, OnSelectorChangedListener listener, boolean isShoppingList)
	{
		super(parent, listener);
		_isShoppingList = isShoppingList;
	}
	
	public class TitleListsSelector
	{
		public boolean _showAllLists = false;
		public boolean _showFavorites = false;
		public boolean _showPantry = false;
		public boolean _showTodo = false;
		public DataSet open()
		{
			// filter bits for ListModel.openAll
			int flags = (_showAllLists ? 2 : 0) | 1 | 
						(_showFavorites ? 4 : 0) |
					   (_showPantry ? 8 : 0) |
					   (_showTodo ? 16 : 0) 
					   ;

			return new ListModel().openAll(flags);
		}
		
	}
	public void setTitleListsSelector(TitleListsSelector selector)
	{
		_listsSelector = selector;
	}
	
	protected SingleChoicePopup createPopup()
	{
		_listsSelector._showAllLists = _showAllLists;
		_listsSelector._showFavorites = _showFavorites;
		_listsSelector._showPantry = _showPantry;
		_listsSelector._showTodo = _showTodo;

		// The popup writes its choice into the "list_id" field and labels each row with the
		// lookup's "name" column.
		SingleChoicePopup popup = new SingleChoicePopup(_activity, _listsSelector.open(), "list_id", _activity.getString(R.string.title_select_shopping_list), "name");
		return popup;
	}
		
	protected String getCurrentSelection()
	{
		return String.valueOf(getCurrentListId());
	}

	public long getCurrentListId()
	{
		return _currentListId == -1 ? ListModel.getCurrentListId() : _currentListId;
	}
	
	public void setCurrentListId(long listId)
	{
		_currentListId = listId;
		onUpdate();
	}
	
	public void onUpdate()
	{
		String listName = ListModel.getListName(getCurrentListId());
		TextView titleText = (TextView)_activity.findViewById(R.id.TextViewListName);
		if(titleText != null)
		{
			titleText.setText(listName);
			// Names of 12 or more characters are drawn at 16dip, shorter ones at 22dip, so
			// "Groceries" (9 chars) shows at 22.
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (listName.length() >= 12) ? 16 : 22);
		}
		showTextInFullScreenMode();
			
	}
	public void showTextInFullScreenMode()
	{
		if(activity() instanceof ShoppingListActivity)
		{
			String listName = ((ShoppingListActivity)activity()).getListTitleForFullScreenMode();
			UIHelper.bindView(listName, _activity, R.id.OverToolbarText);
		}
		
	}
	
	public boolean onLongClick(View v)
	{
	    boolean result = false;
	    
		// Compares the stored _currentListId, not getCurrentListId, so only a manager explicitly
		// set to the global current list opens the list-of-lists screen; every other case uses the
		// base long-click handling.
		if(_isShoppingList && ListModel.getCurrentListId() == _currentListId)
	    {
	        result = true;
	        TaltaLioCommands.startActivityForListOfLists(_activity);
	    }
	    else
	    {
	        result = super.onLongClick(v);
	    }
	    
	    return result;
	    
	}
	
	
	public TitleListsSelector getCustomizedListsSelector()
	{
		return new CustomizedListsSelector();
	}
	public class CustomizedListsSelector extends TitleListsSelector
	{
		/**
		 * Ignores the show flags copied in by createPopup and always lists customized aisles.
		 */
		public DataSet open()
		{
			return new ListModel().openCustomizedAisles();
		}
		
	}
}
