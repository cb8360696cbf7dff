package valvadex.util;

/**
 * Caches the result of exec and runs it again when the result is older than interval.
 * A failing run gives the default value.
 */
public class DeferedRun<T> {
	public interface Exec<T> {
		T call();
	}

	private final Exec<T> exec;
	private final long interval;
	private final T defaultValue;
	private T value;
	private long last;
	private boolean done;

	public DeferedRun(Exec<T> exec, long interval, T defaultValue) {
		this.exec = exec;
		this.interval = interval;
		this.defaultValue = defaultValue;
	}

	public synchronized T call() {
		long now = System.currentTimeMillis();
		if (!done || now - last >= interval) {
			try {
				value = exec.call();
			} catch (Throwable t) {
				value = defaultValue;
			}
			last = now;
			done = true;
		}
		return value;
	}
}
