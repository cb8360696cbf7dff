/*
 * Request tracing contract on Object-typed request and response: start and end around a
 * TraceContext, parameter and header lookup, and rejection by text or URL.
 */
package valvadex.agent.proxy;

import valvadex.agent.trace.TraceContext;

public interface IHttpTrace {
	public String getParameter(Object req, String key);

	public void start(TraceContext ctx, Object req, Object res);

	public void end(TraceContext ctx, Object req, Object res);

	public void rejectText(Object res, String text);

	public void rejectUrl(Object res, String url);

	public String getHeader(Object req, String key);
}
