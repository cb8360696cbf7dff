/*
 * Abstract plugin base whose process receives a WrContext with a WrRequest and WrResponse, the
 * same signature as HttpServiceStart.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;

public abstract class HttpServiceEnd extends AbstractPlugin {

	abstract public void process(WrContext wc, WrRequest req, WrResponse res);

}
