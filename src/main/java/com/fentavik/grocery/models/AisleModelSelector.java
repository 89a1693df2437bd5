/*
 * Query selectors for aisle rows, each nested class supplying its own SQL through an override of
 * internalQuery. The list-scoped selectors reach a list's aisles by joining aisles to lists
 * through the list's aislesconfig_id, then attach the selector's URI to the result through
 * DatabaseHelper.registerNotificationUri. PickListAislesEditingSelector reuses the visible-aisle
 * query unchanged except that its filter is empty.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DatabaseHelper;

public abstract class AisleModelSelector extends BaseModelSelectorByUri 
{

	public AisleModelSelector(DataSet ds, Uri uri, String[] projection, 
			String selection, String[] selectionArgs,
			String sortOrder)
	{
		super(ds, uri, projection, selection, selectionArgs, sortOrder);
	}

	
	
	public static class AisleModelforAisleFieldSelector extends BaseModelSelectorByUri 
	{
		private long _listId;
		
		public AisleModelforAisleFieldSelector(DataSet ds, Uri uri, String[] projection, long listId)
		{
			super(ds, uri, projection, null, null, BaseModelSortable.ORDER_IDX);
			_listId = listId;
		}
		
		@Override
		protected Cursor internalQuery() 
		{
			// Sorting is interesting. We need to substitute a first category aisle with its parents (non categorized)
			// TODO: or LEFT JOIN...
			String SQL_QUERY_NO_AISLE_CATEGORIZED_AISLES = "SELECT " +
					"\tCASE WHEN A.parent_id IS NULL THEN A._id ELSE A.parent_id END AS _id, " +
					"\tA.name AS name, " +
					"\tA.order_idx AS order_idx " +
					"FROM aisles A INNER JOIN " +
					"\tlists L ON L.aislesconfig_id = A.list_id " +
					"WHERE L._id = ? " +
					
					"UNION " +
					
					"SELECT A._id, A.name, -100000 " +
					"FROM aisles A " +
					"WHERE A._id = 1" + 
					"   AND A._id NOT IN (" +
						"\t\tSELECT CASE WHEN A.parent_id IS NULL THEN A._id ELSE A.parent_id END AS _id " +
						"\t\tFROM aisles A INNER JOIN " +
						"\t\t\t lists L ON L.aislesconfig_id = A.list_id " +
						"\t\tWHERE L._id = ?" +
					")";
			
			// The UNION is wrapped in an outer SELECT so that the ORDER BY sorts the combined
			// rows.
			String sql = "SELECT * FROM (" + SQL_QUERY_NO_AISLE_CATEGORIZED_AISLES + ") ORDER BY " + BaseModelSortable.ORDER_IDX;
			
			// The SQL has two ? placeholders, one in each half of the UNION, and both take the
			// list id.
			Cursor c = getDB().rawQuery(sql, 
			  		new String[]{String.valueOf(_listId), String.valueOf(_listId)});
			
			DatabaseHelper.registerNotificationUri(c, _uri);
			return c;
		}
	}

	public static class AisleModelSimpleSelector extends BaseModelSelectorByUri 
	{
		public AisleModelSimpleSelector(DataSet ds, Uri uri, String[] projection,
				String selection, String[] selectionArgs, String sortOrder) 
		{
			super(ds, uri, projection, selection, selectionArgs, sortOrder);
		}
		
		@Override
		protected Cursor internalQuery()
		{
			// Runs a plain query on the dataset's table using the stored arguments. Unlike the
			// other selectors in this class, it registers no URI on the cursor.
			return getDB().query(_dataset.getTableName(), 
					_projection, 
					_selection, 
					_selectionArgs, 
					null,
					null,
					_sortOrder);
		}
	}


	/**
	 * It returns all aisles to pick from at the current list: 
	 * TODO: aisle children should be taken into account
	 *
	 */
	public static class PickListAislesVisibleSelector extends BaseModelSelectorByUri 
	{
		private long _listId;
		
		public PickListAislesVisibleSelector(DataSet ds, Uri uri, String[] projection, long listId)
		{
			super(ds, uri, projection, null, null, BaseModelSortable.ORDER_IDX);
			_listId = listId;
		}
		
		@Override
		protected Cursor internalQuery() 
		{
			// getVisibilityFilter is pasted between the WHERE clause and ORDER BY, so any override
			// must return either empty text or text that starts with AND. _sortOrder here is the
			// ORDER_IDX passed by the constructor.
			String SQL_QUERY_NO_AISLE = "SELECT A.* " +
					"FROM aisles A INNER JOIN " +
					"\tlists L ON L.aislesconfig_id = A.list_id " +
					"WHERE L._id = ? " + 
					getVisibilityFilter() +
					" ORDER BY " + _sortOrder;
			
			Cursor c = getDB().rawQuery(SQL_QUERY_NO_AISLE, 
			  		new String[]{String.valueOf(_listId)});
			
			DatabaseHelper.registerNotificationUri(c, _uri);
			return c;
		}
		
		/**
		 * Aisle is displayed if:
		 * - it or its parent has searchable products
		 * - it has is_visible=1
		 */
		protected String getVisibilityFilter()
		{
			// In SQLite, EXISTS yields 1 or 0, so "= 1" keeps only aisles with a searchable
			// product. When parent_id is NULL, only the aisle's own _id can match the IN list.
			return " AND EXISTS(SELECT * FROM products P " +  
					"\t\tWHERE P.aisle_id IN (A._id, A.parent_id) AND P.is_searchable = 1) = 1 " + 
					" AND A.is_visible = 1 ";
		}
	}

	/**
	 * It returns all aisles to edit at the current list: 
	 *
	 */
	public static class PickListAislesEditingSelector extends PickListAislesVisibleSelector
	{
		public PickListAislesEditingSelector(DataSet ds, Uri uri, String[] projection, long listId)
		{
			super(ds, uri, projection, listId);
		}
		
		@Override
		protected String getVisibilityFilter()
		{
			// With no filter, every aisle of the list is returned, including hidden ones and ones
			// without searchable products.
			return "";
		}
	}
}
