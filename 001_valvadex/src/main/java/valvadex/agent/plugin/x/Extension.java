/*
 * Abstract plugin base whose process receives a single ExtensionPack.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.lang.pack.ExtensionPack;

public abstract class Extension extends AbstractPlugin {

	abstract public void process(ExtensionPack data);
}
