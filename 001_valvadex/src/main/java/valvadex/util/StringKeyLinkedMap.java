/*
 * Wraps a LinkedMap with String keys and an optional cap that evicts the oldest entries. intern
 * fills a missing key through the overridable create(String). keys() returns a snapshot in
 * insertion order.
 */
package valvadex.util;

import java.util.Enumeration;

/**
 * LinkedMap with String keys; setMax drops the oldest entries.
 */
public class StringKeyLinkedMap<V> {
	private final LinkedMap<String, V> map;

	public StringKeyLinkedMap() {
		this(16, 0.75f);
	}

	public StringKeyLinkedMap(int initCapacity, float loadFactor) {
		// The anonymous subclass forwards LinkedMap's create hook to this class, which is how an
		// override of create here takes effect in intern.
		map = new LinkedMap<String, V>(initCapacity, loadFactor) {
			protected V create(String key) {
				return StringKeyLinkedMap.this.create(key);
			}
		};
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public V get(String key) {
		return map.get(key);
	}

	public V put(String key, V value) {
		return map.put(key, value);
	}

	/**
	 * get, or store create(key); null if create gives null.
	 */
	public V intern(String key) {
		return map.intern(key);
	}

	/**
	 * Gives null by default, so intern leaves a missing key absent.
	 */
	protected V create(String key) {
		return null;
	}

	/**
	 * Keys in insertion order.
	 */
	public StringEnumer keys() {
		final Enumeration<String> en = map.keys();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public String nextString() {
				return en.nextElement();
			}
		};
	}
}
