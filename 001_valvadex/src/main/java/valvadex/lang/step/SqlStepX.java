package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A SQL execution. hash is the SQL text hash, dbc the connection URL hash, param the bound
 * parameters as text (null if none), updated the update count, fetch the rows fetched.
 */
public class SqlStepX extends Step {
	public int hash;
	public int dbc;
	public int elapsed;
	public int start_cpu;
	public int start_mem;
	public long error;
	public int updated;
	public int fetch;
	public String param;

	public byte getStepType() {
		return StepEnum.SQL;
	}

	public int getElapsed() {
		return elapsed;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(dbc);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
		out.writeDecimal(error);
		out.writeDecimal(updated);
		out.writeDecimal(fetch);
		out.writeText(param);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = (int) in.readDecimal();
		dbc = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		error = in.readDecimal();
		updated = (int) in.readDecimal();
		fetch = (int) in.readDecimal();
		param = in.readText();
		return this;
	}
}
