/*
 * Dispatches HTTP-client trace hooks to a per-class helper chosen by the hooked class name,
 * falling back to a default helper for unlisted classes. The chosen helper's start fills the trace
 * context. The helper is returned only if start accepts, so the caller can use it to call end on
 * the same instance later.
 */
package valvadex.agent.trace.httpc;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class HttpcTraceHelper {

	/**
	 * Result of a traced call's end, holding status, reason for codes of 400 and above, or the
	 * thrown error.
	 */
	public static class HttpcEndValue {
		public long pcode;
		public int oid;
		public long seq;
		public int status;
		public String status_reason;
		public Throwable exception;

	}

	/**
	 * start returns whether to keep the helper for the end call; end may return null when it has
	 * nothing to report.
	 */
	public static interface IHelper {
		public boolean start(TraceContext ctx, HookArgs point);

		public HttpcEndValue end(TraceContext ctx, HookArgs point, Throwable exception);
	}

	static void put(String name, IHelper o) {
		// Keys are matched against hookPoint.class1 in slash form. Names already written with slashes
		// pass through unchanged.
		handlers.put(name.replace('.', '/'), o);
	}

	/**
	 * Filled once in the static block; each value is a single helper instance shared by every call
	 * on that class.
	 */
	static Map<String, IHelper> handlers = new HashMap<String, IHelper>();

	static {
		put("sun.net.www.protocol.http.HttpURLConnection", new ForHttpURLConnection());
		put("org.apache.commons.httpclient.HttpClient", new ForHttpClient());
		put("org.apache.http.impl.client.InternalHttpClient", new ForHttpClient43());
		put("org.apache.http.impl.client.AbstractHttpClient", new ForHttpClient40());
		
		put("org/springframework/http/client/SimpleBufferingClientHttpRequest", new ForSpringRest());
		
		put("org/springframework/http/client/HttpComponentsClientHttpRequest", new ForSpringRest());
		put("org/springframework/http/client/OkHttp3ClientHttpRequest", new ForSpringRest());

	}

	private static IHelper defaultObj;
	static {
		defaultObj = new ForDefault();
	}

	/**
	 * A null result means the helper declined, as ForHttpURLConnection does for connect, so no end
	 * call should follow.
	 */
	public static IHelper start(TraceContext ctx, HookArgs hookPoint) {
		IHelper helper = handlers.get(hookPoint.class1);
		if (helper == null) {
			boolean ok = defaultObj.start(ctx, hookPoint);
			return ok ? defaultObj : null;
		} else {
			boolean ok = helper.start(ctx, hookPoint);
			return ok ? helper : null;
		}
	}

}
