/*
 * Wraps a LinkedMap keyed by Integer so callers can use int keys, with an optional cap that evicts
 * the oldest entries. Subclasses override create(int) to supply values for intern. entries()
 * copies each pair into an IntKeyLinkedEntry, so an enumeration sees a snapshot taken at the call.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * LinkedMap with int keys; setMax drops the oldest entries.
 */
public class IntKeyLinkedMap<V> {
	private final LinkedMap<Integer, V> map;

	public IntKeyLinkedMap() {
		this(16, 0.75f);
	}

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		// The anonymous subclass routes LinkedMap's create hook to this class's create; a plain
		// LinkedMap would return null there and intern would never store anything.
		map = new LinkedMap<Integer, V>(initCapacity, loadFactor) {
			protected V create(Integer key) {
				return IntKeyLinkedMap.this.create(key);
			}
		};
	}

	public IntKeyLinkedMap<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public boolean isFull() {
		return map.isFull();
	}

	public int size() {
		return map.size();
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public V get(int key) {
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}

	public void clear() {
		map.clear();
	}

	/**
	 * get, or store create(key); null if create gives null.
	 */
	public V intern(int key) {
		return map.intern(key);
	}

	/**
	 * Gives null by default, so intern stores nothing unless a subclass overrides this method.
	 */
	protected V create(int key) {
		return null;
	}

	public Enumeration<V> values() {
		return map.values();
	}

	public Enumeration<IntKeyLinkedEntry<V>> entries() {
		List<IntKeyLinkedEntry<V>> out = new ArrayList<IntKeyLinkedEntry<V>>();
		for (Map.Entry<Integer, V> e : map.entryList())
			out.add(new IntKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		return Collections.enumeration(out);
	}

	public static class IntKeyLinkedEntry<V> {
		private final int key;
		private final V value;

		IntKeyLinkedEntry(int key, V value) {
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
