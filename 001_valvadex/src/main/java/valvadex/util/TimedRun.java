package valvadex.util;

/**
 * isOk(interval) is true at most once per interval, the first call included.
 */
public class TimedRun {
	private long last;
	private boolean started;

	public synchronized boolean isOk(long interval) {
		long now = System.currentTimeMillis();
		if (started && now - last < interval)
			return false;
		started = true;
		last = now;
		return true;
	}
}
