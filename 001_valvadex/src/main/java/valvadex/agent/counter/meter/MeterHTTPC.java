/*
 * Adds HTTP-call count, total elapsed time and errors into one bucket; getBucketReset swaps in a
 * new bucket and returns the filled one, and both are synchronized so no add falls between them.
 */
package valvadex.agent.counter.meter;

public class MeterHTTPC {
	private static MeterHTTPC inst = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public long time;
		public int error;
	}

	Bucket bucket = new Bucket();

	public synchronized void add(int elapsed, boolean err) {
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
}
