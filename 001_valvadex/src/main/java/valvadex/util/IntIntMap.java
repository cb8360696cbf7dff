package valvadex.util;

import java.util.Enumeration;

/**
 * int to int map, shared between threads. An absent key gives 0.
 */
public class IntIntMap {
	private final LinkedMap<Integer, Integer> map;

	public IntIntMap() {
		map = new LinkedMap<Integer, Integer>();
	}

	public IntIntMap(int initCapacity, float loadFactor) {
		map = new LinkedMap<Integer, Integer>(initCapacity, loadFactor);
	}

	public int size() {
		return map.size();
	}

	public int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v.intValue();
	}

	public int put(int key, int value) {
		Integer v = map.put(key, value);
		return v == null ? 0 : v.intValue();
	}

	/**
	 * Adds delta to the value of the key (absent counts as 0) and returns the new value.
	 */
	public int add(int key, int delta) {
		synchronized (map) {
			int n = get(key) + delta;
			map.put(key, n);
			return n;
		}
	}

	/**
	 * Like add, but only for a key already present; otherwise nothing changes and 0 is returned.
	 */
	public int addIfExist(int key, int delta) {
		synchronized (map) {
			if (!map.containsKey(key))
				return 0;
			return add(key, delta);
		}
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Walks a copy of the keys.
	 */
	public IntEnumer keys() {
		final Enumeration<Integer> en = map.keys();
		return new IntEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public int nextInt() {
				return en.nextElement();
			}
		};
	}
}
