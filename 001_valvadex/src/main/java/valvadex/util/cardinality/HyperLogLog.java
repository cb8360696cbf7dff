/*
 * Estimates how many distinct longs were offered. Each value is hashed, its top bits pick a
 * register, and the register keeps the highest rank seen. cardinality() folds all registers into a
 * harmonic-mean estimate with small- and large-range corrections, while getBytes() only serialises
 * the packed registers.
 */
package valvadex.util.cardinality;

/**
 * Distinct count sketch with 2^LOG2M registers over a 32-bit hash. getBytes writes
 * int log2m, int byte length, then the register words (5-bit registers, 6 per int, big-endian).
 */
public class HyperLogLog {
	private static final int LOG2M = 10;
	private static final int M = 1 << LOG2M;
	/**
	 * (1024 + 5) / 6 = 171 ints hold 1026 five-bit slots, using 30 bits of each int.
	 */
	private final int[] words = new int[(M + 5) / 6];

	private int get(int i) {
		return (words[i / 6] >>> (5 * (i % 6))) & 0x1f;
	}

	private void set(int i, int v) {
		int shift = 5 * (i % 6);
		words[i / 6] = (words[i / 6] & ~(0x1f << shift)) | (v << shift);
	}

	// murmur3 fmix64, high half
	private static int hash(long v) {
		v ^= v >>> 33;
		v *= 0xff51afd7ed558ccdL;
		v ^= v >>> 33;
		v *= 0xc4ceb9fe1a85ec53L;
		v ^= v >>> 33;
		return (int) (v >>> 32);
	}

	public boolean offer(long value) {
		int h = hash(value);
		// The top 10 hash bits select the register, from 0 to 1023.
		int j = h >>> (32 - LOG2M);
		// Setting bit 9 stops the zero count after the 22 remaining bits, so r runs from 1 to 23
		// and fits 5 bits; remaining bits that start with 1 give r = 1.
		int r = Integer.numberOfLeadingZeros((h << LOG2M) | (1 << (LOG2M - 1))) + 1;
		if (get(j) >= r)
			return false;
		set(j, r);
		return true;
	}

	public long cardinality() {
		double sum = 0;
		int zeros = 0;
		for (int j = 0; j < M; j++) {
			int v = get(j);
			sum += 1.0 / (1L << v);
			if (v == 0)
				zeros++;
		}
		double e = 0.7213 / (1 + 1.079 / M) * M * M / sum;
		// Below 2.5 * 1024 = 2560, and with any register still zero, linear counting replaces the
		// raw estimate; above 2^32 / 30 the hash-collision correction applies.
		if (e <= 2.5 * M && zeros > 0)
			e = M * Math.log((double) M / zeros);
		else if (e > (1L << 32) / 30.0)
			e = -Math.pow(2, 32) * Math.log(1 - e / Math.pow(2, 32));
		return Math.round(e);
	}

	public byte[] getBytes() {
		byte[] b = new byte[8 + words.length * 4];
		putInt(b, 0, LOG2M);
		putInt(b, 4, words.length * 4);
		for (int i = 0; i < words.length; i++)
			putInt(b, 8 + i * 4, words[i]);
		return b;
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
