package valvadex.lang.ref;

/**
 * Mutable byte, for out-parameters.
 */
public class BYTE {
	public byte value;
}
