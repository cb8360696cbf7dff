/*
 * Checks size caps on agent tables: ConPool keeps the newest 20 pools of a class, and StatTranx
 * creates at most 5000 service records. It also checks that Tomcat's data-source scan over the
 * platform MBean server stops reading a pool after a read fails.
 */
package valvadex.util;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import valvadex.agent.counter.task.ds.Tomcat;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.trace.ConPool;
import valvadex.lang.pack.StatTransactionPack.TransactionRec;

public class LinkedMapsTest {

	@Test
	public void internCreatesThePoolMapAndSetMaxDropsTheOldestPool() {
		// The list holds strong references so that the weak references stay filled.
		List<Object> pools = new ArrayList<Object>();
		for (int i = 0; i < 21; i++) {
			pools.add(new StringBuilder());
			ConPool.regist(pools.get(i));
		}
		List<Object> kept = new ArrayList<Object>();
		Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(StringBuilder.class.getName());
		while (en.hasMoreElements())
			kept.add(en.nextElement().get());
		assertEquals(20, kept.size());
		// The order is oldest first: pool 0 was dropped, and pools 1 through 20 remain.
		assertSame(pools.get(1), kept.get(0));
		assertSame(pools.get(20), kept.get(19));
		assertTrue(ConPool.isEmpty(ConPool.getObjectEnum("no.Pool")));
	}

	@Test
	public void aFullTableCreatesNothing() {
		StatTranx st = StatTranx.getInstance();
		TransactionRec first = st.getService(1);
		for (int h = 2; h <= 5000; h++)
			assertNotNull(st.getService(h));
		// The 5001st hash is refused on every call and is not created on a retry; the first record
		// is returned unchanged, with time_min still at its Integer.MAX_VALUE start.
		assertNull(st.getService(5001));
		assertNull(st.getService(5001));
		assertSame(first, st.getService(1));
		assertEquals(Integer.MAX_VALUE, first.time_min);
	}

	/**
	 * JMX requires a standard MBean interface to be public and named after the class plus MBean;
	 * getnumActive exposes the attribute numActive.
	 */
	public interface PoolMBean {
		int getnumActive();

		int getnumIdle();
	}

	public static class Pool implements PoolMBean {
		/**
		 * calls counts getnumActive reads, which shows which pools were queried.
		 */
		int active, calls;

		Pool(int active) {
			this.active = active;
		}

		public int getnumActive() {
			calls++;
			// A negative count makes the pool fail as a closed one would.
			if (active < 0)
				throw new IllegalStateException("closed");
			return active;
		}

		public int getnumIdle() {
			return 1;
		}
	}

	@Test
	public void tomcatDropsAFailingDataSourceWhileEnumerating() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		Pool[] pool = { new Pool(2), new Pool(-1), new Pool(5) };
		for (int i = 0; i < pool.length; i++)
			server.registerMBean(pool[i], new ObjectName("test:type=DataSource,name=ds" + i));
		for (int pass = 0; pass < 2; pass++) {
			IntIntMap active = new IntIntMap(), idle = new IntIntMap();
			Tomcat.process(active, idle);
			// Entries are keyed by the hash of the name key.
			assertEquals(2, active.get(HashUtil.hash("ds0")));
			assertEquals(5, active.get(HashUtil.hash("ds2")));
			assertEquals(1, idle.get(HashUtil.hash("ds2")));
		}
		// The failing ds1 was read once, in the first pass only, while ds2 was read in both
		// passes.
		assertEquals(1, pool[1].calls);
		assertEquals(2, pool[2].calls);
	}
}
