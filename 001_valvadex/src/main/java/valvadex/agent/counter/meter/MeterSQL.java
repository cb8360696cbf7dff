/*
 * Adds SQL execution count, time and errors, plus fetch count and time, into one bucket;
 * getBucketReset swaps in a new bucket under the same lock, so each add lands in exactly one
 * returned bucket.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;

public class MeterSQL {
	private static MeterSQL inst = new MeterSQL();

	public static MeterSQL getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public long time;
		public int error;
		public long fetch_count;
		public long fetch_time;
	}

	Bucket bucket = new Bucket();
	Configure conf = Configure.getInstance();

	public synchronized void add(int dbc, int elapsed, boolean err) {
		Bucket b = bucket;
		b.count++;
		b.time += elapsed;
		if (err) {
			b.error++;
		}
	}

	public synchronized Bucket getBucketReset() {
		Bucket b = bucket;
		bucket = new Bucket();
		return b;
	}

	/**
	 * Fetch totals go into the current bucket and are cleared along with everything else at the
	 * next getBucketReset.
	 */
	public synchronized void addFetch(int dbc, int count, long time) {
		bucket.fetch_count += count;
		bucket.fetch_time += time;
	}
}
