package valvadex.util;

/**
 * String to int map in insertion order. An absent key gives 0.
 */
public class StringIntLinkedMap {
	private final LinkedMap<String, Integer> map = new LinkedMap<String, Integer>();

	public int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v.intValue();
	}

	public int put(String key, int value) {
		Integer v = map.put(key, value);
		return v == null ? 0 : v.intValue();
	}
}
