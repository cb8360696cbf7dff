package valvadex.agent.util;

import valvadex.agent.data.DataTextAgent;

/**
 * Turns a stack trace into frame hashes; the text of each frame is registered under its hash, as
 * ActiveStackDump does.
 */
public class StackDumpUtil {

	public static int[] getStack(Throwable t, int depth) {
		return stack(t.getStackTrace(), depth);
	}

	/**
	 * Keeps at most the top depth frames.
	 */
	public static int[] stack(StackTraceElement[] st, int depth) {
		int max = Math.min(st.length, depth);
		int[] out = new int[max];
		for (int i = 0; i < max; i++) {
			out[i] = st[i].hashCode();
			DataTextAgent.STACK.add(out[i], st[i]);
		}
		return out;
	}
}
