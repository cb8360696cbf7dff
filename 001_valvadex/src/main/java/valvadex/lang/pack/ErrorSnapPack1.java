package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.step.Step;

/**
 * Snapshot of one error: the last steps of its profile and the stack as frame hashes.
 */
public class ErrorSnapPack1 extends AbstractPack {
	public long seq;
	public byte[] profile;
	public int[] stack;
	public byte append_type; // 4 = httpc caller
	public int append_hash;

	public short getPackType() {
		return 1793;
	}

	public void setProfile(Step[] steps) {
		this.profile = Step.toBytes(steps);
	}

	public void setStack(int[] stack) {
		this.stack = stack;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeDecimal(seq);
		o.writeBlob(profile);
		writeInts(o, stack);
		o.writeByte(append_type);
		o.writeInt(append_hash);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		seq = in.readDecimal();
		profile = in.readBlob();
		stack = readInts(in);
		append_type = in.readByte();
		append_hash = in.readInt();
		return this;
	}
}
