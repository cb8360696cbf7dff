/*
 * Passes the wrapped trace context and the hook arguments to the AppServiceStart plugin when one
 * is set. Errors are logged and not rethrown. Loading PluginLoaderManager happens in the static
 * block.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceStart {
	static {
		PluginLoaderManager.getInstance();
	}
	static AppServiceStart plugIn;
	public static void process(TraceContext ctx, HookArgs point) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx), point);
			} catch (Throwable t) {
				Logger.println("PluginAppServiceStart",t.getClass().getName(), t);
			}
		}
	}
}
