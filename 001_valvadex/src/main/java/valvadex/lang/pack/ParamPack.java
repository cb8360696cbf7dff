package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringEnumer;

/**
 * An id plus named values in insertion order: boot info (id 2), component versions (id 5) and the
 * answers to server requests, which keep the request's id and time.
 */
public class ParamPack extends AbstractPack {
	public int id;
	public MapValue map = new MapValue();

	public short getPackType() {
		return 256;
	}

	public ParamPack put(String key, String value) {
		map.put(key, value);
		return this;
	}

	public ParamPack put(String key, long value) {
		map.put(key, value);
		return this;
	}

	public ParamPack put(String key, Value value) {
		map.put(key, value);
		return this;
	}

	/**
	 * null when the key is absent or its value is not a text.
	 */
	public String getText(String key) {
		Value v = map.get(key);
		return v instanceof TextValue ? ((TextValue) v).value : null;
	}

	public StringEnumer keys() {
		return map.keys();
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeDecimal(id);
		o.writeValue(map);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		id = (int) in.readDecimal();
		map = (MapValue) in.readValue();
		return this;
	}

	public String toFormatString() {
		StringBuilder sb = new StringBuilder("ParamPack id=").append(id);
		StringEnumer en = map.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			sb.append("\n\t").append(key).append(" = ").append(map.get(key));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "ParamPack " + super.toString() + ",id=" + id;
	}
}
