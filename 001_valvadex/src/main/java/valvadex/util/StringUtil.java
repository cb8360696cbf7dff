/*
 * Null-tolerant string helpers for trimming, truncating and splitting; several methods are aliases
 * of others.
 */
package valvadex.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static String trimEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	public static String trimToEmpty(String s) {
		return trimEmpty(s);
	}

	public static String truncate(String s, int max) {
		// max counts characters: ("abcdef", 3) gives "abc", and null passes through unchanged.
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	public static String limiting(String s, int max) {
		return truncate(s, max);
	}

	// empty tokens are dropped
	public static String[] tokenizer(String s, String delims) {
		if (s == null)
			return null;
		StringTokenizer nizer = new StringTokenizer(s, delims);
		String[] out = new String[nizer.countTokens()];
		for (int i = 0; i < out.length; i++)
			out[i] = nizer.nextToken();
		return out;
	}

	// empty segments are dropped: "/a/{id}" gives [a, {id}]
	public static String[] split(String s, char c) {
		ArrayList<String> out = new ArrayList<String>();
		int start = 0;
		// The loop runs one step past the end so the last segment is flushed, and i > start skips
		// empty segments: "a//b/" gives [a, b].
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == c) {
				if (i > start)
					out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		return out.toArray(new String[out.size()]);
	}

	// removes c from both ends
	public static String strip(String s, char c) {
		if (s == null)
			return null;
		int b = 0, e = s.length();
		while (b < e && s.charAt(b) == c)
			b++;
		// e > b keeps this loop from crossing the first one, so "///" stripped of '/' gives "".
		while (e > b && s.charAt(e - 1) == c)
			e--;
		return s.substring(b, e);
	}

	// splits at the first delim into {key, value}, both trimmed
	public static String[] divKeyValue(String s, String delim) {
		int x = s.indexOf(delim);
		// With no delimiter, the whole text is the key and the value is empty.
		if (x < 0)
			return new String[] { s.trim(), "" };
		return new String[] { s.substring(0, x).trim(), s.substring(x + delim.length()).trim() };
	}

	// the text after the last c
	public static String cutLastString(String s, char c) {
		// lastIndexOf gives -1 when c is absent, so the whole string comes back.
		return s.substring(s.lastIndexOf(c) + 1);
	}
}
