/*
 * Insertion-ordered set of strings that can evict the oldest; elements() walks a snapshot through
 * a StringEnumer.
 */
package valvadex.util;

/**
 * Set of Strings in insertion order; setMax drops the oldest.
 */
public class StringLinkedSet {
	private final LinkedMap<String, Boolean> set = new LinkedMap<String, Boolean>();

	public StringLinkedSet setMax(int max) {
		set.setMax(max);
		return this;
	}

	public void put(String value) {
		// A repeated string keeps its first position.
		set.put(value, Boolean.TRUE);
	}

	public StringEnumer elements() {
		final java.util.Enumeration<String> en = set.keys();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return en.hasMoreElements();
			}

			public String nextString() {
				return en.nextElement();
			}
		};
	}
}
