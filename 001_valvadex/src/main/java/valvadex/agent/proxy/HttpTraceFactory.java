package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;

/**
 * javax.servlet requests, through the class loader of the first request's class.
 */
public class HttpTraceFactory {

	/**
	 * No-op fallback when the servlet API cannot be found: nothing is read or written.
	 */
	public final static IHttpTrace dummy = new IHttpTrace() {

		public String getParameter(Object req, String key) {
			return null;
		}

		public void start(TraceContext ctx, Object req, Object res) {
		}

		public void end(TraceContext ctx, Object req, Object res) {
		}

		public void rejectText(Object res, String text) {
		}

		public void rejectUrl(Object res, String url) {
		}

		public String getHeader(Object req, String key) {
			return null;
		}
	};

	public static IHttpTrace create(ClassLoader loader) {
		try {
			return new HttpTrace(loader);
		} catch (Throwable e) {
			Logger.println("WA157", "fail to create", e);
			return dummy;
		}
	}
}
