package com.fentavik.grocery.ui;

import android.app.Activity;
import android.util.TypedValue;
import android.widget.TextView;

import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.TodoActivity;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.TodoListModel;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.UIHelper;

public class TodoTitleManager extends AbsTitleManager
{
	public TodoTitleManager(Activity parent, OnSelectorChangedListener listener)
	{
		super(parent, listener);
	}

	protected SingleChoicePopup createPopup()
	{
		return null;
	}
	
	protected String getCurrentSelection()
	{
		return null;
	}
	protected MightyMenu createSelectionMenu()
	{
		MightyMenu menu = new MightyMenu(activity(), R.string.title_todo_list);
		TodoListModel lists =  new TodoListModel();
		// The list cursor is closed in finally, even if adding an item throws.
		lists.openAll("todo");
		try
		{
			while(lists.moveToNext())
			{
				// Each row's id is copied into a final local so every menu item reports its own
				// list, since the cursor is closed before any item runs.
				final long listId = lists.getId();
				String itemName = lists.getNameForUI();
				menu.addItem(itemName, 0, new Runnable()
				{
					public void run()
					{
						onSelectorChanged(String.valueOf(listId));
					}
				});
				
			}
			
		}
		finally
		{
			lists.close();
		}
		
		return menu;
	}
	
	public void onUpdate()
	{
		long currentListId = TodoActivity._lastTodoId;
		String listName = ListModel.getListName(currentListId);
		TextView titleText = (TextView)_activity.findViewById(R.id.TextViewListName);
		if(titleText != null)
		{
			titleText.setText(listName);
			// Same size rule as the shopping title: 12 or more characters at 16dip, otherwise
			// 22dip.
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
			
}
