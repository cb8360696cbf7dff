/*
 * Matches a string against a pattern with an optional leading and/or trailing '*', using contains,
 * endsWith, startsWith or equals.
 */
package valvadex.util;

/**
 * Name pattern with '*' at the start, the end or both, e.g. "a/B*".
 */
public class StrMatch {
	private final String pattern;
	private final String body;
	private final boolean head;
	private final boolean tail;

	public StrMatch(String pattern) {
		this.pattern = pattern;
		this.head = pattern.startsWith("*");
		// length > 1 stops "*" from being both head and tail. It becomes head-only with an empty
		// body, and endsWith("") matches every string.
		this.tail = pattern.length() > 1 && pattern.endsWith("*");
		this.body = pattern.substring(head ? 1 : 0, pattern.length() - (tail ? 1 : 0));
	}

	public boolean include(String s) {
		if (head && tail)
			return s.indexOf(body) >= 0;
		if (head)
			return s.endsWith(body);
		if (tail)
			return s.startsWith(body);
		return s.equals(body);
	}

	public String toString() {
		return pattern;
	}
}
