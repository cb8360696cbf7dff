/*
 * Hands out random nonzero longs from one shared Random; a zero draw is discarded and drawn again.
 */
package valvadex.util;

import java.util.Random;

/**
 * Random 64-bit ids. Never 0, which means "none".
 */
public class KeyGen {
	private static Random random = new Random();

	public static synchronized void setSeed(long seed) {
		random.setSeed(seed);
	}

	public static synchronized long next() {
		long v = random.nextLong();
		while (v == 0)
			v = random.nextLong();
		return v;
	}
}
