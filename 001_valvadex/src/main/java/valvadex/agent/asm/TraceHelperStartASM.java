package valvadex.agent.asm;

import valvadex.agent.Configure;

/**
 * Methods named by hook_trace_helper_start_patterns get only TraceMain.traceHelperStart.
 */
public class TraceHelperStartASM extends TraceHelperPartASM {
	public TraceHelperStartASM() {
		super(Configure.getInstance().hook_trace_helper_start_patterns, true);
	}
}
