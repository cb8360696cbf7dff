/*
 * Tracks recently seen user ids with their last-seen time in ms, in a linked map capped at 70000
 * entries. getRealtimeUsers sweeps the map, removes ids idle for longer than
 * realtime_user_thinktime_max and counts the rest approximately with a HyperLogLog. main is a
 * timing harness for adding ids and running one sweep.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.KeyGen;
import valvadex.util.LongLongLinkedMap;
import valvadex.util.SysJMX;
import valvadex.util.cardinality.HyperLogLog;

public class MeterUsers {

	private final static int MAX_USERS = 70000;
	protected static LongLongLinkedMap users = new LongLongLinkedMap(1001, 1).setMax(MAX_USERS);

	/**
	 * Id 0 is ignored; the stored value is the current wall-clock time.
	 */
	public static void add(long userid) {
		if (userid != 0) {
			users.putLast(userid, System.currentTimeMillis());
		}
	}

	public static void addActive(long userid) {
		if (userid != 0)
			users.put(userid, System.currentTimeMillis());
	}

	/**
	 * Synchronized on the class, so only one sweep runs at a time. With a think time of 300000 ms,
	 * an id last seen 301000 ms ago is removed and one seen 299000 ms ago is counted. An empty map
	 * returns an empty sketch, and an error is logged as WA115 while the partly filled sketch is
	 * still returned.
	 */
	public synchronized static HyperLogLog getRealtimeUsers() {
		long max_think_time = Configure.getInstance().realtime_user_thinktime_max;
		long now = System.currentTimeMillis();
		HyperLogLog loglog = new HyperLogLog();
		if (users.size() == 0)
			return loglog;
		try {
			Enumeration<LongLongLinkedMap.LongLongLinkedEntry> en = users.entries();
			while (en.hasMoreElements()) {
				LongLongLinkedMap.LongLongLinkedEntry e = en.nextElement();
				if (now - e.getValue() > max_think_time) {
					users.remove(e.getKey());
					continue;
				}
				loglog.offer(e.getKey());
			}
		} catch (Throwable t) {
			Logger.println("WA115", "METER-USERS" + t.toString());
		}
		return loglog;
	}

	/**
	 * Adds 100000 ids to a map capped at 70000, then prints the CPU ms spent adding 100 more and
	 * running one sweep, followed by the estimated count.
	 */
	static public void main(String[] args) throws InterruptedException {

		for (int i = 1; i <= 100000; i++) {
			add(KeyGen.next());
		}
		long cpu1 = SysJMX.getCurrentThreadCPUnano();

		for (int i = 1; i <= 100; i++) {
			add(KeyGen.next());
		}
		long cpu2 = SysJMX.getCurrentThreadCPUnano();
		HyperLogLog log = getRealtimeUsers();
		long cpu3 = SysJMX.getCurrentThreadCPUnano();
		Thread.sleep(1000);
		System.out.println((cpu2 - cpu1) / 1000000);
		System.out.println((cpu3 - cpu2) / 1000000);
		System.out.println("user : " + log.cardinality());

	}

}
