/*
 * Lagom tracing contract on Object-typed requests; HttpLagomFactory.dummy implements every method
 * as a no-op or pass-through.
 */
package valvadex.agent.proxy;

import valvadex.agent.trace.TraceContext;

public interface ILagomTrace {

	public Object start(TraceContext ctx, Object req);

	public TraceContext end(Object req, Object res);

	public String getHeader(Object req, String key);

	public Object startCall(Object req);

	public void endCall(Object req, Object res);


}
