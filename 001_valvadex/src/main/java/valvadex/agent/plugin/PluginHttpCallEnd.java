/*
 * Passes the wrapped context and the end-of-call value, as WrHttpCResponse, to the HttpCallEnd
 * plugin when one is set. Errors are logged and not rethrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper;

public class PluginHttpCallEnd {
	static {
		PluginLoaderManager.getInstance();
	}
	static HttpCallEnd plugIn;
	public static void process(TraceContext ctx, HttpcTraceHelper.HttpcEndValue ev) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx), new WrHttpCResponse(ev));
			} catch (Throwable t) {
				Logger.println("PluginHttpCallEnd",t);
			}
		}
	}
}
