/*
 * Fallback helper for hooked classes that have no dedicated handler: start records the hooked
 * class name as the call's URL and always accepts, and end reports nothing.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;

public class ForDefault implements HttpcTraceHelper.IHelper{

	@Override
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		ctx.httpc_url = hookPoint.class1;
		return true;
	}

	@Override
	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}

}
