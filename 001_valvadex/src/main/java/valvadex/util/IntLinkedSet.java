/*
 * Set of ints stored as LinkedMap keys with Boolean.TRUE as the value, so setMax evicts the oldest
 * ints first.
 */
package valvadex.util;

/**
 * Set of ints in insertion order; setMax drops the oldest.
 */
public class IntLinkedSet {
	private final LinkedMap<Integer, Boolean> set;

	public IntLinkedSet() {
		set = new LinkedMap<Integer, Boolean>();
	}

	public IntLinkedSet(int initCapacity, float loadFactor) {
		set = new LinkedMap<Integer, Boolean>(initCapacity, loadFactor);
	}

	public IntLinkedSet setMax(int max) {
		set.setMax(max);
		return this;
	}

	public void put(int value) {
		// Adding an int that is already present keeps its old position, so it is not protected
		// from eviction.
		set.put(value, Boolean.TRUE);
	}

	public boolean contains(int value) {
		return set.containsKey(value);
	}

	public void clear() {
		set.clear();
	}
}
