/*
 * Multimap from keys to sets of values: each set is created on first insert, and keys whose sets
 * become empty in removeValues are dropped.
 */
package com.taltalio.lib;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HashMapOfSet<K, V> extends HashMap<K, Set<V>> {
	private static final long serialVersionUID = 7680276470251806566L;

	public Set<V> putValue(K key, V value){
		Set<V> s = get(key);
		if(s == null){
			s = new HashSet<V>();
			this.put(key, s);
		}
		s.add(value);
		return s;
	}
	public void removeKeys(Set<K> keyCollection){
		for(K key : keyCollection)
			this.remove(key);
	}
	public void removeValues(Set<V> subtract){
		// Empty keys are removed after the loop, because removing from the map while iterating its
		// entry set would throw ConcurrentModificationException.
		Set<K> emptyKeys = new HashSet<K>();
		for(Map.Entry<K, Set<V>> e : this.entrySet()){
			Set<V> v = e.getValue();
			v.removeAll(subtract);
			if(v.size() <= 0) 
				emptyKeys.add(e.getKey());
		}
		removeKeys(emptyKeys);
	}
	
	
	
}
