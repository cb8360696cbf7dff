/*
 * Fills a TraceContext from a servlet request at start, and at end adds the status plus optional
 * header and parameter dumps to the profile; it also writes a reject page or a redirect to the
 * response. Each servlet method is resolved once in the constructor and called through invoke,
 * which turns failures into unchecked exceptions. start, end and the two reject methods catch them
 * and report through the rate-limited log, so a failing call there does not reach the application.
 */
package valvadex.agent.proxy;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

/**
 * javax.servlet requests and responses, reached by reflection through the loader that has the
 * servlet API (the agent is compiled without it).
 */
class HttpTrace implements IHttpTrace {
	private static final String VALVADEX_R = "VALVADEX";

	private Configure conf = Configure.getInstance();
	private static long last_log;

	private Method getRequestURI, getRemoteAddr, getMethod, getQueryString, getContentType;
	private Method getHeader, getHeaderNames, getParameter, getParameterNames;
	private Method getStatus, addHeader, setContentType, getWriter, sendRedirect;

	HttpTrace(ClassLoader loader) throws Exception {
		Class req = Class.forName("javax.servlet.http.HttpServletRequest", false, loader);
		getRequestURI = req.getMethod("getRequestURI");
		getRemoteAddr = req.getMethod("getRemoteAddr");
		getMethod = req.getMethod("getMethod");
		getQueryString = req.getMethod("getQueryString");
		getContentType = req.getMethod("getContentType");
		getHeader = req.getMethod("getHeader", String.class);
		getHeaderNames = req.getMethod("getHeaderNames");
		getParameter = req.getMethod("getParameter", String.class);
		getParameterNames = req.getMethod("getParameterNames");
		Class res = Class.forName("javax.servlet.http.HttpServletResponse", false, loader);
		try {
			// If this is absent, getStatus stays null and end leaves ctx.status untouched.
			getStatus = res.getMethod("getStatus"); // servlet 3.0 and later
		} catch (NoSuchMethodException e) {
		}
		addHeader = res.getMethod("addHeader", String.class, String.class);
		setContentType = res.getMethod("setContentType", String.class);
		getWriter = res.getMethod("getWriter");
		sendRedirect = res.getMethod("sendRedirect", String.class);
	}

	public String getParameter(Object req, String key) {
		return (String) invoke(getParameter, req, key);
	}

	public String getHeader(Object req, String key) {
		return (String) invoke(getHeader, req, key);
	}

	public void start(TraceContext ctx, Object req, Object res) {
		try {
			ctx.service_name = getRequestURI(req);
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			ctx.http_method = (String) invoke(getMethod, req);
			ctx.http_query = (String) invoke(getQueryString, req);
			ctx.http_content_type = (String) invoke(getContentType, req);
			// remoteIp is set before the user switch because type 1 reuses it as the user id.
			ctx.remoteIp = IPUtil.toInt(getRemoteAddr(req));

			// 1: remote IP, 2: hash of the TSESSION cookie, 3: VALVADEX cookie or ticket header
			switch (conf._trace_user_using_type) {
			case 1:
				ctx.userid = ctx.remoteIp;
				break;
			case 2:
				String session = getCookie(req, "TSESSION");
				ctx.userid = session == null ? 0 : HashUtil.hash(session);
				break;
			case 3:
				ctx.userid = getUserid(req, res);
				break;
			}
			// Runs for every type, including ones the switch does not handle, which add whatever
			// userid the context already had.
			MeterUsers.add(ctx.userid);

			ctx.userAgentString = getHeader(req, "User-Agent");
			if (ctx.userAgentString != null) {
				ctx.userAgent = HashUtil.hash(ctx.userAgentString);
				DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
			}
			String referer = getHeader(req, "Referer");
			if (referer != null) {
				// the query is cut off, so one page is one referer
				int x = referer.indexOf('?');
				if (x >= 0)
					referer = referer.substring(0, x);
				ctx.referer = HashUtil.hash(referer);
				DataTextAgent.REFERER.add(ctx.referer, referer);
			}
			// Static contents never join a multi-transaction: the caller header is read only for
			// dynamic services, and the callee id only when a caller is present.
			if (ctx.isStaticContents == false) {
				String caller = getHeader(req, conf._trace_mtrace_caller_key);
				if (caller != null) {
					ctx.setTransfer(caller);
					String myid = getHeader(req, conf._trace_mtrace_callee_key);
					if (myid != null) {
						ctx.setTxid(myid);
					}
				}
			}
		} catch (Throwable t) {
			// Any failure stops filling ctx at that point, leaving the fields already set.
			log(t);
		}
	}

	public void end(TraceContext ctx, Object req, Object res) {
		try {
			if (getStatus != null) {
				ctx.status = ((Integer) invoke(getStatus, res)).intValue();
			}
			// Each dump needs its switch on and a match, e.g. prefix /api matches /v1/api/users
			// because match looks anywhere in the name.
			if (conf.profile_http_header_enabled && match(ctx, conf.profile_http_header_url_prefix)) {
				dump(ctx, req, "HTTP-HEADERS", getHeaderNames, getHeader);
			}
			if (conf.profile_http_parameter_enabled && match(ctx, conf.profile_http_parameter_url_prefix)) {
				dump(ctx, req, "HTTP-PARAMETERS", getParameterNames, getParameter);
			}
		} catch (Throwable t) {
			log(t);
		}
	}

