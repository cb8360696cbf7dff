package valvadex.agent.trace;

public class TraceFutureTask {
	public static String CTX_FIELD = "_valvadex_ctx_";
	
	/**
	 * Same as TraceContextManager.getLocalContext(): the context bound to the calling thread.
	 */
	public static TraceContext getContext() {
		return TraceContextManager.getLocalContext();
	}
	public static void attach(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}

	/**
	 * After the task: a thread other than the transaction's own lets go of it.
	 */
	public static void end(Object ctx, Throwable thr) {
		if (ctx != null && ((TraceContext) ctx).thread != Thread.currentThread())
			TraceContextManager.detach();
	}

}
