/*
 * Synchronized multiset: each key maps to how many times it was added. remove decrements the count
 * and drops the key at zero, so containsKey is true only for keys with a positive count. Null keys
 * are ignored, and HashCounterString also ignores empty strings through its isEmpty override.
 */
package com.fentavik.lib;

import android.text.TextUtils;

import java.util.HashMap;

public class HashCounter<K> {
	protected HashMap<K, Integer> _map = new HashMap<K, Integer>();

	public synchronized void add(K key) {
		if (!isEmpty(key)) {
			int count = 1;
			if (_map.containsKey(key)) {
				count = _map.get(key) + 1;
			}
			_map.put(key, count);
		}
	}

	public synchronized void remove(K key) {
		if (!isEmpty(key) && _map.containsKey(key)) {
			int count = _map.get(key) - 1;
			if (count <= 0) {
				_map.remove(key);
			} else {
				_map.put(key, count);
			}
		}
	}

	public synchronized boolean containsKey(K key) {
		boolean result = false;
		if (!isEmpty(key) && _map.containsKey(key)) {
			int count = _map.get(key);
			result = count > 0;
		}
		return result;
	}

	protected boolean isEmpty(K key) {
		return key == null;
	}

	public static class HashCounterString extends HashCounter<String> {
		@Override
		protected boolean isEmpty(String key) {
			return TextUtils.isEmpty(key);
		}
	}
}
