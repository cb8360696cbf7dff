package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.DateUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;

/**
 * Common header of every pack: pcode, oid and time, written before the subclass fields.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputX dout) {
		dout.writeDecimal(pcode);
		dout.writeInt(oid);
		dout.writeDecimal(time);
	}

	public Pack read(DataInputX din) {
		pcode = din.readDecimal();
		oid = din.readInt();
		time = din.readDecimal();
		return this;
	}

	@Override
	public String toString() {
		return "pcode=" + pcode + ",oid=" + oid + ",time=" + DateUtil.timestamp(time);
	}

	/**
	 * A null array is written as length 0 and read back as null.
	 */
	protected static void writeInts(DataOutputX o, int[] a) {
		o.writeDecimal(a == null ? 0 : a.length);
		for (int i = 0; a != null && i < a.length; i++)
			o.writeInt(a[i]);
	}

	protected static int[] readInts(DataInputX in) {
		int n = (int) in.readDecimal();
		if (n == 0)
			return null;
		int[] a = new int[n];
		for (int i = 0; i < n; i++)
			a[i] = in.readInt();
		return a;
	}

	/**
	 * The entries go to a side buffer first, so the count always matches what was written even if
	 * the map changes meanwhile (the counter maps are shared with their task).
	 */
	protected static void writeMap(DataOutputX o, IntIntMap m) {
		DataOutputX b = new DataOutputX();
		int n = 0;
		if (m != null) {
			IntEnumer en = m.keys();
			while (en.hasMoreElements()) {
				int k = en.nextInt();
				b.writeInt(k);
				b.writeDecimal(m.get(k));
				n++;
			}
		}
		o.writeDecimal(n);
		o.write(b.toByteArray());
	}

	/**
	 * Fills m, or a new map when m is null and there are entries. An empty map reads back as m.
	 */
	protected static IntIntMap readMap(DataInputX in, IntIntMap m) {
		int n = (int) in.readDecimal();
		if (n > 0 && m == null)
			m = new IntIntMap(n, 1f);
		for (int i = 0; i < n; i++) {
			int k = in.readInt();
			m.put(k, (int) in.readDecimal());
		}
		return m;
	}
}
