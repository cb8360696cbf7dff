/*
 * Adds a sequence number and a callstack flag to the shared step fields, written as a decimal and
 * a boolean, in that order, after the base fields.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Marks a stack sample in the profile; seq is that ActiveStackPack1's seq.
 */
public class ActiveStackStep extends Step {
	public long seq;
	public boolean hasCallstack;

	/**
	 * No-arg form for StepEnum.create, which fills the fields through read.
	 */
	public ActiveStackStep() {
	}

	public ActiveStackStep(long seq) {
		this.seq = seq;
	}

	public byte getStepType() {
		return StepEnum.ACTIVE_STACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(seq);
		out.writeBoolean(hasCallstack);
	}

	public Step read(DataInputX in) {
		super.read(in);
		seq = in.readDecimal();
		hasCallstack = in.readBoolean();
		return this;
	}
}
