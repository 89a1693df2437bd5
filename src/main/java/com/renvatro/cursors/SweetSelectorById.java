/*
 * Selects the entity of the given type whose _id matches, binding the id as a query parameter and
 * applying the projection and ordering; toString appends the id.
 */
package com.renvatro.cursors;

import android.database.Cursor;

import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

public class SweetSelectorById<T extends Entity> extends SweetSelector<T>  {
	private Long _id;
	
	public SweetSelectorById(RenvaTro orm, Class<T> type, Long id) {
		super(orm, type);
		_id = id;
	}

	@Override
	public String toString() {
		return super.toString() + " [" +  _id + "]";
	}
	
	@Override
	protected Cursor queryForCursor(String[] projection) {
		Object[] params = new Object[] { _id };
		Cursor c = orm().openCursor(type(), projection, "_id = ?", params, orderBy());
		return c;
	}
}
