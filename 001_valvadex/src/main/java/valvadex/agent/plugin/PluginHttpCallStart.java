/*
 * Passes the wrapped context and an outgoing request to the HttpCallStart plugin when one is set.
 * One overload wraps an HttpURLConnection. The other wraps an IHttpClient with its host and
 * request objects. Both wrap the request in WrHttpCRequest. Errors are logged and not rethrown.
 */
package valvadex.agent.plugin;

import java.net.HttpURLConnection;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.TraceContext;

public class PluginHttpCallStart {
	static {
		PluginLoaderManager.getInstance();
	}
	static HttpCallStart plugIn;
	public static void process(TraceContext ctx, HttpURLConnection req) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx), new WrHttpCRequest(req));
			} catch (Throwable e) {
				Logger.println("PluginHttpCallStart", e);
			}
		}
	}
	public static void process(TraceContext ctx, IHttpClient httpclient,Object host,Object req) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx), new WrHttpCRequest(httpclient,host,req));
			} catch (Throwable t) {
				Logger.println("PluginHttpCallStart",t);
			}
		}
	}
}
