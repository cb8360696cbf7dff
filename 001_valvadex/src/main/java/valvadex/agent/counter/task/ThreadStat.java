/*
 * Reads thread counts from the platform ThreadMXBean each tick. Unless the JVM is Java 1.5 and
 * when detect_deadlock_enabled is set, it also looks for deadlocked threads. It reports a
 * THREAD_DEADLOCK event naming up to three of them, at most once per hour.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.SystemUtil;

public class ThreadStat implements ICounterTask {

	ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

	public void process(CounterPack1 p) {
		p.thread_total_started = tmb.getTotalStartedThreadCount();
		p.thread_count = tmb.getThreadCount();
		p.thread_daemon = tmb.getDaemonThreadCount();
		p.thread_peak_count = tmb.getPeakThreadCount();
		// findDeadlockedThreads was added to ThreadMXBean in Java 6, so 1.5 stops here.
		if (SystemUtil.IS_JAVA_1_5) {
			return;
		}
		if (Configure.getInstance().detect_deadlock_enabled) {
			try {
				detectDeadLock();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Starts at 0 so the first deadlock found is reported at once.
	 */
	long last_time = 0;

	private void detectDeadLock() {
		// findDeadlockedThreads returns null when no threads are deadlocked.
		long ids[] = tmb.findDeadlockedThreads();

		if (ArrayUtil.len(ids) > 0) {
			long now = DateUtil.now();
			// report at most once an hour
			if (now < this.last_time + 3600000L)
				return;
			// Updated only when an event is sent, so the hour is counted from the last report
			// rather than the last detection.
			last_time = now;
			EventPack e = new EventPack();
			e.title = "THREAD_DEADLOCK";
			e.level = 30;
			StringBuffer sb = new StringBuffer();
			sb.append("Thread deadlock occur, threads: ");

			// Example: five deadlocked threads give "Thread deadlock occur, threads:
			// a[12],b[15],c[20]", naming only the first three.
			for (int i = 0; i < ids.length && i < 3; i++) {
				ThreadInfo t = tmb.getThreadInfo(ids[i]);
				if (i > 0) {
					sb.append(",");
				}
				sb.append(t.getThreadName()).append("[" + ids[i] + "]");
			}
			e.message = sb.toString();
			DataPackSender.send(e);
		}
	}

}
