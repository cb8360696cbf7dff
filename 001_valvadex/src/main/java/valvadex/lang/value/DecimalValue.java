/*
 * Holds a long written with writeDecimal; as a Number it lets callers read the value as int, float
 * or double.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A Number, so numeric readers can take any numeric value alike.
 */
public class DecimalValue extends Number implements Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.DECIMAL;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value);
	}

	public Value read(DataInputX in) {
		value = in.readDecimal();
		return this;
	}

	/**
	 * The narrowing cast keeps only the low 32 bits, so 4294967297L gives 1.
	 */
	public int intValue() {
		return (int) value;
	}

	public long longValue() {
		return value;
	}

	/**
	 * A float holds 24 significand bits, so large longs lose precision; 16777217 gives 16777216.0.
	 */
	public float floatValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return Long.toString(value);
	}
}
