/*
 * Sorts every live trace context into one of three elapsed-time slices each counter tick, using
 * the configured yellow and red thresholds. It also adds one to the active count for each context
 * and passes each nonzero user id to MeterUsers.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.ActiveStackDump;
import valvadex.agent.counter.meter.AsyncStackDump;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.CounterPack1;

public class ActiveTranCount implements ICounterTask {

	Configure conf = Configure.getInstance();

	/**
	 * Only obtains the two stack-dump singletons, so they exist before the first tick.
	 */
	public ActiveTranCount() {
		ActiveStackDump.getInstance();
		AsyncStackDump.getInstance();
	}

	public void process(CounterPack1 p) {
		// A new array each call, so slice counts never carry over from the previous tick.
		p.active_tx_slice = new short[3];
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null)
				continue;
			int elapsed = ctx.getElapsedTime();
			// Example: with yellow 3000 and red 8000, elapsed 2500 goes to slot 0, 5000 to slot 1,
			// and 8000 to slot 2.
			if (elapsed < conf.trace_active_transaction_yellow_time)
				p.active_tx_slice[0]++;
			else if (elapsed < conf.trace_active_transaction_red_time)
				p.active_tx_slice[1]++;
			else
				p.active_tx_slice[2]++;
			p.active_tx_count++;

			if (ctx.userid != 0)
				MeterUsers.addActive(ctx.userid);
		}
	}

}
