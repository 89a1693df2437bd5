package com.renvatro.main;

import java.util.HashMap;

/**
 * Groups entities by key into per-key lists, creating each list on first use; helpers visit or
 * count across every group.
 */
public class HashMapOfEntityList<K, V extends Entity> extends HashMap<K, EntityList<V>> {
	private static final long serialVersionUID = -4388279448687734898L;

	/**
	 * This overload adds one entity to its key's list instead of replacing the list; new lists
	 * have no ORM.
	 */
	public EntityList<V> put(K key, V value) {
		EntityList<V> list = get(key);
		if (list==null){
			list = new EntityList<V>();
			put(key, list);
		}
		list.add(value);
		return list;
	}
	
	public void setField(String fieldName, final String value) {
		forEach(new EntityList.ForEach<V>() {
			@Override
			public void foreach(V rec) {
				rec.field(fieldName).set(value);
			}
		});
	}

	public void forEach(EntityList.ForEach<V> foreach) {
		for (K key : keySet()){
			EntityList<V> list = get(key);
			list.forEach(foreach);
		}
	}
	
	/**
	 * Total number of entities across every group, not the number of keys.
	 */
	public int sizeOfValues(){
		int result = 0;
		for (EntityList<V> value : values()){
			result+=value.size();
		}
		return result;
	}
}
