/*
 * Gathers active and idle connection counts per data source from the enabled pool readers. Each
 * reader adds into the same two maps. A refresh happens at most once per ds_update_interval. The
 * maps are reused across ticks, and the pack receives references to them.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.ds.ApacheDbcp1;
import valvadex.agent.counter.task.ds.ApacheDbcp2;
import valvadex.agent.counter.task.ds.HikariPool240;
import valvadex.agent.counter.task.ds.Tomcat;
import valvadex.agent.counter.task.ds.WebLogic10;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.IntIntMap;

public class DataSourceCount implements ICounterTask {
	Configure conf = Configure.getInstance();
	private IntIntMap db_num_active = new IntIntMap(7, 1f);
	private IntIntMap db_num_idle = new IntIntMap(7, 1f);

	private long last_time = System.currentTimeMillis();

	public void process(CounterPack1 p) {
		if (!conf._ds_enabled)
			return;

		long now = System.currentTimeMillis();
		// Between refreshes the same map objects are attached again, so the pack carries the last
		// collected values.
		if (now < last_time + conf.ds_update_interval) {

			p.db_num_active = db_num_active;
			p.db_num_idle = db_num_idle;
			return;
		}
		last_time = now;

		// Cleared first so that entries from the previous refresh do not linger.
		db_num_active.clear();
		db_num_idle.clear();

		if (conf.tomcat_ds_enabled)
			Tomcat.process(db_num_active, db_num_idle);

		if (conf.weblogic_ds_enabled)
			WebLogic10.process(db_num_active, db_num_idle);

		if (conf.hikari_pool_enabled)
			HikariPool240.process(db_num_active, db_num_idle);

		if (conf.dbcp_pool_enabled) {
			ApacheDbcp1.process(db_num_active, db_num_idle);
			ApacheDbcp2.process(db_num_active, db_num_idle);
		}

		p.db_num_active = db_num_active;
		p.db_num_idle = db_num_idle;
	}



}
