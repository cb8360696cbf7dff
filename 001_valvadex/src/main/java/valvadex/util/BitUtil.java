/*
 * Packs two ints into one long and back; masking lo stops its sign bits from overwriting hi.
 */
package valvadex.util;

public class BitUtil {
	public static long composite(int hi, int lo) {
		return ((long) hi << 32) | (lo & 0xFFFFFFFFL);
	}

	public static int getHigh(long v) {
		return (int) (v >>> 32);
	}

	public static int getLow(long v) {
		return (int) v;
	}
}
