package valvadex.agent.plugin;

import valvadex.agent.trace.httpc.HttpcTraceHelper;

/**
 * Script view of the end of an outgoing HTTP call: status and reason, or the exception it threw.
 */
public class WrHttpCResponse {
	private HttpcTraceHelper.HttpcEndValue value;

	public WrHttpCResponse(HttpcTraceHelper.HttpcEndValue value) {
		this.value = value;
	}

	public int status() {
		return value.status;
	}

	public String statusReason() {
		return value.status_reason;
	}

	public Throwable exception() {
		return value.exception;
	}
}
