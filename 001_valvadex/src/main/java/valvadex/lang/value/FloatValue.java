/*
 * Holds a float written with writeFloat that can be read as any Number type.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class FloatValue extends Number implements Value {
	public float value;

	public FloatValue() {
	}

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return ValueEnum.FLOAT;
	}

	public void write(DataOutputX out) {
		out.writeFloat(value);
	}

	public Value read(DataInputX in) {
		value = in.readFloat();
		return this;
	}

	/**
	 * Casts truncate toward zero, so 2.9f gives 2, -2.9f gives -2 and NaN gives 0.
	 */
	public int intValue() {
		return (int) value;
	}

	public long longValue() {
		return (long) value;
	}

	public float floatValue() {
		return value;
	}

	public double doubleValue() {
		return value;
	}

	public String toString() {
		return Float.toString(value);
	}
}
