/*
 * Handles items whose checked state is not a stored flag: an item counts as checked when an item
 * with the same fullname is in the current list. Fullnames from the current list are cached once
 * on first use and dropped on every open. onGetFieldValue answers is_checked from this cache, and
 * onFieldChanged keeps it in step when the flag is toggled. saveChecked does the real work by
 * copying the item into the current list, or deleting the copy with the same fullname from it.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;

import java.util.ArrayList;

public abstract class AbsSelectableItemModel extends AbsItemModel
{
    /**
     * Null means the cache is not built yet; cacheOfCurrentList builds it lazily. It holds each
     * fullname only once.
     */
    protected ArrayList<String> _cacheCurrentList = null;

    @Override
    protected void onAfterOpen() {
    	super.onAfterOpen();
        clearCacheOfShoppingList();
    }

    /**
     * Looks up by fullname, so it finds the copy in the current list, not this item's own row.
     */
    public long findExistingItemIdInCurrentList() {
        long currentListId = ListModel.getCurrentListId();
        String fullname = getField("fullname");
		ItemModel model = new ItemModel();
		long itemId = model.findExistingItemId(currentListId, fullname);
		return itemId;
    }
    
    @Override
    protected void saveChecked(long itemId, boolean isChecked, ContentValues dataSetChanges)
    {
        if (isChecked)
        {
            copyItemToCurrentList(itemId);
        }
        else
        {
            removeLinkedItemFromCurrentList(itemId);
        }
    }

    protected void removeLinkedItemFromCurrentList(long itemId) {   
        // Deletes rows of items that share a fullname with this table's row with the given id, and
        // that sit in the list options.currentlist_id points to.
        String selection =
        		String.format("_id IN (" +
   				"\tSELECT I._id " +
    	            "\tFROM items I INNER JOIN " +
        	            "\t\t  %s F ON I.fullname = F.fullname INNER JOIN" + 
        	            "\t\t  options O ON I.list_id = O.currentlist_id " +
        	        "\tWHERE F._id = ? )", getTableName());
        String[] selectionArgs = new String[] { String.valueOf(itemId) };
        ItemModel m= new ItemModel();
        m.delete(m.getUri(), selection, selectionArgs);
    }

    protected ArrayList<String> cacheOfCurrentList()
    {
        if (_cacheCurrentList == null)
        {
            createCacheOfCurrentShoppingList();
        }
        return _cacheCurrentList;
    }

    protected void clearCacheOfShoppingList()
    {
        _cacheCurrentList = null;
    }

    protected void createCacheOfCurrentShoppingList()
    {
        _cacheCurrentList = new ArrayList<String>();
        // Reads the current list id at build time. If the current list changes later, the cache is
        // stale until the next open clears it.
        ItemModel currentShoppingListItems = (ItemModel) new ItemModel().openList(ListModel.getCurrentListId());
        while (currentShoppingListItems.moveToNext())
        {
            String fullname = currentShoppingListItems.getField("fullname");
            if (!_cacheCurrentList.contains(fullname))
            {
                _cacheCurrentList.add(fullname);
            }
        }
        currentShoppingListItems.close();
    }

    protected abstract String getCheckResource(boolean isChecked);

    @Override
	public String onFormatValue(DataSet ds, String fieldName, String value)
	{
    	// The field name is compared without case, and the value is a resource chosen by the
    	// subclass for the checked state.
    	if ("calc_is_checked_resid".equalsIgnoreCase(fieldName))
    	{
    		boolean isChecked = ds.getFieldLong("is_checked") == 1;
    		String checkResId = getCheckResource(isChecked);
    		return checkResId;
    	}
		return super.onFormatValue(ds, fieldName, value);
	}
    
    @Override
    public String onGetFieldValue(DataSet ds, String fieldName, String currentValue)
    {
        String value;
        // is_checked is worked out from the cache, not from the stored column, so any value
        // already in currentValue is ignored.
        if ("is_checked".equals(fieldName))
        {
            String fullname = ds.getField("fullname");
            boolean isChecked = cacheOfCurrentList().contains(fullname);
            value = isChecked ? "1" : "0";
        }
        else
        {
            value = super.onGetFieldValue(ds, fieldName, currentValue);
        }
        return value;
    }

    @Override
    protected boolean onFieldChanged(DataSet ds, String fieldName, String oldValue, String newValue)
    {
        if ("is_checked".equals(fieldName))
        {
            // Only the exact string "1" counts as checked; any other value, null included, removes
            // the fullname from the cache.
            boolean isChecked = TextUtils.equals(newValue, "1");
            String fullname = ds.getField("fullname");
            if (isChecked)
            {
                if (!cacheOfCurrentList().contains(fullname))
                {
                    // add unique
                    cacheOfCurrentList().add(fullname);
                }
            }
            else
            {
                cacheOfCurrentList().remove(fullname);
            }
        }
        return super.onFieldChanged(ds, fieldName, oldValue, newValue);
    }
}
