/*
 * Ordered string map of an entity's column values, in which an empty string is always stored as
 * null. It converts to Android ContentValues for database writes, fills from JSON objects, and
 * computes which entries differ from another set of values.
 */
package com.renvatro.main;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EntityValues extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = -6666325971862116684L;
	public EntityValues(){}
	public EntityValues(EntityValues values) {
		putAll(values);
	}
	@Override
	public String put(String key, String value){
		// Normalizing here makes "" and null the same stored value for every write path, including
		// the JSON loaders.
		return super.put(key, TextUtils.isEmpty(value)? null : value);
	}
	public void put(String name, long value) {
		put(name, String.valueOf(value));
	}
	public ContentValues asContentValues(){
		ContentValues values = new ContentValues();
		for (String key : keySet()){
			String v = get(key);
			if ( v == null){
				// Null entries are written as explicit SQL NULLs rather than left out.
				values.putNull(key);
			}else
				values.put(key, v);
		}
		return values;
	}
	

	// testing one of the columns contains data
	
	public boolean containsOneOf(List<String> tokens) {
		// Checks keys only, so a key present with a null value still counts.
		for (String s : tokens){
			if(containsKey(s)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Use to update existing values from JSON, without clearing values
	 */
	@SuppressWarnings("unchecked")
	public void populateWith(JSONObject json) {
		Iterator<String> keys = (Iterator<String>)json.keys();
		while (keys.hasNext()){
			String name = keys.next();
	        // A JSON null is kept as null; optString turns a missing value into "", which put()
	        // stores as null.
	        String value = json.isNull(name) ? null : json.optString(name);
	        put(name, value);
		}
	}
	
	public void populateWith(JSONObject values, Collection<String> fields) {
		populateWith(values, fields, false);
	}
	/**
	 * Only the listed fields are read; fields absent from the JSON are left untouched unless
	 * setNullsForMissingFields is true, in which case they are set to null.
	 */
	public void populateWith(JSONObject values, Collection<String> fields, boolean setNullsForMissingFields) {
		for (String name : fields){
			if (!values.has(name)){
				if (setNullsForMissingFields){
					put(name, (String)null);
				}
			} else {
				String value = values.isNull(name) ? null : values.optString(name);
				put(name, value);
			}
		}
	}
	
	/**
	 * Returns this map's entries whose value differs from other's: {a:1,b:2} against {a:1,b:3}
	 * gives {b:2}. A key missing from other counts as differing unless this map's value is null
	 * too.
	 */
	public EntityValues deltaWith(EntityValues other){
		EntityValues result = new EntityValues();
		for (Map.Entry<String, String> entry : entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			String otherValue = other.get(key);
			if (!TextUtils.equals(value, otherValue)){
				result.put(key, value);
			}
		}
		return result;
	}
}
