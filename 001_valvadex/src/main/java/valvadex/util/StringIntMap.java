package valvadex.util;

/**
 * String to int map, shared between threads. An absent key gives 0.
 */
public class StringIntMap {
	private final LinkedMap<String, Integer> map = new LinkedMap<String, Integer>();

	public int size() {
		return map.size();
	}

	public int get(String key) {
		Integer v = map.get(key);
		return v == null ? 0 : v.intValue();
	}

	public int put(String key, int value) {
		Integer v = map.put(key, value);
		return v == null ? 0 : v.intValue();
	}

	public String toString() {
		return map.toString();
	}
}
