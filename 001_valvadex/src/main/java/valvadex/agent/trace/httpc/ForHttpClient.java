/*
 * Traces calls on the hooked client by reading the request object, the middle of three hook
 * arguments, through reflection. start fills the context's path, host and port from the request's
 * URI and, when a multi-trace id is set, adds caller and callee headers. end reads the status code
 * and hands it to the end plugin. Any reflection failure clears the shared ok flag, after which
 * this instance only records the class name and reports no end values.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Method;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.util.CastUtil;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class ForHttpClient implements HttpcTraceHelper.IHelper{

	/**
	 * Shared by every call through the one instance registered in HttpcTraceHelper, and never set
	 * back to true once cleared.
	 */
	private boolean ok = true;

	@Override
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		if (ok == false) {
			if (ctx.httpc_url == null) {
				ctx.httpc_url = hookPoint.class1;
			}
			return true;
		}
		// Only the three-argument form is read; any other shape keeps an earlier URL or falls back
		// to the class name.
		if (hookPoint.args == null || hookPoint.args.length != 3) {
			if (ctx.httpc_url == null) {
				ctx.httpc_url = hookPoint.class1;
			}
			return true;
		}
		try {
			Method method = hookPoint.args[1].getClass().getMethod("getURI");
			Object o = method.invoke(hookPoint.args[1]);
			if (o != null && o.getClass().getName().endsWith("URI")) {
				Class c = o.getClass();
				// A non-URI result from getURI leaves path, host and port unset, but headers are
				// still added below.
				ctx.httpc_url = URLPatternDetector.normalize(CastUtil.cString(c.getMethod("getPath").invoke(o)));
				if ("".equals(ctx.httpc_url)) {
					ctx.httpc_url = "/";
				}
				ctx.httpc_host = CastUtil.cString(c.getMethod("getHost").invoke(o));
				ctx.httpc_port = CastUtil.cint(c.getMethod("getPort").invoke(o));
				// A URI with no explicit port reports -1, so an https scheme gives 443 and any
				// other scheme gives 80.
				if (ctx.httpc_port <= 0) {
					try {
						if ("https".equals(c.getMethod("getScheme").invoke(o))) {
							ctx.httpc_port = 443;
						} else {
							ctx.httpc_port = 80;
						}
					} catch (Exception e) {
					}
				}
			}
			Configure conf = Configure.getInstance();
			if (ctx.mtid != 0) {
				method = hookPoint.args[1].getClass().getMethod("addRequestHeader", String.class, String.class);
				// The caller header carries ctx.transfer(), and a fresh callee id is kept in
				// ctx.mcallee so it matches the header sent.
				method.invoke(hookPoint.args[1], conf._trace_mtrace_caller_key, ctx.transfer());

				ctx.mcallee = KeyGen.next();
				method.invoke(hookPoint.args[1], conf._trace_mtrace_callee_key, Hexa32.toString32(ctx.mcallee));
			}
			return true;
		} catch (Throwable e) {
			Logger.println("WA303", e);
			ok = false;
		}
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;
		return true;
	}

	@Override
	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok == false) {
			return null;
		}
		if (hookPoint.args == null || hookPoint.args.length != 3) {
			return null;
		}
		try {

			Object httpMethod = hookPoint.args[1];

			HttpcEndValue httpcEndValue = new HttpcEndValue();
			if (thr != null) {
				httpcEndValue.exception = thr;
			    PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			}

			Method method = httpMethod.getClass().getMethod("getStatusCode");
			method.setAccessible(true);
			// A status of 400 or above also fetches the status text, so 404 records code and
			// reason while 200 records only the code.
			httpcEndValue.status = CastUtil.cint(method.invoke(httpMethod));
			if (httpcEndValue.status >= 400) {
				method = httpMethod.getClass().getMethod("getStatusText");
				method.setAccessible(true);
				httpcEndValue.status_reason = CastUtil.cString(method.invoke(httpMethod));
			}
			
		    PluginHttpCallEnd.process(ctx, httpcEndValue);
			
			return httpcEndValue;
		} catch (Throwable e) {
			// Clearing ok here also turns start into the fallback path for all later calls.
			ok = false;
			Logger.println("WA301", e);
			return null;
		}

	}

}
