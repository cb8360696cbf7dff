/*
 * Daemon thread that flushes every Stat collector once per five-minute unit. It polls every 10
 * seconds, and when the unit changes it calls send on each collector, or clear when stat_enabled
 * is off.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class TimingSender extends Thread {

	private static TimingSender instance;

	public static synchronized TimingSender getInstance() {
		if (instance == null) {
			instance = new TimingSender();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		Configure conf = Configure.getInstance();
		long lastUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
		while (true) {
			ThreadUtil.sleep(10000);
			long nowUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
			// A flush runs only when the five-minute unit differs from the last one seen, so there
			// is at most one flush per unit.
			if (lastUnit == nowUnit)
				continue;
			lastUnit = nowUnit;
			try {
				long now = DateUtil.now();
				if (conf.stat_enabled) {
					StatTranx.getInstance().send(now);
					StatSql.getInstance().send(now);
					StatHttpc.getInstance().send(now);
					StatError.getInstance().send(now);
					StatRemoteIp.getInstance().send(now);

					StatUserAgent.getInstance().send(now);

				} else {
					StatTranx.getInstance().clear();
					StatSql.getInstance().clear();
					StatHttpc.getInstance().clear();
					StatError.getInstance().clear();
					StatRemoteIp.getInstance().clear();

					StatUserAgent.getInstance().clear();

				}
				// After a flush the thread pauses two minutes. A Throwable skips the rest of that
				// round, including the pause, and the loop goes on.
				ThreadUtil.sleep(120000);
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

}
