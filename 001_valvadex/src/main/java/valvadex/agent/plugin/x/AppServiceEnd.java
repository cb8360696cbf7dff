/*
 * Abstract plugin base whose subclasses implement process, receiving only a WrContext.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;

public abstract class AppServiceEnd extends AbstractPlugin {

	abstract public void process(WrContext ctx);

}
