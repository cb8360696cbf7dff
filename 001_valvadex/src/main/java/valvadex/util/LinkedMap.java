package valvadex.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Insertion-ordered map shared between threads. With setMax(n) a put that grows it past n drops
 * the oldest entries. Enumerations walk a copy, so the map may be changed while enumerating.
 * The other util maps and sets keep their data in one of these.
 */
public class LinkedMap<K, V> {
	private final LinkedHashMap<K, V> table;
	private int max;

	public LinkedMap() {
		table = new LinkedHashMap<K, V>();
	}

	public LinkedMap(int initCapacity, float loadFactor) {
		table = new LinkedHashMap<K, V>(initCapacity, loadFactor);
	}

	/**
	 * 0 or less means no limit.
	 */
	public synchronized LinkedMap<K, V> setMax(int max) {
		this.max = max;
		trim();
		return this;
	}

	public synchronized boolean isFull() {
		return max > 0 && table.size() >= max;
	}

	public synchronized int size() {
		return table.size();
	}

	public synchronized boolean containsKey(K key) {
		return table.containsKey(key);
	}

	public synchronized V get(K key) {
		return table.get(key);
	}

	/**
	 * An existing key keeps its position.
	 */
	public synchronized V put(K key, V value) {
		V old = table.put(key, value);
		trim();
		return old;
	}

	/**
	 * Puts the key at the end, as the newest entry.
	 */
	public synchronized V putLast(K key, V value) {
		V old = table.remove(key);
		table.put(key, value);
		trim();
		return old;
	}

	public synchronized V remove(K key) {
		return table.remove(key);
	}

	public synchronized void clear() {
		table.clear();
	}

	/**
	 * Returns the value of the key, or stores and returns create(key). Nothing is stored when
	 * create returns null.
	 */
	public synchronized V intern(K key) {
		V v = table.get(key);
		if (v == null) {
			v = create(key);
			if (v != null)
				put(key, v);
		}
		return v;
	}

	protected V create(K key) {
		return null;
	}

	public synchronized Enumeration<K> keys() {
		return Collections.enumeration(new ArrayList<K>(table.keySet()));
	}

	public synchronized Enumeration<V> values() {
		return Collections.enumeration(new ArrayList<V>(table.values()));
	}

	// copy of the entries, oldest first
	synchronized List<Map.Entry<K, V>> entryList() {
		List<Map.Entry<K, V>> out = new ArrayList<Map.Entry<K, V>>(table.size());
		for (Map.Entry<K, V> e : table.entrySet())
			out.add(new AbstractMap.SimpleImmutableEntry<K, V>(e));
		return out;
	}

	public synchronized String toString() {
		return table.toString();
	}

	private void trim() {
		while (max > 0 && table.size() > max)
			table.remove(table.keySet().iterator().next());
	}
}
