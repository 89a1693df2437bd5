/*
 * Adapts the entity field-change callback into a name, old value and new value form for one
 * entity, throwing when a change comes from any other entity. Subclasses override the three-string
 * onFieldChanged, which returns false by default.
 */
package com.fentavik.grocery.db;

import com.renvatro.main.Entity;
import com.renvatro.main.SweetField;

public class OnEntityFieldChangeObserver<T extends Entity> implements Entity.OnFieldChangeObserver {
	protected T entity;
	
	public OnEntityFieldChangeObserver(T dataset) {
		super();
		entity = dataset;
	}
	
	protected boolean onFieldChanged(String fieldName, String oldValue, String newValue) {
		return false;
	}
	
	@Override
	public boolean onFieldChanged(SweetField fld, String oldFieldValue) {
		// This is a reference comparison, so a second loaded copy of the same record counts as a
		// different entity.
		if (entity != fld.entity()) {
			throw new RuntimeException("Change listeners should be attached to one entity only.");
		}
		return onFieldChanged(fld.fieldName(), oldFieldValue, fld.get());
	}
	
	
	
}
