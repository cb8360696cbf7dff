/*
 * Play2 tracing contract on Object-typed requests; HttpPlay2Factory.dummy implements it as a
 * pass-through.
 */
package valvadex.agent.proxy;

import valvadex.agent.trace.TraceContext;

public interface IPlay2Trace {

	public Object start(TraceContext ctx, Object req);

	public Object end(TraceContext ctx, Object req, Object res);

	public String getHeader(Object req, String key);
}
