/*
 * Translates a thread's Thread.getState() into the byte codes 1 to 6, so the state of an active
 * transaction's thread fits in one byte.
 */
package valvadex.lang;

/**
 * Codes for Thread.State, as reported for active transactions.
 */
public class ThreadStateEnum {
	public static final byte NEW = 1;
	public static final byte RUNNABLE = 2;
	public static final byte BLOCKED = 3;
	public static final byte WAITING = 4;
	public static final byte TIMED_WAITING = 5;
	public static final byte TERMINATED = 6;

	public static byte getState(Thread t) {
		switch (t.getState()) {
		case NEW:
			return NEW;
		case RUNNABLE:
			return RUNNABLE;
		case BLOCKED:
			return BLOCKED;
		case WAITING:
			return WAITING;
		case TIMED_WAITING:
			return TIMED_WAITING;
		// Only TERMINATED is left for this branch, and it maps to 6.
		default:
			return TERMINATED;
		}
	}
}
