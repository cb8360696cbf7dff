/*
 * Uncapped set of ints, stored as keys of a synchronized LinkedMap with Boolean.TRUE values.
 */
package valvadex.util;

/**
 * Set of ints, shared between threads.
 */
public class IntSet {
	private final LinkedMap<Integer, Boolean> set = new LinkedMap<Integer, Boolean>();

	public void put(int value) {
		set.put(value, Boolean.TRUE);
	}

	public boolean contains(int value) {
		return set.containsKey(value);
	}

	public int size() {
		return set.size();
	}
}
