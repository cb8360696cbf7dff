/*
 * Hands out one ILagomTrace per parent class loader. create asks LoaderManager for a Lagom loader,
 * instantiates the trace class through it and caches the instance under the parent's identity
 * hash. When there is no loader or anything throws, it returns the no-op dummy instead.
 */
package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.util.IntKeyLinkedMap;

/**
 * 설치되어 있는 경우만 Lagom을 지원한다.
 */
public class HttpLagomFactory {

	private static final String LAGOM_TRACE = "valvadex.xtra.lagom.LagomTrace";

	/**
	 * No-op fallback: start and startCall hand the request back unchanged, while end and getHeader
	 * return null.
	 */
	public final static ILagomTrace dummy = new ILagomTrace() {

		public String getHeader(Object req, String name) {
			return null;
		}

		public Object start(TraceContext ctx, Object req) {
			return req;
		}

		public TraceContext end(Object req, Object res) {
			return null;
		}

		public Object startCall(Object req) {
			return req;
		}

		public void endCall(Object req, Object res) {
		}

	};

	/**
	 * Cache keyed by System.identityHashCode of the parent loader, with setMax(100) as its limit.
	 */
	static IntKeyLinkedMap<ILagomTrace> lagomTable = new IntKeyLinkedMap<ILagomTrace>().setMax(100);

	public static ILagomTrace create(ClassLoader parent) {
		try {
			int id = System.identityHashCode(parent);
			ILagomTrace w = lagomTable.get(id);
			if (w != null)
				return w;
			ClassLoader loader = LoaderManager.getLagomLoader(parent);
			if (loader == null) {
				// The dummy is never stored, so a later call for the same parent asks
				// LoaderManager again.
				return dummy;
			}
			Class<?> c = Class.forName(LAGOM_TRACE, true, loader);
			w = (ILagomTrace) c.newInstance();
			lagomTable.put(id, w);
			return w;
		} catch (Throwable e) {
			Logger.println("WA156", "fail to create", e);
			return dummy;
		}
	}

}
