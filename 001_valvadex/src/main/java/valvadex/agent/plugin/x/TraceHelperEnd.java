/*
 * Abstract plugin base whose process receives a WrContext and a HookReturn, passed in as stack.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookReturn;

public abstract class TraceHelperEnd extends AbstractPlugin {

	abstract public void process(WrContext ctx, HookReturn stack);

}
