/*
 * Caches entities in memory as one SweetTable per entity class, keyed by id. Every lookup, add and
 * remove goes through tableForType, which creates a class's table the first time that class is
 * touched.
 */
package com.renvatro.main;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SweetCache {
	
	protected Map<String, SweetTable> tables = new ConcurrentHashMap<String, SweetTable>();
	
	public <T extends Entity> T get(Class<T> type, Long id) {
		final SweetTable table = tableForType(type);
		if (table.containsKey(id)) {
			final Entity entity = table.get(id);
			// Tables are keyed by simple class name only, so the stored entity is checked against
			// the requested type and a mismatch yields null.
			if (type.isInstance(entity)) {
				return ((T)entity);
			}
		}
		return null;
	}	
	
	public <T extends Entity> SweetTable get(Class<T> type) {
		final SweetTable table = tableForType(type);
		// Returns a shallow copy, so adding or removing entries in the result does not reach the
		// cache.
		final SweetTable result = new SweetTable(table);
		return result;
	}
	
	public void add(Entity entity) {		
		final SweetTable t = tableForType(entity.getClass());
		t.put(entity.getId(), entity);
	}	

	public void remove(Entity entity) {		
		final SweetTable t = tableForType(entity.getClass());
		t.remove(entity.getId());
	}
	
	public void clear() {
		tables.clear();
	}
	
	protected <T extends Entity> SweetTable tableForType(Class<T> type) {
		final String className = type.getSimpleName();
		SweetTable result = tables.get(className);
		if (result == null) {
			result = new SweetTable();
			tables.put(className, result);
		}
		return result;
	}
	
}
