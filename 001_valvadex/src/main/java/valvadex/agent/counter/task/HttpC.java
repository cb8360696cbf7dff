/*
 * Copies the HTTP client meter's time, count and error into the pack each tick, from the bucket
 * that getBucketReset returns.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.lang.pack.CounterPack1;

public class HttpC implements ICounterTask {
	/**
	 * Calls getBucketReset once before the first tick and discards the result.
	 */
	public HttpC() {
		MeterHTTPC.getInstance().getBucketReset();
	}

	public void process(CounterPack1 p) {
		MeterHTTPC.Bucket b = MeterHTTPC.getInstance().getBucketReset();
		p.httpc_time = b.time;
		p.httpc_count = b.count;
		p.httpc_error = b.error;
	}

}