	public void rejectText(Object res, String text) {
		try {
			// The content type is set before getWriter, since the servlet API fixes the writer's
			// charset once the writer is obtained.
			invoke(setContentType, res, "text/html; charset=UTF-8");
			PrintWriter out = (PrintWriter) invoke(getWriter, res);
			out.print(text);
			out.flush();
		} catch (Throwable t) {
			log(t);
		}
	}

	public void rejectUrl(Object res, String url) {
		try {
			invoke(sendRedirect, res, url);
		} catch (Throwable t) {
			log(t);
		}
	}

	// ";jsessionid=..." and the like are cut, then the path is normalized
	private String getRequestURI(Object req) {
		// Trace: /shop/cart;jsessionid=ABC becomes /shop/cart before normalize; a ';' at index 0
		// is kept.
		String uri = (String) invoke(getRequestURI, req);
		if (uri == null)
			return "No-Url";
		int x = uri.indexOf(';');
		if (x > 0)
			uri = uri.substring(0, x);
		return ServiceURLPatternDetector.normalize(uri);
	}

	// The configured header (e.g. X-Forwarded-For, first address) wins over the peer address.
	private String getRemoteAddr(Object req) {
		if (StringUtil.isNotEmpty(conf.http_remote_ip_header_key)) {
			String ip = getHeader(req, conf.http_remote_ip_header_key);
			if (ip != null) {
				int x = ip.indexOf(',');
				return (x < 0 ? ip : ip.substring(0, x)).trim();
			}
		}
		return (String) invoke(getRemoteAddr, req);
	}

	/**
	 * Ticket mode hashes the ticket header (0 without it). Otherwise the VALVADEX cookie holds the
	 * id; a request without it gets a new one, sent back as a cookie.
	 */
	private long getUserid(Object req, Object res) {
		if (conf._user_header_ticket_enabled) {
			String ticket = getHeader(req, conf.user_header_ticket);
			return ticket == null ? 0 : HashUtil.hash(ticket);
		}
		String value = getCookie(req, VALVADEX_R);
		if (value != null) {
			// A cookie value that does not parse as Hexa32 falls through and is replaced by a new
			// id.
			try {
				return Hexa32.toLong32(value);
			} catch (Throwable e) {
			}
		}
		long userid = KeyGen.next();
		// The new id goes back as a long-lived Set-Cookie for path /, so the next request from the
		// same browser carries the same id.
		invoke(addHeader, res, "Set-Cookie", VALVADEX_R + "=" + Hexa32.toString32(userid)
				+ "; Path=/; Expires=Sat, 30 Oct 2067 00:00:00 GMT");
		return userid;
	}

	// Cookie headers at or over trace_user_cookie_limit are not scanned.
	private String getCookie(Object req, String name) {
		String cookie = getHeader(req, "Cookie");
		// A null or too-long header gives null, so type 2 sets userid 0 and type 3 issues a new
		// id.
		if (cookie == null || cookie.length() >= conf.trace_user_cookie_limit)
			return null;
		String[] kv = StringUtil.tokenizer(cookie, ";");
		for (int i = 0; i < kv.length; i++) {
			String s = kv[i].trim();
			// Trace for name TSESSION: "TSESSION=ab" returns "ab", while "TSESSIONX=ab" fails the
			// '=' check at index 8 and "TSESSION" alone fails the length check.
			if (s.length() > name.length() && s.charAt(name.length()) == '=' && s.startsWith(name))
				return s.substring(name.length() + 1);
		}
		return null;
	}

	// A null prefix matches every service; otherwise it may match anywhere in the name.
	private static boolean match(TraceContext ctx, String prefix) {
		return prefix == null || ctx.service_name.indexOf(prefix) >= 0;
	}

	// One message step with "name=value" lines, each value limited to 1024 chars.
	private void dump(TraceContext ctx, Object req, String title, Method names, Method get) {
		// Lines follow the enumeration's order; String.valueOf turns a missing value into the text
		// null before the 1024-char cut.
		Enumeration en = (Enumeration) invoke(names, req);
		if (en == null)
			return;
		StringBuilder sb = new StringBuilder();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			sb.append(key).append('=').append(StringUtil.limiting(String.valueOf(invoke(get, req, key)), 1024)).append('\n');
		}
		MessageStep step = new MessageStep();
		step.hash = HashUtil.hash(title);
		DataTextAgent.MESSAGE.add(step.hash, title);
		// The step is stamped with the elapsed time at the moment end runs.
		step.start_time = ctx.getElapsedTime();
		step.desc = sb.toString();
		ctx.profile.addTail(step);
	}

	private static Object invoke(Method m, Object o, Object... args) {
		try {
			return m.invoke(o, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// at most one log line per 10 seconds
	private static void log(Throwable t) {
		long now = System.currentTimeMillis();
		// last_log starts at 0, so the first failure always logs; later ones within 10000 ms of
		// the last logged one are dropped.
		if (now - last_log > 10000L) {
			last_log = now;
			Logger.println("WA180", t.toString(), t);
		}
	}
}
