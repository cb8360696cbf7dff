package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value; on the wire its type byte (see ValueEnum) precedes the body.
 */
public interface Value {
	public byte getValueType();

	public void write(DataOutputX out);

	public Value read(DataInputX in);
}
