package valvadex.agent.util;

import valvadex.lang.step.Step;

/**
 * An error to be counted by StatError on the AsyncRunner thread.
 */
public class ErrorData {
	public Throwable error;
	public int dbc;
	public int service;
	public Step[] profile;
	public boolean isStackTrace;

	public ErrorData(Throwable error, int dbc, int service, Step[] profile, boolean isStackTrace) {
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.profile = profile;
		this.isStackTrace = isStackTrace;
	}
}
