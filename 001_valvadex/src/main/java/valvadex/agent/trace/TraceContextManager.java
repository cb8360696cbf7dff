/*
 * Tracks running TraceContexts in a shared map keyed by a sequence number assigned at start, and
 * binds the current thread's context in a ThreadLocal. start registers and binds a context,
 * startAsync only registers it, and end unbinds the calling thread and removes the entry, so end
 * has to run on the thread that started the context to clear that thread's binding. attach and
 * detach bind or unbind a context on other threads without touching the map.
 */
package valvadex.agent.trace;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.lang.step.Step;
import valvadex.util.LongEnumer;
import valvadex.util.LongKeyMap;

/**
 * thread 들의 TraceContext 객체 관리
 */

public class TraceContextManager {

	private static LongKeyMap<TraceContext> entry = new LongKeyMap<TraceContext>();
	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static LongEnumer keys() {
		return entry.keys();
	}

	public static int size() {
		return entry.size();
	}

	public static int[] getActiveCount() {
		int[] act = new int[3];
		try {
			Configure conf = Configure.getInstance();

			for (Enumeration<TraceContext> en = entry.values(); en.hasMoreElements();) {
				TraceContext ctx = en.nextElement();
				int elapsed = ctx.getElapsedTime();
				// Buckets each context by elapsed time: below the yellow time it goes to act[0],
				// below the red time to act[1], and otherwise to act[2]. For example, with 3000
				// and 8000 ms, a 5000 ms context lands in act[1].
				if (elapsed < conf.trace_active_transaction_yellow_time) {
					act[0]++;
				} else if (elapsed < conf.trace_active_transaction_red_time) {
					act[1]++;
				} else {
					act[2]++;
				}
			}
		} catch (Throwable t) {
		}
		return act;
	}

	public static Enumeration<TraceContext> getContextEnumeration() {
		return entry.values();
	}

	public static Thread findThread(long threadid) {
		// Any exception during the scan, such as a context whose thread is null, ends the search
		// with null.
		try {
			for (Enumeration<TraceContext> en = entry.values(); en.hasMoreElements();) {
				TraceContext ctx = en.nextElement();
				if (ctx != null && ctx.thread.getId() == threadid) {
					return ctx.thread;
				}
			}
		} catch (Throwable t) {
		}
		return null;
	}

	public static TraceContext getContext(long key) {
		return entry.get(key);
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	private static long threadingId = 1;

	/**
	 * Synchronized so that concurrent starts never receive the same id; ids begin at 1.
	 */
	private synchronized static long nextThreading() {
		return threadingId++;
	}

	public static void start(TraceContext o) {
		o.tx_threading_id = nextThreading();
		local.set(o);
		entry.put(o.tx_threading_id, o);
	}

	public static void startAsync(TraceContext o) {
		o.tx_threading_id = nextThreading();
		entry.put(o.tx_threading_id, o);
	}

	public static void end(long key) {
		local.set(null);
		entry.remove(key);
	}

	public static Step[] getTxProfile(int n) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		return ctx.profile.getLastSteps(n);
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.set(null);
	}
}
