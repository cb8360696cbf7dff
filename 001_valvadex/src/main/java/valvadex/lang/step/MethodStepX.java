/*
 * A method-call step that appends hash, elapsed, start_cpu and start_mem as decimals after the
 * Step header and reads them back in that order; getElapsed overrides the base 0 with the call's
 * duration.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A traced method call; start_cpu and start_mem are deltas since the transaction started.
 */
public class MethodStepX extends Step {
	public int hash;
	public int elapsed;
	public int start_cpu;
	public int start_mem;

	public byte getStepType() {
		return StepEnum.METHOD;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
	}

	public Step read(DataInputX in) {
		super.read(in);
		// Each decimal is cast to int, so only its low 32 bits are kept.
		hash = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		return this;
	}
}
