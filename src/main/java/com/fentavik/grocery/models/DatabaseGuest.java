/*
 * Static access to the shared database and a Context. getContext returns the Context given to the
 * constructor or setContext, falling back to DatabaseHelper's, and getString resolves resources
 * through it.
 */
package com.fentavik.grocery.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fentavik.grocery.db.DatabaseHelper;

public class DatabaseGuest
{
	private static Context _context = null;

	public DatabaseGuest()
	{
		
	}
	
	/**
	 * Sets the static context, so it applies to every user of this class.
	 */
	public DatabaseGuest(Context context)
	{
		_context = context;
	}
	
	protected static SQLiteDatabase getDB()
	{
		return DatabaseHelper.getDB();
	}

	public static Context getContext()
	{
		return _context != null ? _context : DatabaseHelper.getContext();
	}
	
	public static String getString(int id)
	{
		return getContext().getString(id);
	}
	
	public static void setContext(Context context)
	{
		_context = context;
	}
}
