/*
 * Traces the Spring client request object that is itself the hooked object. Host, port and URI are
 * all read from that object through an IHttpClient proxy built per hooked class from its class
 * loader. start records them, adds trace headers and runs the start plugin. end reads status and
 * reason from the return value. A failure clears the shared ok flag, after which start records
 * class.method and end returns null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.SpringRestFactory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;

/**
 * 
 * org.springframework.http.client buffering requests, executeInternal(HttpHeaders, byte[])
 * 
 */
public class ForSpringRest implements HttpcTraceHelper.IHelper{

	/**
	 * Shared by every call through the single instance that handles all three Spring request
	 * classes.
	 */
	private boolean ok = true;

	@Override
	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		try {
			if (ok == false) {
				// After a failure, the URL becomes class name, a dot and method name.
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
				return true;
			}
			// The arguments are not read, but fewer than two makes the call fall back to an
			// earlier URL or the class name.
			if (hookPoint.args == null || hookPoint.args.length < 2) {
				if (ctx.httpc_url == null)
					ctx.httpc_url = hookPoint.class1;
				return true;
			}
			IHttpClient httpclient = getProxy(hookPoint);

			// Host, port and URI all come from the request object, not from the hook arguments.
			ctx.httpc_host = httpclient.getHost(hookPoint.this1);
			ctx.httpc_port = httpclient.getPort(hookPoint.this1);
			ctx.httpc_url = httpclient.getURI(hookPoint.this1);
			ctx.httpc_url = URLPatternDetector.normalize(ctx.httpc_url);

			if ("".equals(ctx.httpc_url)) {
				ctx.httpc_url = "/";
			}

			transfer(httpclient, ctx, hookPoint.this1);
		} catch (Exception e) {
			ok = false;
			// The exception text becomes the URL, and being non-null it is not replaced by the
			// class-name fallback.
			ctx.httpc_url = e.toString();
		}
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;
		return true;
	}

	/**
	 * Proxies are cached per hooked class, keyed by its identity hash, and each is built from that
	 * class's own loader.
	 */
	private IHttpClient getProxy(HookArgs hookPoint) {
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);
		if (httpclient == null) {
			synchronized (this) {
				httpclient = SpringRestFactory.create(hookPoint.this1.getClass().getClassLoader());

				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	/**
	 * There is no catch here, so an Exception from a header or the plugin reaches start's handler
	 * and disables the helper.
	 */
	private void transfer(IHttpClient httpclient, TraceContext ctx, Object req) {
		final Configure conf = Configure.getInstance();
		if (ctx.mtid != 0) {
			httpclient.addHeader(req, conf._trace_mtrace_caller_key, ctx.transfer());
			ctx.mcallee = KeyGen.next();
			httpclient.addHeader(req, conf._trace_mtrace_callee_key, Hexa32.toString32(ctx.mcallee));
		}

		// The request object is passed in both the host and the request position, since it also
		// holds the target.
		PluginHttpCallStart.process(ctx, httpclient, req, req);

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
			// The status comes from the return value, with the reason fetched only for 400 and
			// above.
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
	 * Holds at most five proxies, one per distinct hooked request class.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

}
