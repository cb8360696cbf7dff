package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Everything the agent sends. The sender writes getPackType() before write(), so a reader picks the
 * class by the type and calls read(), which must mirror write().
 */
public interface Pack {
	public short getPackType();

	public void write(DataOutputX dout);

	public Pack read(DataInputX din);
}
