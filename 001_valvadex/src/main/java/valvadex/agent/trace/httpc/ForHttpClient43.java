/*
 * Traces hooked client calls whose first argument is the target host and whose second is the
 * request. It reads them through an IHttpClient proxy cached per hooked class. start records host,
 * port and normalized path, adds trace headers and runs the start plugin; end reads status and
 * reason from the return value and passes them to the end plugin. Any failure clears the shared ok
 * flag, after which start keeps an earlier URL or uses the class name and end returns null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.HttpClient43Factory;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;

public class ForHttpClient43 implements HttpcTraceHelper.IHelper{

	@Override
	public boolean start(TraceContext ctx, HookArgs hookPoint) {

		if (ok) {
			try {
				// With fewer than two arguments it returns at once, leaving any URL already in the
				// context unchanged.
				if (hookPoint.args == null || hookPoint.args.length < 2) {
					return true;
				}
				IHttpClient httpclient = getProxy(hookPoint);

				String host = httpclient.getHost(hookPoint.args[0]);
				int port = httpclient.getPort(hookPoint.args[0]);

				// A null host leaves both host and port as they were, so an earlier value in the
				// context is kept.
				if (host != null) {
					ctx.httpc_host = host;
					ctx.httpc_port = port;
				}
				ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
				ctx.httpc_url = URLPatternDetector.normalize(ctx.httpc_url);
				if ("".equals(ctx.httpc_url)) {
					ctx.httpc_url = "/";
				}
				transfer(httpclient, ctx, hookPoint.args[0], hookPoint.args[1]);
				return true;
			} catch (Exception e) {
				// Only Exception is caught here; errors from transfer are handled inside transfer
				// itself.
				ok = false;
			}
		}
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;
		return true;
	}
	/**
	 * Proxies are cached by the identity hash of the hooked class and built from that class's
	 * loader, so different loaded copies of the client get separate proxies.
	 */
	private IHttpClient getProxy(HookArgs hookPoint) {
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);
		if (httpclient == null) {
			synchronized (this) {
				httpclient = HttpClient43Factory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}
	/**
	 * Shared by every call through the one registered instance and never reset once cleared.
	 */
	private boolean ok = true;

	private void transfer(IHttpClient httpclient, TraceContext ctx, Object host, Object req) {
		final Configure conf = Configure.getInstance();
		try {
			if (ctx.mtid != 0) {
				httpclient.addHeader(req, conf._trace_mtrace_caller_key, ctx.transfer());
				ctx.mcallee = KeyGen.next();
				httpclient.addHeader(req, conf._trace_mtrace_callee_key, Hexa32.toString32(ctx.mcallee));
			}

			PluginHttpCallStart.process(ctx, httpclient, host, req);


		} catch (Throwable e) {
			Logger.println("WA301", e);
			// A header or plugin failure disables this helper for all later calls, not just this
			// one.
			ok = false;
		}
	}

	@Override
	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok == false) {
			return null;
		}
		// A call with neither a return value nor a thrown error has nothing for the plugin.
		if (hookPoint.returnValue == null && thr == null) {
			return null;
		}
		try {
			HttpcEndValue httpcEndValue = new HttpcEndValue();
			if (thr != null) {
				httpcEndValue.exception = thr;
			    PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			}
			IHttpClient httpclient = getProxy(hookPoint);
			// The proxy reads the status from the call's return value; the reason is fetched only
			// for codes of 400 and above.
			httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);
			if (httpcEndValue.status >= 400) {
				httpcEndValue.status_reason = httpclient.getStatusReason(hookPoint.returnValue);
			}
			
		    PluginHttpCallEnd.process(ctx, httpcEndValue);
			
			return httpcEndValue;
		} catch (Throwable e) {
			ok = false;
			Logger.println("WA301", e);
			return null;
		}

	}
	/**
	 * Holds at most twenty proxies, one per distinct hooked class.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(20);

}
