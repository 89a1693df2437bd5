/*
 * Model bound to the options table, with no extra behaviour.
 */
package com.fentavik.grocery.models;

public class OptionsModel extends BaseModel {
	public static final String TABLE_NAME = "options";
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
}
