package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Stands for null on the wire; it has no body.
 */
public class NullValue implements Value {
	public static final NullValue value = new NullValue();

	public byte getValueType() {
		return ValueEnum.NULL;
	}

	public void write(DataOutputX out) {
	}

	public Value read(DataInputX in) {
		return this;
	}

	public String toString() {
		return "null";
	}
}
