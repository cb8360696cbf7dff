package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One stack sample of an active transaction or pooled thread. callstack holds frame hashes; the
 * frame texts go out as STACK texts.
 */
public class ActiveStackPack1 extends AbstractPack {
	public long seq;
	public long profile_seq; // txid, 0 without a transaction
	public int service;
	public int elapsed;
	public int[] callstack;
	public int callstack_hash;

	public short getPackType() {
		return 1537;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeDecimal(seq);
		o.writeDecimal(profile_seq);
		o.writeInt(service);
		o.writeDecimal(elapsed);
		writeInts(o, callstack);
		o.writeInt(callstack_hash);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		seq = in.readDecimal();
		profile_seq = in.readDecimal();
		service = in.readInt();
		elapsed = (int) in.readDecimal();
		callstack = readInts(in);
		callstack_hash = in.readInt();
		return this;
	}
}
