package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * Handle that a start hook returns and its end hook gets back. A null step marks a service;
 * service is set when the transaction was started automatically by a method hook.
 */
public class LocalContext {
	public TraceContext context;
	public Step step;
	public Object option;
	public boolean service;

	public LocalContext(TraceContext context, Step step) {
		this.context = context;
		this.step = step;
	}

	public LocalContext(TraceContext context, Step step, Object option) {
		this.context = context;
		this.step = step;
		this.option = option;
	}
}
