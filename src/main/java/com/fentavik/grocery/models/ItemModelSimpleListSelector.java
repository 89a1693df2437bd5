/*
 * Selects a plain list's items by matching the model's parent field to the given list id, in the
 * order the model derives from its stored sort options.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;

import com.taltalio.lib.SortingOptionsDialog;
import com.fentavik.grocery.db.DataSetSelector;

public class ItemModelSimpleListSelector extends DataSetSelector {
	private long _listId;

	public ItemModelSimpleListSelector(AbsItemModel model, long listId) {
		super(model);
		_listId = listId;
	}

	protected AbsItemModel model() {
		return (AbsItemModel)_dataset;
	}

	@Override
	public Cursor query() {
		SortingOptionsDialog.SortOptionsReader sortOptions = new SortingOptionsDialog.SortOptionsReader();
		sortOptions.read(model().sortOptionsValue());
		 
		// The parent column name comes from the model, so the same selector serves any item model
		// whose parent field is set.
		String where = String.format("%s = ?", model().getParentFieldName());
		String orderBy = model().getOrderBySQL(sortOptions);
		
        // Read items
        Cursor cursor = getDB().query(_dataset.getTableName(), 
        		_dataset.getDefaultProjection(), 
        		where, new String[] {String.valueOf(_listId)},
                null, null, orderBy);
        return cursor;
	}

}
