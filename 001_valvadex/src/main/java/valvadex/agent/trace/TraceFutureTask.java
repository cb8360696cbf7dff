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

}
