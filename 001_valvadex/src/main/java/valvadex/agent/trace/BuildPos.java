package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

/**
 * When the settings ask for it, records where a traced method or HTTP call was called from: a
 * message step with the first caller frame outside the JDK, added just before the step itself.
 */
public class BuildPos {
	private static Configure conf = Configure.getInstance();
	private static final String POSITION = "CALLED FROM";
	private static int hash = 0;

	public static void profileMethodPos(MethodStepX step, String classMethod) {
		if (conf.profile_method_position_enabled)
			add(step.start_time, classMethod);
	}

	public static void profileHttpcPos(HttpcStepX step, String url) {
		if (conf.profile_httpc_position_enabled)
			add(step.start_time, url);
	}

	private static void add(int start_time, String target) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		StackTraceElement[] se = Thread.currentThread().getStackTrace();
		// se[0] is Thread.getStackTrace; then the agent's frames, then the hooked method itself
		int i = 1;
		while (i < se.length && se[i].getClassName().startsWith("valvadex."))
			i++;
		for (i++; i < se.length; i++) {
			String c = se[i].getClassName();
			if (!(c.startsWith("java.") || c.startsWith("javax.") || c.startsWith("sun.") || c.startsWith("jdk.")))
				break;
		}
		if (i >= se.length)
			return;
		if (hash == 0) {
			hash = HashUtil.hash(POSITION);
			DataTextAgent.MESSAGE.add(hash, POSITION);
		}
		MessageStep step = new MessageStep();
		step.start_time = start_time;
		step.hash = hash;
		step.desc = target + "\n" + se[i];
		ctx.profile.add(step);
	}
}
