package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Response-time histogram of one window: slot i counts the calls that took i*100 to i*100+99 ms;
 * the last slot takes everything slower. Failed calls are counted apart in error.
 */
public class HitMapPack1 extends AbstractPack {
	public static final int SLOT_MS = 100;
	public static final int SIZE = 120;

	public int[] hit = new int[SIZE];
	public int[] error = new int[SIZE];

	public short getPackType() {
		return 770;
	}

	public void add(int elapsed, boolean err) {
		int i = Math.min(elapsed / SLOT_MS, SIZE - 1);
		if (err)
			error[i]++;
		else
			hit[i]++;
	}

	public void write(DataOutputX o) {
		super.write(o);
		writeSlots(o, hit);
		writeSlots(o, error);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		readSlots(in, hit);
		readSlots(in, error);
		return this;
	}

	// most slots are 0: only the filled ones go out, as slot + count
	private static void writeSlots(DataOutputX o, int[] a) {
		int n = 0;
		for (int i = 0; i < a.length; i++)
			if (a[i] != 0)
				n++;
		o.writeDecimal(n);
		for (int i = 0; i < a.length; i++) {
			if (a[i] != 0) {
				o.writeDecimal(i);
				o.writeDecimal(a[i]);
			}
		}
	}

	private static void readSlots(DataInputX in, int[] a) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			int slot = (int) in.readDecimal();
			a[slot] = (int) in.readDecimal();
		}
	}
}
