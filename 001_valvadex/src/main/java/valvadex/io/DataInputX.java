package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;

/**
 * Reads what DataOutputX writes. Reads block until complete; every IOException comes out as a
 * DataIOException.
 */
public class DataInputX implements Closeable {
	private DataInputStream in;

	public DataInputX(byte[] buf) {
		this(new ByteArrayInputStream(buf));
	}

	public DataInputX(InputStream is) {
		in = new DataInputStream(is);
	}

	/**
	 * Big-endian, b[off] most significant, as writeInt puts it.
	 */
	public static int toInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private byte[] read(int len) {
		try {
			byte[] b = new byte[len];
			in.readFully(b);
			return b;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * Length byte, then that many bytes sign-extended.
	 */
	public long readDecimal() {
		int n = readByte();
		if (n == 0)
			return 0;
		long v = readByte();
		for (int i = 1; i < n; i++)
			v = (v << 8) | (readByte() & 0xff);
		return v;
	}

	public byte[] readBlob() {
		int len = (int) readDecimal();
		return len < 0 ? null : read(len);
	}

	public String readText() {
		byte[] b = readBlob();
		try {
			return b == null ? null : new String(b, "UTF-8");
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	/**
	 * A length outside 0..max is refused, since skipping would lose the frame boundary.
	 */
	public byte[] readIntBytes(int max) {
		int len = readInt();
		if (len < 0 || len > max)
			throw new DataIOException(new IOException("length " + len + " out of 0.." + max));
		return read(len);
	}

	/**
	 * Never null: a null written by writeValue comes back as a NullValue.
	 */
	public Value readValue() {
		return ValueEnum.create(readByte()).read(this);
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}
}
