package valvadex.util;

public class StopWatch {
	private final long start = System.currentTimeMillis();

	// elapsed ms since construction
	public long getTime() {
		return System.currentTimeMillis() - start;
	}
}
