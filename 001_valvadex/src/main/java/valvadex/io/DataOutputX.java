package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import valvadex.lang.value.NullValue;
import valvadex.lang.value.Value;

/**
 * Big-endian writer. Every IOException comes out as a DataIOException.
 */
public class DataOutputX implements Closeable {
	private ByteArrayOutputStream bout;
	private DataOutputStream out;

	public DataOutputX() {
		bout = new ByteArrayOutputStream();
		out = new DataOutputStream(bout);
	}

	public DataOutputX(OutputStream os) {
		out = new DataOutputStream(os);
	}

	/**
	 * Only for the in-memory writer; null over a stream.
	 */
	public byte[] toByteArray() {
		return bout == null ? null : bout.toByteArray();
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	/**
	 * One length byte n (0..8), then the n low bytes of v, big-endian. n is the fewest bytes that
	 * keep v after sign extension, so 0 takes 1 byte and small negatives 2.
	 */
	public DataOutputX writeDecimal(long v) {
		int n = 0;
		if (v != 0) {
			n = 1;
			while (n < 8 && (v << (64 - 8 * n)) >> (64 - 8 * n) != v)
				n++;
		}
		writeByte(n);
		for (int i = n - 1; i >= 0; i--)
			writeByte((int) (v >>> (8 * i)));
		return this;
	}

	/**
	 * Decimal length (-1 for null), then the bytes.
	 */
	public DataOutputX writeBlob(byte[] b) {
		if (b == null)
			return writeDecimal(-1);
		writeDecimal(b.length);
		return write(b);
	}

	/**
	 * UTF-8 as a blob; null stays null.
	 */
	public DataOutputX writeText(String s) {
		try {
			return writeBlob(s == null ? null : s.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * 4-byte length, then the bytes.
	 */
	public DataOutputX writeIntBytes(byte[] b) {
		writeInt(b.length);
		return write(b);
	}

	/**
	 * Type byte, then the body. null goes out as a NullValue.
	 */
	public DataOutputX writeValue(Value v) {
		if (v == null)
			v = NullValue.value;
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public void close() {
		try {
			out.close();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}
}
