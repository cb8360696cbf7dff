package valvadex.lang.ref;

/**
 * Mutable boolean, for out-parameters.
 */
public class BOOLEAN {
	public boolean value;
}
