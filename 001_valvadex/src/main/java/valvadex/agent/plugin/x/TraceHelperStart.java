/*
 * Abstract plugin base whose process receives a WrContext and HookArgs, the same signature as
 * AppServiceStart.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class TraceHelperStart extends AbstractPlugin {

	abstract public void process(WrContext ctx, HookArgs ha);

}
