package valvadex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * long to long LinkedMap; setMax drops the oldest entries. An absent key gives 0.
 */
public class LongLongLinkedMap {
	private final LinkedMap<Long, Long> map;

	public LongLongLinkedMap() {
		map = new LinkedMap<Long, Long>();
	}

	public LongLongLinkedMap(int initCapacity, float loadFactor) {
		map = new LinkedMap<Long, Long>(initCapacity, loadFactor);
	}

	public LongLongLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
	}

	public int size() {
		return map.size();
	}

	public boolean containsKey(long key) {
		return map.containsKey(key);
	}

	public long get(long key) {
		return value(map.get(key));
	}

	/**
	 * An existing key keeps its position.
	 */
	public long put(long key, long value) {
		return value(map.put(key, value));
	}

	/**
	 * Moves the key to the end, so it is dropped last.
	 */
	public long putLast(long key, long value) {
		return value(map.putLast(key, value));
	}

	public long remove(long key) {
		return value(map.remove(key));
	}

	/**
	 * Oldest first; the map may be changed while enumerating.
	 */
	public Enumeration<LongLongLinkedEntry> entries() {
		List<LongLongLinkedEntry> out = new ArrayList<LongLongLinkedEntry>();
		for (Map.Entry<Long, Long> e : map.entryList())
			out.add(new LongLongLinkedEntry(e.getKey(), e.getValue()));
		return Collections.enumeration(out);
	}

	private static long value(Long v) {
		return v == null ? 0 : v.longValue();
	}

	public static class LongLongLinkedEntry {
		private final long key;
		private final long value;

		LongLongLinkedEntry(long key, long value) {
			this.key = key;
			this.value = value;
		}

		public long getKey() {
			return key;
		}

		public long getValue() {
			return value;
		}
	}
}
