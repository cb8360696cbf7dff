package valvadex.util;

/**
 * int to long LinkedMap; setMax drops the oldest entries. An absent key gives 0.
 */
public class IntLongLinkedMap {
	private final LinkedMap<Integer, Long> map = new LinkedMap<Integer, Long>();

	public IntLongLinkedMap setMax(int max) {
		map.setMax(max);
		return this;
	}

	public long put(int key, long value) {
		Long v = map.put(key, value);
		return v == null ? 0 : v.longValue();
	}

	public long remove(int key) {
		Long v = map.remove(key);
		return v == null ? 0 : v.longValue();
	}
}
