/*
 * Starts the licensed agent with Sigar, active-stack and CPU-dump settings, and keeps one service
 * open on a thread that sleeps up to 60 s. It then checks the agent's reports about this JVM. A
 * counter pack's heap, GC, CPU and thread figures must agree with the JMX beans and show one
 * active transaction. An active-stack pack for the open service must carry the thread's call stack
 * hashes. A CPU dump file must name live threads. The Sigar object must come from the lib1 loader
 * each time it is created.
 */
package valvadex.test;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.LoaderManager;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * The counter thread, the active stack dump and the CPU dump of the licensed agent, with one
 * transaction left running, and the Sigar extension loaded from lib1 beside the agent jar.
 */
public class CounterTest {
	private static List<Pack> seen = new ArrayList<Pack>();
	/**
	 * Set before the latch opens, so tests can read ctx once setUp returns.
	 */
	private static Thread tx;
	private static LocalContext ctx;
	/**
	 * Taken at class load. Dump files older than this, minus 1 s, are ignored.
	 */
	private static long start = System.currentTimeMillis();

	@BeforeClass
	public static void setUp() throws Exception {
		LicensedAgent.settings("sigar_enabled", "true", "active_stack_enabled", "true", "active_stack_second", "2",
				"debug_cpu_enabled", "true", "debug_cpu_start_wait", "0", "debug_cpu_interval", "1000");
		LicensedAgent.start();
		// setUp waits on it, so the service is open before any test runs.
		final CountDownLatch started = new CountDownLatch(1);
		tx = new Thread() {
			public void run() {
				Object stat = TraceMain.startService("/long", null, null, null, null, null);
				ctx = (LocalContext) stat;
				started.countDown();
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
				// Reached after 60 s or when tearDown interrupts the sleep.
				TraceMain.endService(stat, null, null);
			}
		};
		tx.start();
		started.await();
	}

	@AfterClass
	public static void tearDown() {
		tx.interrupt();
	}

	@Test
	public void countersAreThisJvms() throws Exception {
		CounterPack1 first = arriving();
		// Spins until this thread has used 200000000 ns, which is 200 ms, more CPU. This backs the
		// cputime >= 200 check below.
		long cpu = ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() + 200000000L;
		while (ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime() < cpu)
			Math.sqrt(cpu);
		// Two collections make gc_count at least 2 in the next pack.
		System.gc();
		System.gc();
		CounterPack1 p = arriving();
		assertTrue(p.time > first.time);

		Runtime rt = Runtime.getRuntime();
		// heap_tot is compared with maxMemory / 1024, so it is in units of 1024 bytes.
		assertTrue(p.heap_use > 0 && p.heap_use <= p.heap_tot && p.heap_tot <= rt.maxMemory() / 1024);
		assertTrue(p.gc_count >= 2);
		assertTrue(p.gc_time >= 0);
		assertTrue(p.cputime >= 200 && p.cputime <= p.duration * 1000L * rt.availableProcessors());
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		// Allows a drift of 5, since threads start and stop between the pack and this read.
		assertTrue(Math.abs(p.thread_count - tmb.getThreadCount()) <= 5);
		assertTrue(p.thread_daemon < p.thread_count && p.thread_count <= p.thread_peak_count);
		assertTrue(p.thread_total_started <= tmb.getTotalStartedThreadCount());
		assertEquals(1, p.active_tx_count);
		// The one open service must fall in slice 1 or 2, never in slice 0.
		assertEquals(0, p.active_tx_slice[0]);
		assertEquals(1, p.active_tx_slice[1] + p.active_tx_slice[2]);
	}

	@Test
	public void longTransactionGivesActiveStack() throws Exception {
		// Waits up to 6 s for the dump. The settings ask for one every 2 s.
		ActiveStackPack1 s = LicensedAgent.await(ActiveStackPack1.class, seen, 6000).get(0);
		assertEquals(ctx.context.txid, s.profile_seq);
		assertEquals(HashUtil.hash("/long"), s.service);
		// The thread is still asleep, so its stack now should match the one dumped. The hash
		// expected is the XOR of every element's hashCode.
		StackTraceElement[] se = tx.getStackTrace();
		int[] hashes = new int[se.length];
		int xor = 0;
		for (int i = 0; i < se.length; i++)
			xor ^= hashes[i] = se[i].hashCode();
		assertArrayEquals(hashes, s.callstack);
		assertEquals(xor, s.callstack_hash);
	}

	@Test
	public void cpuDumpNamesThisJvmsThreads() throws Exception {
		File dir = new File(System.getProperty("valvadex.home"), "dump");
		// Matches dump rows of the form id:name:cpu ... delta ...
		Pattern row = Pattern.compile("(?m)^(\\d+):(.*):cpu \\S+delta \\S+$");
		long until = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < until) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().startsWith("valvadex.cpu.") && files[i].lastModified() >= start - 1000) {
					Matcher m = row.matcher(FileUtil.load(files[i], "UTF-8"));
					while (m.find()) {
						// Passes when a live thread with the parsed id has the name in the same
						// row.
						ThreadInfo t = ManagementFactory.getThreadMXBean().getThreadInfo(Long.parseLong(m.group(1)));
						if (t != null && t.getThreadName().equals(m.group(2)))
							return;
					}
				}
			}
			Thread.sleep(200);
		}
		fail("no CPU dump in " + dir);
	}

	@Test
	public void sigarLoadsOnceFromLib1() throws Exception {
		// Runs only on Linux amd64, the one platform whose library lib1 is expected to hold.
		Assume.assumeTrue("amd64".equals(System.getProperty("os.arch")) && "Linux".equals(System.getProperty("os.name")));
		// the counter thread made its Sigar first
		LicensedAgent.await(CounterPack1.class, seen, 15000);
		File lib1 = new File("target/lib1");
		assertTrue(new File(lib1, "libsigar-amd64-linux-1.6.4.so").isFile());
		ClassLoader loader = LoaderManager.getSigarLoader("lib1");
		ISigar sigar = SigarFactory.create();
		assertEquals("valvadex.xtra.sigar.SigarMain", sigar.getClass().getName());
		// Both the first and a second create use the lib1 loader.
		assertSame(loader, sigar.getClass().getClassLoader());
		assertSame(loader, SigarFactory.create().getClass().getClassLoader());
		// measured through the native library; the fallback answers 0
		assertTrue(sigar.mem() + sigar.disk(".") > 0);
	}

	/** The next counter pack to arrive. */
	private static CounterPack1 arriving() throws Exception {
		// Counts the packs already seen, then polls every 100 ms for up to 15 s and returns the
		// newest pack once one more arrives.
		int known = LicensedAgent.await(CounterPack1.class, seen, 0).size();
		long until = System.currentTimeMillis() + 15000;
		while (true) {
			List<CounterPack1> all = LicensedAgent.await(CounterPack1.class, seen, 0);
			if (all.size() > known)
				return all.get(all.size() - 1);
			assertTrue("no counter pack", System.currentTimeMillis() < until);
			Thread.sleep(100);
		}
	}
}
