/*
 * Passes the trace context, wrapped in WrContext, to the AppServiceEnd plugin when one is set. Its
 * errors are logged and not rethrown. The static block initializes PluginLoaderManager first.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceEnd {
	static {
		PluginLoaderManager.getInstance();
	}
	static AppServiceEnd plugIn;

	public static void process(TraceContext ctx) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx));
			} catch (Throwable t) {
				Logger.println("PluginAppServiceEnd",t.getClass().getName(), t);
			}
		}
	}
}
