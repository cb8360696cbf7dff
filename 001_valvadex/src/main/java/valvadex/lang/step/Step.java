package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One entry of a transaction profile. index and parent (-1 = root) are set by the collector;
 * start_time is ms since the transaction started.
 */
public abstract class Step {
	public int parent;
	public int index;
	public int start_time;
	/* not kept by push (over the normal count); pop may still keep it */
	public boolean drop;

	public abstract byte getStepType();

	/**
	 * Elapsed ms of a push/pop step, 0 for the others.
	 */
	public int getElapsed() {
		return 0;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(parent);
		out.writeDecimal(index);
		out.writeDecimal(start_time);
	}

	public Step read(DataInputX in) {
		parent = (int) in.readDecimal();
		index = (int) in.readDecimal();
		start_time = (int) in.readDecimal();
		return this;
	}

	/**
	 * Decimal count, then for each step its type byte and body.
	 */
	public static byte[] toBytes(Step[] steps) {
		DataOutputX out = new DataOutputX();
		out.writeDecimal(steps.length);
		for (int i = 0; i < steps.length; i++) {
			out.writeByte(steps[i].getStepType());
			steps[i].write(out);
		}
		return out.toByteArray();
	}

	public static Step[] toObjects(byte[] b) {
		DataInputX in = new DataInputX(b);
		Step[] steps = new Step[(int) in.readDecimal()];
		for (int i = 0; i < steps.length; i++)
			steps[i] = StepEnum.create(in.readByte()).read(in);
		return steps;
	}
}
