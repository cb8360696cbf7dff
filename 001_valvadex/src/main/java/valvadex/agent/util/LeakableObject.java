package valvadex.agent.util;

import valvadex.lang.step.Step;

/**
 * Owned by one DetectConnection and collected together with it. It holds no reference to the
 * connection; if it is collected before close(), the connection was never closed and the leak is
 * reported as an error of the service that opened it.
 */
public class LeakableObject {
	private Throwable error;
	private int dbc;
	private int service;
	private long createdTime;
	private Step[] steps;
	private boolean fullstack;
	private volatile boolean closed;

	public LeakableObject(Throwable error, int dbc, int service, long createdTime, Step[] steps, boolean fullstack) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.createdTime = createdTime;
		this.steps = steps;
		this.fullstack = fullstack;
	}

	public void close() {
		this.closed = true;
	}

	protected void finalize() throws Throwable {
		if (closed == false) {
			AsyncRunner.getInstance().add(new ErrorData(error, dbc, service, steps, fullstack));
		}
	}
}
