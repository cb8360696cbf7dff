/*
 * Passes the wrapped context, request and response to the HttpServiceStart plugin when one is set.
 * Errors are logged and not rethrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.trace.TraceContext;

public class PluginHttpServiceStart {
	static {
		PluginLoaderManager.getInstance();
	}
	static HttpServiceStart plugIn;

	public static void process(TraceContext ctx, Object req, Object res) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx), new WrRequest(req), new WrResponse(res));
			} catch (Throwable t) {
				Logger.println("PluginHttpServiceStart",t);
			}
		}
	}
}
