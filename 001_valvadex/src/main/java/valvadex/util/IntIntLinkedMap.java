package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * int to int LinkedMap; setMax drops the oldest entries. An absent key gives 0.
 */
public class IntIntLinkedMap {
	private final LinkedMap<Integer, Integer> map;

	public IntIntLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedMap<Integer, Integer>(initCapacity, loadFactor);
	}

	public IntIntLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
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
	 * Adds delta to the value of the key. When the map is full a new key is not added (nothing
	 * is dropped) and 0 is returned; otherwise the new value.
	 */
	public int addNoOver(int key, int delta) {
		synchronized (map) {
			Integer v = map.get(key);
			if (v == null && map.isFull())
				return 0;
			int n = (v == null ? 0 : v.intValue()) + delta;
			map.put(key, n);
			return n;
		}
	}

	public void clear() {
		map.clear();
	}

	public Enumeration<IntIntLinkedEntry> entries() {
		List<IntIntLinkedEntry> out = new ArrayList<IntIntLinkedEntry>();
		for (Map.Entry<Integer, Integer> e : map.entryList())
			out.add(new IntIntLinkedEntry(e.getKey(), e.getValue()));
		return Collections.enumeration(out);
	}

	public static class IntIntLinkedEntry {
		private final int key;
		private final int value;

		IntIntLinkedEntry(int key, int value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}
	}
}
