/*
 * Two threads each make a million calls into one meter while the test thread drains buckets; the
 * drained totals must equal the calls made.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The SQL and HTTP-call meters while request threads add to them and the counter task takes their
 * buckets meanwhile: every call lands in exactly one bucket.
 */
public class MetersTest {
	static final int THREADS = 2, CALLS = 1000000;

	@Test(timeout = 60000)
	public void sqlCallsAndFetchesAllCounted() throws Exception {
		final MeterSQL m = new MeterSQL();
		Thread[] t = start(new Runnable() {
			public void run() {
				for (int i = 0; i < CALLS; i++) {
					m.add(1, 2, i % 2 == 0);
					m.addFetch(1, 3, 1);
				}
			}
		});
		long count = 0, time = 0, error = 0, fetch = 0;
		// last is read before the drain, so one more drain runs after both threads have ended and
		// catches their final adds.
		for (boolean last = false; !last;) {
			last = !alive(t);
			MeterSQL.Bucket b = m.getBucketReset();
			count += b.count;
			time += b.time;
			error += b.error;
			fetch += b.fetch_count;
		}
		// There are 2,000,000 calls: time 2 each gives 4,000,000, an error on every even i gives
		// 1,000,000, and fetch 3 each gives 6,000,000.
		assertEquals(THREADS * CALLS, count);
		assertEquals(2L * THREADS * CALLS, time);
		assertEquals(THREADS * CALLS / 2, error);
		assertEquals(3L * THREADS * CALLS, fetch);
	}

	@Test(timeout = 60000)
	public void httpCallsAllCounted() throws Exception {
		final MeterHTTPC m = new MeterHTTPC();
		Thread[] t = start(new Runnable() {
			public void run() {
				for (int i = 0; i < CALLS; i++)
					m.add(1, false);
			}
		});
		long count = 0;
		for (boolean last = false; !last;) {
			last = !alive(t);
			count += m.getBucketReset().count;
		}
		assertEquals(THREADS * CALLS, count);
	}

	/**
	 * Starts THREADS threads that share one Runnable and therefore one meter.
	 */
	static Thread[] start(Runnable r) {
		Thread[] t = new Thread[THREADS];
		for (int i = 0; i < THREADS; i++) {
			t[i] = new Thread(r);
			t[i].start();
		}
		return t;
	}

	static boolean alive(Thread[] t) {
		for (int i = 0; i < t.length; i++) {
			if (t[i].isAlive())
				return true;
		}
		return false;
	}
}
