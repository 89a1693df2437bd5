/*
 * Interface for reading and writing an entity's fields by name as strings.
 */
package com.renvatro.main;

public interface EntityFieldsProvider {
	public String getField(final String fieldName);
	public void setField(final String fieldName, final String value);
	public String getFieldForCopy(String key, Object defaultValue);
}
