package valvadex.agent.plugin;

/**
 * Script view of the servlet response, by reflection. Failed calls are ignored.
 */
public class WrResponse extends Wrapper {
	private static Class[] arg_c_ss = new Class[] { String.class, String.class };

	private Object resObject;

	public WrResponse(Object res) {
		this.resObject = res;
	}

	public Object inner() {
		return resObject;
	}

	public void addHeader(String key, String value) {
		WrRequest.call(resObject, "addHeader", arg_c_ss, key, value);
	}

	public void setHeader(String key, String value) {
		WrRequest.call(resObject, "setHeader", arg_c_ss, key, value);
	}

	/**
	 * 0 when the container has no getStatus (before servlet 3.0).
	 */
	public int getStatus() {
		Object status = WrRequest.call(resObject, "getStatus", arg_c);
		return status == null ? 0 : ((Integer) status).intValue();
	}
}
