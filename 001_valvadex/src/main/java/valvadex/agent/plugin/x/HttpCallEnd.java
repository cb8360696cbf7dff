/*
 * Abstract plugin base whose process receives a WrContext and a WrHttpCResponse.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCResponse;

public abstract class HttpCallEnd extends AbstractPlugin {

	abstract public void process(WrContext wc, WrHttpCResponse res);

}
