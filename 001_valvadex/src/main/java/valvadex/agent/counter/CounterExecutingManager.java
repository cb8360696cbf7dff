/*
 * Runs one daemon thread that builds a CounterPack1 once per aligned interval, lets each
 * registered counter task fill it, and passes it to the sender. getInstance creates, names and
 * starts the thread on its first call. run registers the tasks, calls conf.waitForInit, then
 * loops: wait for an interval boundary, stamp time and duration, run the tasks if counters are
 * enabled, log and send the pack, and reload ParamSecurity.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.counter.task.ActiveTranCount;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.DataSourceCount;
import valvadex.agent.counter.task.ExtentionHelper;
import valvadex.agent.counter.task.GCStat;
import valvadex.agent.counter.task.HeapMem;
import valvadex.agent.counter.task.HttpC;
import valvadex.agent.counter.task.ProcCpu;
import valvadex.agent.counter.task.RealtimeUser;
import valvadex.agent.counter.task.SelfMonitor;
import valvadex.agent.counter.task.Service;
import valvadex.agent.counter.task.Sql;
import valvadex.agent.counter.task.SystemPerfJMX;
import valvadex.agent.counter.task.SystemPerfSigar;
import valvadex.agent.counter.task.ThreadStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CounterExecutingManager extends Thread {
	private static CounterExecutingManager instance;
	/**
	 * Synchronized, so only one thread is ever created and started; later calls return that same
	 * thread.
	 */
	public final static synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();

		}
		return instance;
	}

	/**
	 * Filled only in run, before the loop starts, and read by process on the same thread.
	 */
	protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();

	public void run() {
		Configure conf = Configure.getInstance();

		tasks.add(new Service());
		tasks.add(new ActiveTranCount());
		tasks.add(new RealtimeUser());
		tasks.add(new GCStat());
		tasks.add(new HeapMem());
		tasks.add(new HttpC());

		tasks.add(new ProcCpu());
		tasks.add(new Sql());

		// Exactly one system-performance task is registered, chosen by sigar_enabled.
		if (conf.sigar_enabled) {
			tasks.add(new SystemPerfSigar());
		} else {
			tasks.add(new SystemPerfJMX());
		}

		tasks.add(new ThreadStat());
		tasks.add(new SelfMonitor());
		tasks.add(new ExtentionHelper());

		tasks.add(new AgentInfo());
		tasks.add(new DataSourceCount());

		conf.waitForInit();

		
		// Interval in ms, with a floor of 5000; a configured 2000 becomes 5000.
		int interval = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;

		long lastSysTime = System.currentTimeMillis();

		while (true) {
			sleepx(interval / 1000);
			// Floors the current time to the interval boundary: with interval 5000, time 12345678
			// becomes 12345000.
			long time = DateUtil.currentTime() / interval * interval;

			CounterPack1 pw = new CounterPack1();
			pw.time = time;
			// Seconds since the previous pass, rounded by adding 499 ms before dividing: 5600 ms
			// gives 6, 400 ms gives 0.
			pw.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			lastSysTime = DateUtil.systime();

			// A zero duration skips the whole pass and nothing is sent; lastSysTime has already
			// moved forward.
			if (pw.duration <= 0) {
				continue;
			}

			if (conf.counter_enabled) {
				process(pw);
			}

			// Runs even when counters are disabled, so the pack is still sent, just without task
			// data.
			try {
				TcpRequestMgr.getInstance().logSelf(pw);
				DataPackSender.send(pw);
			} catch (Throwable t) {
				Logger.println("W011", t.toString(), t);
			}

			ParamSecurity.reload();
		}
	}

	/**
	 * Every task gets the same pack in registration order; a task that throws is logged as W010
	 * and the rest still run.
	 */
	private void process(CounterPack1 pw) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				ICounterTask task = tasks.get(i);
				task.process(pw);
			} catch (Throwable t) {
				Logger.println("W010", t.toString(), t);
			}
		}
	}

	/**
	 * Takes seconds, not ms. The first 3 s sleep moves past the boundary just used, then it polls
	 * every 200 ms until the current second is a multiple of interval; with interval 5 it stops on
	 * seconds ending in 0 or 5.
	 */
	private void sleepx(int interval) {
		ThreadUtil.sleep(3000);
		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == now / interval * interval)
				break;
			ThreadUtil.sleep(200);
		}
	}

	private CounterExecutingManager() {
	}

}
