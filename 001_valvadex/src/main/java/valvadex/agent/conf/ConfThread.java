package valvadex.agent.conf;

import valvadex.util.ThreadUtil;

public class ConfThread {
	/**
	 * Marks a daemon thread of the agent by its name, e.g. "ValvaDex-TimingSender". Called right
	 * after start().
	 */
	public static void valvadex(Thread t) {
		t.setName(ThreadUtil.getName(t));
	}
}
