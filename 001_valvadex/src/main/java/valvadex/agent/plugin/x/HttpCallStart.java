/*
 * Abstract plugin base whose process receives a WrContext and a WrHttpCRequest.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCRequest;

public abstract class HttpCallStart extends AbstractPlugin {

	abstract public void process(WrContext ctx, WrHttpCRequest req);

}
