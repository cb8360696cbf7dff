/*
 * Passes an ExtensionPack to the Extension plugin when one is set. Errors are logged, not
 * rethrown, and PluginLoaderManager is initialized first.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.Extension;
import valvadex.lang.pack.ExtensionPack;

public class PluginExtension {
	static {
		PluginLoaderManager.getInstance();
	}
	public static Extension plugIn;
	public static void process(ExtensionPack pack) {
		if (plugIn != null) {
			try {
				plugIn.process(pack);
			} catch (Throwable t) {
				Logger.println("PluginExtension",t);
			}
		}
	}
}
