/*
 * Adds service count, total elapsed time, errors and a HitMapPack1 hit map into one shared bucket.
 * Unlike the swapping meters, this bucket is never replaced: callers read it through getBucket and
 * clear it with Bucket.reset.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.lang.pack.HitMapPack1;

public class MeterService {
	private static MeterService inst = new MeterService();

	public static MeterService getInstance() {
		return inst;
	}

	public static class Bucket {
		public HitMapPack1 hitmap = new HitMapPack1();
		public int count;
		public long timesum;
		public int error;

		public void reset() {
			this.count = 0;
			this.timesum = 0;
			this.error = 0;
			hitmap = new HitMapPack1();
		}
	}

	Configure conf = Configure.getInstance();
	Bucket bucket = new Bucket();

	public synchronized void add(int serviceHash, int elapsed, boolean err, int status, boolean xsql) {
		// Negative elapsed is clamped to 0 before it reaches timesum and the hit map.
		if (elapsed < 0)
			elapsed = 0;
		Bucket b = bucket;
		b.count++;
		b.timesum += elapsed;
		b.hitmap.add(elapsed, err);
		if (err) {
			b.error++;
		}
	}

	/**
	 * Async completions feed only the hit map; count, timesum and error are unchanged.
	 */
	public synchronized void addAsync(int elapsed, boolean err) {
		if (elapsed < 0)
			elapsed = 0;
		Bucket b = bucket;
		b.hitmap.add(elapsed, err);
	}

	/**
	 * Returns the live bucket, not a copy, so later adds keep changing what the caller holds.
	 */
	public Bucket getBucket() {
		return bucket;
	}
}
