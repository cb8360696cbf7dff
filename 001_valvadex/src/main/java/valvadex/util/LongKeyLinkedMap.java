/*
 * Wraps a LinkedMap keyed by Long so callers can use long keys, with an optional cap that evicts
 * the oldest entries. intern fills a missing key from the overridable create(long). entries()
 * copies the pairs into LongKeyLinkedEntry objects, oldest first, so the map may change during
 * enumeration.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * LinkedMap with long keys; setMax drops the oldest entries.
 */
public class LongKeyLinkedMap<V> {
	private final LinkedMap<Long, V> map;

	public LongKeyLinkedMap(int initCapacity, float loadFactor) {
		// The anonymous subclass sends LinkedMap's create hook to this class's create(long);
		// without it, intern could only return null.
		map = new LinkedMap<Long, V>(initCapacity, loadFactor) {
			protected V create(Long key) {
				return LongKeyLinkedMap.this.create(key);
			}
		};
	}

	public LongKeyLinkedMap<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public boolean isFull() {
		return map.isFull();
	}

	public int size() {
		return map.size();
	}

	public V get(long key) {
		return map.get(key);
	}

	public V put(long key, V value) {
		return map.put(key, value);
	}

	public void clear() {
		map.clear();
	}

	/**
	 * get, or store create(key); null if create gives null.
	 */
	public V intern(long key) {
		return map.intern(key);
	}

	/**
	 * Gives null by default, so intern stores nothing unless a subclass overrides this method.
	 */
	protected V create(long key) {
		return null;
	}

	public Enumeration<V> values() {
		return map.values();
	}

	public Enumeration<LongKeyLinkedEntry<V>> entries() {
		List<LongKeyLinkedEntry<V>> out = new ArrayList<LongKeyLinkedEntry<V>>();
		for (Map.Entry<Long, V> e : map.entryList())
			out.add(new LongKeyLinkedEntry<V>(e.getKey(), e.getValue()));
		return Collections.enumeration(out);
	}

	public static class LongKeyLinkedEntry<V> {
		private final long key;
		private final V value;

		LongKeyLinkedEntry(long key, V value) {
			this.key = key;
			this.value = value;
		}

		public long getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
