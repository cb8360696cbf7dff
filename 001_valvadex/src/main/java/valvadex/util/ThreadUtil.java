/*
 * Provides thread helpers: a sleep that drops interrupts, an agent-thread name prefix, and stack
 * text for a frame array or a live thread id.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// e.g. "ValvaDex-AgentBoot"
	public static String getName(Object o) {
		return "ValvaDex-" + o.getClass().getSimpleName();
	}

	public static String getStackTrace(StackTraceElement[] se, int skip) {
		StringBuilder sb = new StringBuilder();
		// Frames before skip are dropped, and the rest are newline-separated with no trailing
		// newline; a skip at or past the length gives "".
		for (int i = skip; i < se.length; i++) {
			if (i > skip)
				sb.append('\n');
			sb.append(se[i]);
		}
		return sb.toString();
	}

	public static String getThreadStack(long id) {
		// Integer.MAX_VALUE asks for the whole stack; a null result, for a dead or unknown id,
		// gives "".
		ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(id, Integer.MAX_VALUE);
		if (ti == null)
			return "";
		return ti.getThreadName() + " " + ti.getThreadState() + "\n" + getStackTrace(ti.getStackTrace(), 0);
	}
}
