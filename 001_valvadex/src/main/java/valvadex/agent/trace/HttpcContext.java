package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.HttpcStepX;

/**
 * Handle of one outgoing HTTP call: its step, the hook arguments and the helper that started it.
 */
public class HttpcContext extends LocalContext {
	public HookArgs hookArgs;
	public HttpcTraceHelper.IHelper helper;

	public HttpcContext(TraceContext context, HttpcStepX step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		super(context, step);
		this.hookArgs = hookArgs;
		this.helper = helper;
	}
}
