/*
 * Traces calls on the JDK's HTTP connection implementation. A static block reaches its private
 * inputStream field, and start uses it to skip connections that already have a response stream.
 * Calls to connect and getOutputStream only add trace headers and run the start plugin. Other
 * calls record path, host and port from the connection URL and add headers only when no URL was
 * recorded yet. end reads the response code and message directly from the connection.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.Configure;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper.HttpcEndValue;
import valvadex.util.Hexa32;
import valvadex.util.KeyGen;

public class ForHttpURLConnection implements HttpcTraceHelper.IHelper{

	static Class httpclass = null;
	static Field inputStream = null;

	static {
		try {
			httpclass = Class.forName("sun.net.www.protocol.http.HttpURLConnection");
			inputStream = httpclass.getDeclaredField("inputStream");
			inputStream.setAccessible(true);
		} catch (Throwable e) {
			inputStream = null;
			httpclass = null;
		}
	}

	public boolean start(TraceContext ctx, HookArgs hookPoint) {
		try {
			if (httpclass == null) {
				return false;
			}
			// A set inputStream means the response is already being read, so the call is declined
			// and not traced again.
			Object inputStreamObj = inputStream.get(hookPoint.this1);
			if (inputStreamObj != null) {
				return false;
			}
			HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;
			// connect and getOutputStream (which connects after it bars new headers) only add
			// headers. Returning false makes HttpcTraceHelper.start return null for them.
			if ("connect".equals(hookPoint.method) || "getOutputStream".equals(hookPoint.method)) {
				transfer(ctx, urlCon);
				return false;
			}
			// Headers are added only when this context has no URL yet, so repeated hooked calls on
			// one request do not add them twice.
			boolean ok = false;
			if (ctx.httpc_url == null)
				ok = true;
			URL url = urlCon.getURL();
			ctx.httpc_url = url.getPath();
			ctx.httpc_url = URLPatternDetector.normalize(ctx.httpc_url);
			if ("".equals(ctx.httpc_url)) {
				ctx.httpc_url = "/";
			}
			ctx.httpc_host = url.getHost();
			// URL.getPort gives -1 when the URL has no port, so an https URL records 443 and any
			// other protocol records 80.
			ctx.httpc_port = url.getPort();
			if (ctx.httpc_port <= 0) {
				if ("https".equals(url.getProtocol())) {
					ctx.httpc_port = 443;
				} else {
					ctx.httpc_port = 80;
				}
			}
			if (ok) {
				transfer(ctx, urlCon);
			}
		} catch (Throwable e) {

		}
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;
		return true;
	}

	private void transfer(TraceContext ctx, HttpURLConnection urlCon) {
		final Configure conf = Configure.getInstance();
		try {
			// The callee id is generated before its header is set and kept in ctx.mcallee, so
			// context and header match.
			if (ctx.mtid != 0) {
				urlCon.setRequestProperty(conf._trace_mtrace_caller_key, ctx.transfer());
				ctx.mcallee = KeyGen.next();
				urlCon.setRequestProperty(conf._trace_mtrace_callee_key, Hexa32.toString32(ctx.mcallee));
			}

			PluginHttpCallStart.process(ctx, urlCon);

		} catch (Throwable e) {
		}
	}

	public void checkTarget(HookArgs hookPoint) {
	}

	/**
	 * There is no ok flag here; each call is tried on its own and any failure only returns null.
	 */
	public HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		try {
			HttpcEndValue httpcEndValue = new HttpcEndValue();
			if (thr != null) {
				httpcEndValue.exception = thr;
			    PluginHttpCallEnd.process(ctx, httpcEndValue);
				return null;
			}

			HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;
			// getResponseCode gives the status, and the message is fetched only for 400 and above,
			// e.g. 500 with its text.
			httpcEndValue.status = urlCon.getResponseCode();
			if (httpcEndValue.status >= 400) {
				httpcEndValue.status_reason = urlCon.getResponseMessage();
			}

		    PluginHttpCallEnd.process(ctx, httpcEndValue);

			return httpcEndValue;
		} catch (Throwable e) {
			return null;
		}

	}

}
