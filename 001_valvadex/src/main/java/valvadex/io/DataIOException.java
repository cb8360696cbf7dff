package valvadex.io;

/**
 * Unchecked wrapper for the I/O errors of DataInputX and DataOutputX.
 */
public class DataIOException extends RuntimeException {
	public DataIOException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public DataIOException(Throwable cause) {
		super(cause);
	}
}
