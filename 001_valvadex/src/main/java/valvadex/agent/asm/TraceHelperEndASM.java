package valvadex.agent.asm;

import valvadex.agent.Configure;

/**
 * Methods named by hook_trace_helper_end_patterns get only TraceMain.traceHelperEnd.
 */
public class TraceHelperEndASM extends TraceHelperPartASM {
	public TraceHelperEndASM() {
		super(Configure.getInstance().hook_trace_helper_end_patterns, false);
	}
}
