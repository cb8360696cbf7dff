/*
 * Copies the SQL meter's time, count, error, fetch count and fetch time into the pack each tick,
 * from the bucket returned by getBucketReset.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.lang.pack.CounterPack1;

public class Sql implements ICounterTask {
	public void process(CounterPack1 p) {
		MeterSQL.Bucket sql = MeterSQL.getInstance().getBucketReset();
		p.sql_time = sql.time;
		p.sql_count = sql.count;
		p.sql_error = sql.error;
		p.sql_fetch_count = sql.fetch_count;
		p.sql_fetch_time = sql.fetch_time;
	}

}
