package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Realtime users: the estimate and the HyperLogLog registers it came from, so the server can merge
 * them.
 */
public class RealtimeUserPack1 extends AbstractPack {
	public int cadinality;
	public byte[] logbits;

	public short getPackType() {
		return 771;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeDecimal(cadinality);
		o.writeBlob(logbits);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		cadinality = (int) in.readDecimal();
		logbits = in.readBlob();
		return this;
	}
}
