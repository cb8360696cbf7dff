package valvadex.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bounded queue: put never blocks (drops when full), get waits.
 */
public class RequestQueue<T> {
	private final ArrayBlockingQueue<T> queue;

	public RequestQueue(int capacity) {
		queue = new ArrayBlockingQueue<T>(capacity);
	}

	public boolean put(T o) {
		return queue.offer(o);
	}

	public T get() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	// null on timeout
	public T get(long timeout) {
		try {
			return queue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
