package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Filled by the extension plugin ($pack) on each counter tick: name ==> value in data.
 */
public class ExtensionPack extends AbstractPack {
	public MapValue data = new MapValue();

	public short getPackType() {
		return 772;
	}

	public boolean isEmpty() {
		return data.size() == 0;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeValue(data);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		data = (MapValue) in.readValue();
		return this;
	}
}
