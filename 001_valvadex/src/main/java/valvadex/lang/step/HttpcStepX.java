/*
 * Records an outgoing HTTP call step. After the shared Step header, write emits nine decimals in a
 * fixed order and read decodes them in the same order, narrowing all but callee and error to int,
 * while those two stay long. getElapsed exposes elapsed so generic step code can read durations.
 */
package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * An outgoing HTTP call. url and host are text hashes; error is the error id, 0 if none.
 */
public class HttpcStepX extends Step {
	public int url;
	public int host;
	public int port;
	public long callee;
	public int status;
	public long error;
	public int elapsed;
	public int start_cpu;
	public int start_mem;

	public byte getStepType() {
		return StepEnum.HTTPCALL;
	}

	public int getElapsed() {
		return elapsed;
	}

	/**
	 * Any change to this field order needs the same change in read, since the stream has no field
	 * tags.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(url);
		out.writeDecimal(host);
		out.writeDecimal(port);
		out.writeDecimal(callee);
		out.writeDecimal(status);
		out.writeDecimal(error);
		out.writeDecimal(elapsed);
		out.writeDecimal(start_cpu);
		out.writeDecimal(start_mem);
	}

	public Step read(DataInputX in) {
		super.read(in);
		url = (int) in.readDecimal();
		host = (int) in.readDecimal();
		port = (int) in.readDecimal();
		callee = in.readDecimal();
		status = (int) in.readDecimal();
		error = in.readDecimal();
		elapsed = (int) in.readDecimal();
		start_cpu = (int) in.readDecimal();
		start_mem = (int) in.readDecimal();
		return this;
	}
}
