/*
 * An ordered list of Values. The add overloads wrap a long as a DecimalValue and a String as a
 * TextValue and return this for chaining. write sends a decimal count, then each element through
 * writeValue, and read appends the decoded elements to whatever the list already holds.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue implements Value {
	private List<Value> list = new ArrayList<Value>();

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	public ListValue add(String v) {
		return add(new TextValue(v));
	}

	public Value get(int i) {
		// An index outside 0 to size()-1 throws IndexOutOfBoundsException from ArrayList.
		return list.get(i);
	}

	public int size() {
		return list.size();
	}

	public byte getValueType() {
		return ValueEnum.LIST;
	}

	/**
	 * Decimal count, then each element as a typed value.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(list.size());
		for (int i = 0; i < list.size(); i++)
			out.writeValue(list.get(i));
	}

	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			list.add(in.readValue());
		return this;
	}

	public String toString() {
		return list.toString();
	}
}
