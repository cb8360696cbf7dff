/*
 * Uncapped long-keyed map over a LinkedMap. keys() wraps a snapshot of the Long keys in a
 * LongEnumer, which unboxes each key in nextLong.
 */
package valvadex.util;

import java.util.Enumeration;

/**
 * Map with long keys, shared between threads. keys() and values() walk a copy.
 */
public class LongKeyMap<V> {
	private final LinkedMap<Long, V> map = new LinkedMap<Long, V>();

	public int size() {
		return map.size();
	}

	public V get(long key) {
		return map.get(key);
	}

	public V put(long key, V value) {
		return map.put(key, value);
	}

	public V remove(long key) {
		return map.remove(key);
	}

	public LongEnumer keys() {
		final Enumeration<Long> en = map.keys();
		return new LongEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public long nextLong() {
				return en.nextElement();
			}
		};
	}

	public Enumeration<V> values() {
		return map.values();
	}
}
