/*
 * Traces hooked client calls whose first argument is the target host and whose second is the
 * request. Access goes through an IHttpClient proxy built from the hooked object's class loader
 * and cached per class. start records host, port and normalized path, then adds trace headers and
 * runs the start plugin. end reads status and reason from the return value. A failure in start,
 * transfer or end clears the shared ok flag; after that, start only records class.method and end
 * returns null.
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

/**
 *
 * httpclient AbstractHttpClient
 *
 */
public class ForHttpClient40 implements HttpcTraceHelper.IHelper{

	private boolean ok = true;

	@Override
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		try {
			if (ok == false) {
				// After a failure, the URL becomes the class and method name, for example a class
				// name followed by ".execute".
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
				return true;
			}
			if (hookPoint.args == null || hookPoint.args.length < 2) {
				if (ctx.httpc_url == null)
					ctx.httpc_url = hookPoint.class1;
				return true;
			}
			IHttpClient httpclient = getProxy(hookPoint);

			ctx.httpc_host = httpclient.getHost(hookPoint.args[0]);
			ctx.httpc_port = httpclient.getPort(hookPoint.args[0]);
			// The path is normalized and an empty result becomes "/", so a request with no path is
			// still recorded.
			ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
			ctx.httpc_url = URLPatternDetector.normalize(ctx.httpc_url);
			if ("".equals(ctx.httpc_url)) {
				ctx.httpc_url = "/";
			}

			transfer(httpclient, ctx, hookPoint.args[0], hookPoint.args[1]);
			return true;
		} catch (Exception e) {
			ok = false;
			// The exception text becomes the URL, and since it is non-null the class-name fallback
			// below does not replace it.
			ctx.httpc_url = e.toString();
		}
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;
		return true;
	}

	/**
	 * Proxies are keyed by the identity hash of the hooked object's class, so each loaded copy of
	 * the client class gets a proxy built from its own class loader.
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
			// A failure here also disables tracing through this helper, even though start still
			// returns true.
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
			// The status is taken from the call's return value, with the reason fetched only for
			// 400 and above.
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
	 * Holds at most five proxies, one per distinct hooked class.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

}
