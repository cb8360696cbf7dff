/*
 * Keeps Values under int keys in a LinkedHashMap, so write emits entries in insertion order, each
 * as a decimal key followed by a typed value through writeValue. read adds to the existing map
 * rather than clearing it, so only decoding into a fresh instance gives an exact copy.
 */
package valvadex.lang.value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;

/**
 * Values under int keys, in insertion order.
 */
public class IntMapValue implements Value {
	private Map<Integer, Value> map = new LinkedHashMap<Integer, Value>();

	public IntMapValue put(int key, Value v) {
		map.put(key, v);
		return this;
	}

	public Value get(int key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}

	public IntEnumer keys() {
		// The keys are copied into an array first, so puts made while the enumeration is being
		// walked do not disturb it.
		final Integer[] keys = map.keySet().toArray(new Integer[map.size()]);
		return new IntEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public int nextInt() {
				return keys[i++];
			}
		};
	}

	public byte getValueType() {
		return ValueEnum.INT_MAP;
	}

	/**
	 * Decimal count, then decimal key and typed value for each entry.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(map.size());
		Iterator<Map.Entry<Integer, Value>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Value> e = it.next();
			out.writeDecimal(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	public Value read(DataInputX in) {
		// A key repeated in the stream keeps its last value, because Map.put replaces it, but the
		// key stays at its first insertion position.
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			map.put((int) in.readDecimal(), in.readValue());
		return this;
	}

	public String toString() {
		return map.toString();
	}
}
