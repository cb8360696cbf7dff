package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A named message: hash of the title (its text is sent apart), optional desc, time and value.
 */
public class MessageStep extends Step {
	public int hash;
	public int time;
	public int value;
	public String desc;

	public byte getStepType() {
		return StepEnum.MESSAGE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(hash);
		out.writeDecimal(time);
		out.writeDecimal(value);
		out.writeText(desc);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = (int) in.readDecimal();
		time = (int) in.readDecimal();
		value = (int) in.readDecimal();
		desc = in.readText();
		return this;
	}
}
