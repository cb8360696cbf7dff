/*
 * Adapts Spring's HTTP client request and response objects to IHttpClient without compiling
 * against Spring. The constructor looks up each needed method by name through the given class
 * loader, and every accessor then calls those methods by reflection. create falls back to
 * HttpClient43Factory.dummy when any lookup fails, for example when that loader cannot see Spring.
 */
package valvadex.agent.proxy;

import java.lang.reflect.Method;
import java.net.URI;

import valvadex.agent.Logger;

/**
 * Spring's ClientHttpRequest / ClientHttpResponse, reached by reflection through the request's own
 * class loader. The request carries the target, so it is passed for the host as well.
 */
public class SpringRestFactory {

	public static IHttpClient create(ClassLoader loader) {
		try {
			return new SpringRest(loader);
		} catch (Throwable e) {
			Logger.println("WA159", "fail to create", e);
			return HttpClient43Factory.dummy;
		}
	}

	static class SpringRest implements IHttpClient {
		private Method getURI, getHeaders, add, getRawStatusCode, getStatusText;

		SpringRest(ClassLoader loader) throws Exception {
			// Class.forName with initialize false finds each type without running its static
			// initializers.
			getURI = Class.forName("org.springframework.http.HttpRequest", false, loader).getMethod("getURI");
			getHeaders = Class.forName("org.springframework.http.HttpMessage", false, loader).getMethod("getHeaders");
			add = Class.forName("org.springframework.http.HttpHeaders", false, loader).getMethod("add", String.class,
					String.class);
			Class res = Class.forName("org.springframework.http.client.ClientHttpResponse", false, loader);
			getRawStatusCode = res.getMethod("getRawStatusCode");
			getStatusText = res.getMethod("getStatusText");
		}

		public String getHost(Object req) {
			return uri(req).getHost();
		}

		public int getPort(Object req) {
			URI uri = uri(req);
			int port = uri.getPort();
			if (port < 0)
				port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
			return port;
		}

		public String getURI(Object req) {
			// Only the path is returned, so any query string is dropped.
			return uri(req).getPath();
		}

		// the headers are still writable while executeInternal runs
		public void addHeader(Object req, String key, String value) {
			invoke(add, invoke(getHeaders, req), key, value);
		}

		public int getStatus(Object res) {
			return ((Integer) invoke(getRawStatusCode, res)).intValue();
		}

		public String getStatusReason(Object res) {
			return (String) invoke(getStatusText, res);
		}

		private URI uri(Object req) {
			return (URI) invoke(getURI, req);
		}

		private static Object invoke(Method m, Object o, Object... args) {
			try {
				return m.invoke(o, args);
			} catch (Exception e) {
				// Reflection failures are rethrown unchecked, so the IHttpClient methods need no
				// throws clause.
				throw new RuntimeException(e);
			}
		}
	}
}
