/*
 * Keeps named Values in a LinkedHashMap, so the wire order matches insertion order; the put
 * overloads wrap long and String values and return this for chaining. write sends a decimal count,
 * then a text key and a typed value for each entry. read adds to the current map, so only decoding
 * into a fresh instance gives an exact copy.
 */
package valvadex.lang.value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;

/**
 * Named values in insertion order.
 */
public class MapValue implements Value {
	private Map<String, Value> map = new LinkedHashMap<String, Value>();

	public MapValue put(String key, Value v) {
		map.put(key, v);
		return this;
	}

	public MapValue put(String key, long v) {
		return put(key, new DecimalValue(v));
	}

	public MapValue put(String key, String v) {
		return put(key, new TextValue(v));
	}

	public Value get(String key) {
		return map.get(key);
	}

	/**
	 * A new list, stored under key.
	 */
	public ListValue newList(String key) {
		// Under an existing key this replaces the old value but keeps its position. The caller
		// fills the returned list in place, and because the map holds that same object, those
		// additions are written.
		ListValue list = new ListValue();
		map.put(key, list);
		return list;
	}

	public int size() {
		return map.size();
	}

	public StringEnumer keys() {
		// The keys are copied into an array first, so later puts do not disturb an enumeration in
		// progress.
		final String[] keys = map.keySet().toArray(new String[map.size()]);
		return new StringEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}

	public byte getValueType() {
		return ValueEnum.MAP;
	}

	/**
	 * Decimal count, then text key and typed value for each entry.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(map.size());
		Iterator<Map.Entry<String, Value>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Value> e = it.next();
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	public Value read(DataInputX in) {
		// A key repeated in the stream keeps its last value.
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			map.put(in.readText(), in.readValue());
		return this;
	}

	public String toString() {
		return map.toString();
	}
}
