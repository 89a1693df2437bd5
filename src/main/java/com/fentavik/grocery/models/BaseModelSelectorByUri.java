/*
 * Default selector that queries a DataSet's table with a stored projection, selection, arguments
 * and sort order. query simply delegates to internalQuery, which subclasses override to run their
 * own SQL.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetSelector;

public class BaseModelSelectorByUri extends DataSetSelector
{
	/**
	 * Only the six-argument constructor builds _eid. internalQuery reads the selection and its
	 * arguments from it rather than from _selection and _selectionArgs.
	 */
	protected EntitySelectionArgs _eid;
	protected Uri _uri;
	protected String[] _projection = null;
	protected String   _selection  = null;
	protected String[] _selectionArgs = null;
	protected String  _sortOrder = null;

	public BaseModelSelectorByUri(DataSet ds, Uri uri)
	{
		super(ds);
		_uri = uri;
	}
	
	public BaseModelSelectorByUri(DataSet ds, Uri uri, String[] projection, 
			String selection, String[] selectionArgs,
			String sortOrder)
	{
		this(ds, uri);
		_projection = projection;
		_selection = selection;
		_selectionArgs = selectionArgs;		
		_sortOrder = sortOrder;
		_eid = new EntitySelectionArgs(_uri, _selection, _selectionArgs);
	}
	
	@Override
	public Cursor query()
	{
		Cursor cursor = internalQuery();
		return cursor;
	}
	
	/**
	 * Note: you might consider using set projection here
	 */
	protected Cursor internalQuery()
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(_dataset.getTableName());

        return qb.query(BaseModel.getDB(), _projection, 
        		_eid._selection, _eid._selectionArgs, 
        		null, // groupBy
        		null, // having
        		_sortOrder);
	}
}
