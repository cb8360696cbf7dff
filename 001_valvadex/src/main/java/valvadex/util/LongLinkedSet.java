package valvadex.util;

/**
 * Set of longs in insertion order; setMax drops the oldest.
 */
public class LongLinkedSet {
	private final LinkedMap<Long, Boolean> set = new LinkedMap<Long, Boolean>();

	public LongLinkedSet setMax(int max) {
		set.setMax(max);
		return this;
	}

	public void put(long value) {
		set.put(value, Boolean.TRUE);
	}

	public boolean contains(long value) {
		return set.containsKey(value);
	}

	public void clear() {
		set.clear();
	}
}
