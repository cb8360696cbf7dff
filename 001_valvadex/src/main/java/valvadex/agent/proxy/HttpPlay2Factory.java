/*
 * Hands out one IPlay2Trace per parent class loader. It works like HttpLagomFactory: a
 * LoaderManager loader, reflective instantiation and an identity-hash cache. The no-op dummy is
 * returned when no loader exists or creation throws.
 */
package valvadex.agent.proxy;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.util.IntKeyLinkedMap;

/**
 * 설치되어 있는 경우만 Play!를 지원한다.
 */
public class HttpPlay2Factory {

	private static final String PLAY2_TRACE = "valvadex.xtra.play2.Play2Trace";

	/**
	 * Pass-through fallback: start returns the request and end returns the response unchanged,
	 * while getHeader returns null.
	 */
	public final static IPlay2Trace dummy = new IPlay2Trace() {

		public Object start(TraceContext ctx, Object req) {
			return req;
		}

		public Object end(TraceContext ctx, Object req, Object res) {
			return res;
		}

		public String getHeader(Object req, String name) {
			return null;
		}

	};

	/**
	 * Cache keyed by the parent loader's identity hash. Only real instances are put, so failures
	 * are retried on the next create.
	 */
	static IntKeyLinkedMap<IPlay2Trace> play2Table = new IntKeyLinkedMap<IPlay2Trace>().setMax(100);

	public static IPlay2Trace create(ClassLoader parent) {
		try {
			int id = System.identityHashCode(parent);
			IPlay2Trace w = play2Table.get(id);
			if (w != null)
				return w;
			ClassLoader loader = LoaderManager.getPlay2Loader(parent);
			if (loader == null) {
				return dummy;
			}
			Class<?> c = Class.forName(PLAY2_TRACE, true, loader);
			w = (IPlay2Trace) c.newInstance();
			play2Table.put(id, w);
			return w;
		} catch (Throwable e) {
			Logger.println("WA156", "fail to create", e);
			return dummy;
		}
	}

}
