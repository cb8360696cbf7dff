package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntMap;

/**
 * Requests per client ip of one window. The collector fills iptable in place and swaps the whole
 * pack out on send.
 */
public class StatRemoteIpPack extends AbstractPack {
	public IntIntMap iptable = new IntIntMap(101, 1f);

	public short getPackType() {
		return 2308;
	}

	public void write(DataOutputX o) {
		super.write(o);
		writeMap(o, iptable);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		iptable.clear();
		readMap(in, iptable);
		return this;
	}
}
