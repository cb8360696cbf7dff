package valvadex.agent.plugin;

import java.lang.reflect.Method;

/**
 * Script view of the servlet request, by reflection. Every accessor returns null when the call
 * fails.
 */
public class WrRequest extends Wrapper {
	private Object reqObject;

	public WrRequest(Object req) {
		this.reqObject = req;
	}

	public Object inner() {
		return reqObject;
	}

	public String getParameter(String key) {
		return (String) call(reqObject, "getParameter", arg_c_s, key);
	}

	public String getHeader(String key) {
		return (String) call(reqObject, "getHeader", arg_c_s, key);
	}

	public String getRequestURI() {
		return (String) call(reqObject, "getRequestURI", arg_c);
	}

	public String getQueryString() {
		return (String) call(reqObject, "getQueryString", arg_c);
	}

	public String getMethod() {
		return (String) call(reqObject, "getMethod", arg_c);
	}

	public String getRemoteAddr() {
		return (String) call(reqObject, "getRemoteAddr", arg_c);
	}

	public Object getAttribute(String key) {
		return call(reqObject, "getAttribute", arg_c_s, key);
	}

	/**
	 * Reads the session only if there is one already; no session is created.
	 */
	public Object getSessionAttribute(String key) {
		Object session = call(reqObject, "getSession", arg_c_z, Boolean.FALSE);
		return session == null ? null : call(session, "getAttribute", arg_c_s, key);
	}

	static Object call(Object o, String name, Class[] types, Object... args) {
		try {
			Method m = o.getClass().getMethod(name, types);
			m.setAccessible(true);
			return m.invoke(o, args);
		} catch (Throwable t) {
			return null;
		}
	}
}
