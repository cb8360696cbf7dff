/*
 * Builds an IHttpClient for Apache HttpClient 4 by looking up the HttpHost, HttpRequest,
 * RequestLine, HttpResponse and StatusLine methods once per class loader, then answers each call
 * by invoking those methods on the objects it is given. If any lookup fails, create logs it and
 * returns the no-op dummy, so callers never get null.
 */
package valvadex.agent.proxy;

import java.lang.reflect.Method;

import valvadex.agent.Logger;

/**
 * Apache HttpClient 4 (AbstractHttpClient and InternalHttpClient), reached by reflection through
 * the client's own class loader.
 */
public class HttpClient43Factory {

	/**
	 * Used when the client's API cannot be found: no host, no path, status 0.
	 */
	public final static IHttpClient dummy = new IHttpClient() {
		public String getHost(Object host) {
			return null;
		}

		public int getPort(Object host) {
			return -1;
		}

		public String getURI(Object req) {
			return null;
		}

		public void addHeader(Object req, String key, String value) {
		}

		public int getStatus(Object res) {
			return 0;
		}

		public String getStatusReason(Object res) {
			return null;
		}
	};

	public static IHttpClient create(ClassLoader loader) {
		try {
			// Every Method is looked up in the constructor, so a missing class or method shows up
			// here rather than at the first traced call.
			return new HttpClient43(loader);
		} catch (Throwable e) {
			Logger.println("WA158", "fail to create", e);
			return dummy;
		}
	}

	/**
	 * Host and port from the HttpHost, the path from the request line (an absolute URI loses its
	 * scheme and host), the status from the response's status line.
	 */
	static class HttpClient43 implements IHttpClient {
		private Method getHostName, getPort, getSchemeName, getRequestLine, getUri, addHeader;
		private Method getStatusLine, getStatusCode, getReasonPhrase;

		HttpClient43(ClassLoader loader) throws Exception {
			// Passing false only loads the class, so its static initializer is not run in the
			// application's loader by this lookup.
			Class host = Class.forName("org.apache.http.HttpHost", false, loader);
			getHostName = host.getMethod("getHostName");
			getPort = host.getMethod("getPort");
			getSchemeName = host.getMethod("getSchemeName");
			Class req = Class.forName("org.apache.http.HttpRequest", false, loader);
			getRequestLine = req.getMethod("getRequestLine");
			addHeader = req.getMethod("addHeader", String.class, String.class);
			getUri = Class.forName("org.apache.http.RequestLine", false, loader).getMethod("getUri");
			getStatusLine = Class.forName("org.apache.http.HttpResponse", false, loader).getMethod("getStatusLine");
			Class status = Class.forName("org.apache.http.StatusLine", false, loader);
			getStatusCode = status.getMethod("getStatusCode");
			getReasonPhrase = status.getMethod("getReasonPhrase");
		}

		// InternalHttpClient may be given no target host
		public String getHost(Object host) {
			return host == null ? null : (String) invoke(getHostName, host);
		}

		public int getPort(Object host) {
			if (host == null)
				return -1;
			int port = ((Integer) invoke(getPort, host)).intValue();
			// HttpHost reports a negative port when none was given; the scheme then picks the
			// default: https gives 443, http or any other scheme gives 80.
			if (port < 0)
				port = "https".equalsIgnoreCase((String) invoke(getSchemeName, host)) ? 443 : 80;
			return port;
		}

		public String getURI(Object req) {
			String uri = (String) invoke(getUri, invoke(getRequestLine, req));
			int x = uri.indexOf("://");
			if (x > 0) {
				int y = uri.indexOf('/', x + 3);
				uri = y < 0 ? "/" : uri.substring(y);
			}
			x = uri.indexOf('?');
			return x < 0 ? uri : uri.substring(0, x);
		}

		public void addHeader(Object req, String key, String value) {
			invoke(addHeader, req, key, value);
		}

		public int getStatus(Object res) {
			return ((Integer) invoke(getStatusCode, invoke(getStatusLine, res))).intValue();
		}

		public String getStatusReason(Object res) {
			return (String) invoke(getReasonPhrase, invoke(getStatusLine, res));
		}

		private static Object invoke(Method m, Object o, Object... args) {
			try {
				return m.invoke(o, args);
			} catch (Exception e) {
				// Reflection failures, including exceptions thrown by the called method, are
				// rethrown unchecked, as IHttpClient expects.
				throw new RuntimeException(e);
			}
		}
	}
}
