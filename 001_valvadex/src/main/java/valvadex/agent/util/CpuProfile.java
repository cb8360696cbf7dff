/*
 * A daemon thread that waits debug_cpu_start_wait ms (default 60000) and then, every
 * debug_cpu_interval ms (default 5000) while debug_cpu_enabled is on, writes up to five threads
 * with the most CPU used since the previous sample to a dump file. The stack of the first thread
 * listed is written as well. lastCpu carries each thread's CPU milliseconds between samples, so a
 * thread is reported only from its second sighting on. Both timings are read once when run()
 * starts.
 */
package valvadex.agent.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.LinkedMap;
import valvadex.util.LongLongLinkedMap;
import valvadex.util.Pair;
import valvadex.util.ThreadUtil;

public class CpuProfile extends Thread {

	private static CpuProfile instance = null;

	public final static synchronized CpuProfile getInstance() {
		if (instance == null) {
			instance = new CpuProfile();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	Configure conf = Configure.getInstance();

	public void run() {
		int start_wait = conf.getInt("debug_cpu_start_wait", 60000);
		int interval = conf.getInt("debug_cpu_interval", 5000);

		ThreadUtil.sleep(start_wait);

		while (true) {
			// Sleeping comes before the enabled check, so a disabled profiler just polls. lastCpu
			// is kept while disabled, so the first delta after re-enabling spans the whole pause.
			ThreadUtil.sleep(interval);
			if (conf.debug_cpu_enabled == false) {
				continue;
			}
			PrintWriter out = null;
			try {
				File file = DumpUtil.getDumpFile("valvadex.cpu");
				out = new PrintWriter(new FileWriter(file));
				process(out);
			} catch (Throwable t) {
			} finally {
				FileUtil.close(out);
			}

		}
	}

	/**
	 * Last CPU time in ms per thread id, capped at 2000 threads.
	 */
	private LongLongLinkedMap lastCpu = new LongLongLinkedMap().setMax(2000);

	private void process(PrintWriter pw) {
		ArrayList<Pair<Long, Long>> sort = new ArrayList<Pair<Long, Long>>();
		LinkedMap<Long, Pair<String, Long>> tlist = new LinkedMap<Long, Pair<String, Long>>();
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long[] thread = tmb.getAllThreadIds();
		for (int i = 0; i < thread.length; i++) {
			ThreadInfo info = tmb.getThreadInfo(thread[i]);
			if (info == null)
				continue;
			long id = info.getThreadId();
			String name = info.getThreadName();
			// ThreadMXBean reports nanoseconds, so dividing by 1,000,000 gives ms, e.g.
			// 2,500,000,000 becomes 2500. It gives -1 for a dead thread or when CPU timing is
			// disabled.
			long cpu = tmb.getThreadCpuTime(thread[i]) / 1000000;
			if (!lastCpu.containsKey(id)) {
				lastCpu.put(id, cpu);
			} else {
				long dcpu = cpu - lastCpu.get(id);
				lastCpu.put(id, cpu);
				tlist.put(id, new Pair<String, Long>(name, cpu));
				sort.add(new Pair<Long, Long>(dcpu, id));
			}
		}
		Collections.sort(sort);
		// Takes up to five entries from the end of the sorted list; n == 0 is the last entry, and
		// only it also gets a stack dump.
		for (int i = sort.size() - 1, n = 0; i >= 0 && n < 5; i--, n++) {
			long delta = sort.get(i).getLeft();
			long id = sort.get(i).getRight();

			// Never null here, because tlist and sort are filled together for every id.
			Pair<String, Long> nameCpu = tlist.get(id);
			String name = nameCpu.getLeft();
			long cpu = nameCpu.getRight();

			pw.print(id + ":");
			pw.print(name + ":");
			// "cpu" and "delta" parts are printed with no separator between them.
			pw.print("cpu " + FormatUtil.print(Long.valueOf(cpu), "#,##0"));
			pw.print("delta " + FormatUtil.print(Long.valueOf(delta), "#,##0"));
			pw.println("");
			if (n == 0) {
				pw.println(ThreadUtil.getThreadStack(id));
			}
		}
	}

	/**
	 * Sorts three sample pairs and prints them, showing the order Collections.sort gives Pair
	 * values.
	 */
	public static void main(String[] args) {
		ArrayList<Pair<Long, Long>> sort = new ArrayList<Pair<Long, Long>>();
		sort.add(new Pair<Long, Long>(1L, 1L));
		sort.add(new Pair<Long, Long>(3L, 3L));
		sort.add(new Pair<Long, Long>(2L, 2L));
		Collections.sort(sort);
		System.out.println(sort);
	}

}
