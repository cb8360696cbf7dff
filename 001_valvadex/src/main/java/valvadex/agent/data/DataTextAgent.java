/*
 * Gathers text records (type, hash, text) from across the agent and batches them on one daemon
 * thread, shipping them as TextPack via DataPackSender. Each HashedData category enqueues a hash
 * only once until its bounded set drops it or reset clears it. run drains the queue every second
 * and flushes at 100 KB, or every 5 s once a connection exists. A day change or a text_reset
 * change flushes, clears every sent set and resets SQL and JDBC URL tracking so texts are re-sent.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.net.TcpSession;
import valvadex.agent.trace.JdbcUrls;
import valvadex.agent.trace.TraceSQL;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;

public class DataTextAgent extends Thread {
	private static DataTextAgent instance = null;

	/**
	 * Lazily creates and starts the single daemon thread; synchronized so concurrent first callers
	 * share one instance.
	 */
	public synchronized static DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Hands records from any calling thread to the run loop, holding up to 100 of them.
	 */
	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(100);

	public void add(byte type, int hash, String text) {
		queue.put(new TextPack.TextRec(type, hash, text));
	}

	TextPack bufferPack = new TextPack();

	/**
	 * Total characters of text in bufferPack, compared with BUFFERED_MAX (102400) to force a
	 * flush.
	 */
	int bufferedLength = 0;
	final static int BUFFERED_MAX = 100 * 1024;

	public void reset() {
		DBC.sent.clear();
		METHOD.sent.clear();
		HTTPC_HOST.sent.clear();
		HTTPC_URL.sent.clear();
		ERROR.sent.clear();
		SERVICE.sent.clear();
		SQL.sent.clear();
		MESSAGE.sent.clear();
		USERAGENT.sent.clear();
		REFERER.sent.clear();
		STACK.sent.clear();
		LOGIN.sent.clear();
	}

	private long getDate(long now) {
		// Whole days since the time origin, e.g. 86,400,000 ms gives day 1; a change in this value
		// triggers the daily reset.
		return now / (3600 * 24 * 1000);
	}

	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_date = getDate(DateUtil.now());
		while (true) {
			// Waits at most 1000 ms, so the timer and day checks below run about once a second
			// even with no records.
			TextPack.TextRec r = queue.get(1000);
			try {
				if (r != null) {
					bufferPack.records.add(r);
					bufferedLength += r.text.length();
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}
				long now = DateUtil.now();
				// Until a connection has been seen, last_sent keeps moving forward, so buffered
				// data waits and the 5 s timer starts only after connecting.
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if (now - last_sent >= 5000) {
						send();
					}
				} else {
					last_sent = now;
				}
				long today = getDate(now);
				// Also fires when conf.text_reset is changed at runtime, forcing all texts to be
				// re-sent.
				if (last_date != today || text_reset != conf.text_reset) {
					last_date = today;
					text_reset = conf.text_reset;
					// Flushes before clearing the sent sets so buffered records are not lost.
					if (bufferedLength > 0) {
						send();
					}
					reset();
					TraceSQL.resetText();
					JdbcUrls.reset();
				}
			} catch (Throwable e) {
				// Errors are recorded in a system property and the loop continues, so the thread
				// keeps running.
				System.setProperty("valvadex.error.text", DateUtil.timestamp()
						+ " " + e);
			}
		}
	}

	long last_sent = DateUtil.now();

	private void send() {
		// The sent pack is replaced rather than cleared, so it is not touched after being handed
		// over.
		last_sent = DateUtil.now();
		DataPackSender.send(bufferPack);
		bufferPack = new TextPack();
		bufferedLength = 0;
	}

	/**
	 * Per-category dedup sets; the byte is the type sent with each record and the number caps how
	 * many hashes are remembered.
	 */
	public static HashedData<String> DBC = new HashedData<String>((byte) 3,
			1000);
	private static HashedData<String> METHOD = new HashedData<String>((byte) 6,
			5000);
	public static HashedData<String> HTTPC_URL = new HashedData<String>((byte) 4,
			2000);
	public static HashedData<String> HTTPC_HOST = new HashedData<String>((byte) 10,
			2000);
	public static HashedData<String> ERROR = new HashedData<String>((byte) 5,
			1000);
	public static HashedData<String> SERVICE = new HashedData<String>((byte) 1,
			2000);
	public static HashedData<String> SQL = new HashedData<String>((byte) 2,
			2000);
	public static HashedData<StackTraceElement> STACK = new HashedData<StackTraceElement>(
			(byte) 7, 20000);
	public static HashedData<String> MESSAGE = new HashedData<String>((byte) 11,
			2000);
	public static HashedData<String> USERAGENT = new HashedData<String>((byte) 9,
			1000);
	public static HashedData<String> REFERER = new HashedData<String>((byte) 8, 1000);

	public static HashedData<String> LOGIN = new HashedData<String>((byte) 18,
			1000);

	public static class HashedData<V> {
		private byte type;
		private final IntLinkedSet sent;

		public HashedData(byte type, int n) {
			this.type = type;
			sent = new IntLinkedSet().setMax(n);
		}

		/**
		 * Only the first sighting of a hash is enqueued; a later call with the same hash is
		 * ignored even if its text differs.
		 */
		public void add(int hash, V text) {
			if (!sent.contains(hash)) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text.toString());
			}
		}

	}

	/**
	 * Holds up to 10000 method names registered before any connection existed.
	 */
	public static IntKeyLinkedMap<String> keep_method_before_boot = new IntKeyLinkedMap<String>().setMax(10000);

	public static void addMethod(int fullname_hash, String fullname) {
		// A last_connected_time of 0 means no connection has been made yet.
		if (TcpSession.last_connected_time == 0) {
			keep_method_before_boot.put(fullname_hash, fullname);
		} else {
			METHOD.add(fullname_hash, fullname);
		}
	}

	public static void sendMethodAfterBoot() {
		if (keep_method_before_boot.size() == 0) {
			return;
		}
		Enumeration<IntKeyLinkedMap.IntKeyLinkedEntry<String>> en = keep_method_before_boot.entries();
		while (en.hasMoreElements()) {
			IntKeyLinkedMap.IntKeyLinkedEntry<String> m = en.nextElement();
			METHOD.add(m.getKey(), m.getValue());
		}
		// Cleared after replay; METHOD's own sent set keeps later duplicates out.
		keep_method_before_boot.clear();
	}

	/**
	 * Skips dedup: every call enqueues the text and returns its hash for the caller to reference.
	 */
	public static int send(byte type, String text) {
		int hash = HashUtil.hash(text);
		getInstance().add(type, hash, text);
		return hash;
	}

}
