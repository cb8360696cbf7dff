/*
 * Int-keyed map over an uncapped LinkedMap whose keys are boxed to Integer. intern fills a missing
 * key from the overridable create(int), which it reaches through the anonymous LinkedMap subclass
 * built in the constructor. entries() returns a snapshot of the pairs in insertion order.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Map with int keys, shared between threads.
 */
public class IntKeyMap<V> {
	private final LinkedMap<Integer, V> map;

	public IntKeyMap() {
		this(16, 0.75f);
	}

	public IntKeyMap(int initCapacity, float loadFactor) {
		map = new LinkedMap<Integer, V>(initCapacity, loadFactor) {
			protected V create(Integer key) {
				return IntKeyMap.this.create(key);
			}
		};
	}

	public int size() {
		return map.size();
	}

	public V get(int key) {
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}

	/**
	 * get, or store create(key); null if create gives null.
	 */
	public V intern(int key) {
		return map.intern(key);
	}

	/**
	 * Override this to let intern build missing values; returning null leaves the key absent.
	 */
	protected V create(int key) {
		return null;
	}

	public Enumeration<IntKeyEntry<V>> entries() {
		List<IntKeyEntry<V>> out = new ArrayList<IntKeyEntry<V>>();
		for (Map.Entry<Integer, V> e : map.entryList())
			out.add(new IntKeyEntry<V>(e.getKey(), e.getValue()));
		return Collections.enumeration(out);
	}

	public String toString() {
		return map.toString();
	}

	public static class IntKeyEntry<V> {
		private final int key;
		private final V value;

		IntKeyEntry(int key, V value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
