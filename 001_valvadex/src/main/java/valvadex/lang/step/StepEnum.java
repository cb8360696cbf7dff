/*
 * Maps the type byte written before each step body to a class: create returns an empty instance
 * whose read then fills it, as Step.toObjects does. A new step type needs a constant here, a case
 * in create and a getStepType returning that constant.
 */
package valvadex.lang.step;

public class StepEnum {
	public static final byte METHOD = 1;
	public static final byte SQL = 2;
	public static final byte MESSAGE = 3;
	public static final byte HTTPCALL = 4;
	public static final byte SOCKET = 5;
	public static final byte ACTIVE_STACK = 6;

	/**
	 * An empty step of that type, for read(). Any other byte throws.
	 */
	public static Step create(byte type) {
		switch (type) {
		case METHOD:
			return new MethodStepX();
		case SQL:
			return new SqlStepX();
		case MESSAGE:
			return new MessageStep();
		case HTTPCALL:
			return new HttpcStepX();
		case SOCKET:
			return new SocketStep();
		case ACTIVE_STACK:
			return new ActiveStackStep();
		default:
			// An unknown byte stops decoding of the whole step array, because the bytes after it
			// cannot be framed.
			throw new RuntimeException("unknown step type=" + type);
		}
	}
}
