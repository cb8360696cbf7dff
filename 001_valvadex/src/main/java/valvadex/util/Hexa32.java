package valvadex.util;

/**
 * Radix-32 text of ids (0-9a-v, '-' for negatives), safe in headers and cookies.
 */
public class Hexa32 {
	public static String toString32(long v) {
		return Long.toString(v, 32);
	}

	// throws NumberFormatException on junk
	public static long toLong32(String s) {
		return Long.parseLong(s, 32);
	}
}
