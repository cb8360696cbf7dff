/*
 * Starts a JDK HttpServer on loopback. It stores each request's headers by path and, after a 20 ms
 * pause, answers 200, or 404 for paths under /missing. The Tx methods, which the settings make
 * services, make outgoing calls against it through HttpURLConnection, Apache HttpClient and
 * Spring's RestTemplate, and also open a socket, write and read a file, and run a Callable on a
 * pool thread. Each test runs one Tx method, then uses profile and httpc to find the steps it
 * expects in the ProfilePacks the agent sent. All tests share one seen list.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.AsyncRunner;
import valvadex.io.DataInputX;
import valvadex.lang.pack.*;
import valvadex.lang.step.*;
import valvadex.test.LicensedAgent;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

/**
 * Outgoing HTTP calls of the three client kinds against a local server, a socket connect and
 * file opens, and a Callable run on a pool thread, each inside a hooked service. Not under
 * valvadex/, which the agent leaves alone.
 */
public class HttpcTraceTest {
	/**
	 * Shared by every test's await calls.
	 */
	static final List<Pack> seen = new ArrayList<Pack>();
	/**
	 * Concurrent because the server's handler writes it on its own threads while the tests read
	 * it.
	 */
	static final Map<String, Headers> heard = new ConcurrentHashMap<String, Headers>();
	static HttpServer server;
	static String base;

	@BeforeClass
	public static void setUp() throws Exception {
		// The future prefix also covers Job, so a Job made inside a Tx service is hooked.
		LicensedAgent.settings("hook_service_patterns", "app.HttpcTraceTest$Tx.*", "hook_future_prefix",
				"app.HttpcTraceTest$", "mtrace_rate", "100");
		LicensedAgent.start();
		// Port 0 lets the system choose a free port. base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				heard.put(path, ex.getRequestHeaders());
				try {
					// The pause makes every call take at least 20 ms, which checkCalls and the
					// stat test assert as lower bounds.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				// The length 2 matches the "ok" body written next.
				ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 2);
				ex.getResponseBody().write("ok".getBytes());
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// boot classes are hooked by the AsyncRunner's redefinition: load them, then wait for its queue
		new URL(base + "/warm").openConnection().getInputStream().close();
		final Object done = new Object();
		// done is held while the task is queued, so its notify cannot run before wait starts. Wait
		// returns when the queue reaches the task, or after 10 s.
		synchronized (done) {
			AsyncRunner.getInstance().add(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(10000);
		}
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	// the hooked services
	public static class Tx {
		public static void urlConnection() throws Exception {
			assertEquals(200, ((HttpURLConnection) new URL(base + "/juc/a?q=1").openConnection()).getResponseCode());
			// a POST connects in getOutputStream, where headers can still be added
			HttpURLConnection post = (HttpURLConnection) new URL(base + "/missing/juc").openConnection();
			post.setDoOutput(true);
			post.getOutputStream().write(1);
			assertEquals(404, post.getResponseCode());
		}

		public static void apache() throws Exception {
			CloseableHttpClient hc = HttpClients.createDefault();
			assertEquals(200, hc.execute(new HttpGet(base + "/apache/a")).getStatusLine().getStatusCode());
			assertEquals(404, hc.execute(new HttpGet(base + "/missing/apache")).getStatusLine().getStatusCode());
			hc.close();
		}

		public static void spring() throws Exception {
			RestTemplate rest = new RestTemplate();
			assertEquals("ok", rest.getForObject(base + "/spring/a", String.class));
			try {
				// RestTemplate turns the 404 into HttpClientErrorException. fail guards against it
				// returning normally.
				rest.getForObject(base + "/missing/spring", String.class);
				fail();
			} catch (HttpClientErrorException e) {
			}
		}

		public static void io(File file) throws Exception {
			new Socket("127.0.0.1", server.getAddress().getPort()).close();
			// Writing opens the file before reading does, which socketAndFiles checks as "[write,
			// read]".
			new FileOutputStream(file).close();
			new FileInputStream(file).close();
		}

		public static void pool(ExecutorService ex) throws Exception {
			// Job runs on the pool's thread, yet its call must land in this transaction's profile,
			// which callableJoinsTheTransaction looks up by "/job/a".
			assertEquals("200", ex.submit(new Job()).get());
			// run on the transaction's own thread, the task leaves its context in place
			((Callable<String>) new Job()).call();
			assertNotNull(TraceContextManager.getLocalContext());
		}
	}

	// hooked by hook_future_prefix: made in the transaction, called on the pool's thread
	static class Job implements Callable<String> {
		public String call() throws Exception {
			return String.valueOf(((HttpURLConnection) new URL(base + "/job/a").openConnection()).getResponseCode());
		}
	}

	// the steps of the profile that holds a call to this URL or a message of this text
	static Step[] profile(String key) throws Exception {
		// Polls for up to 5 s, each round waiting up to 500 ms in await. It returns the steps of
		// the first profile holding a MessageStep whose text is key, or an HttpcStepX whose url is
		// key's hash. Otherwise it fails.
		long until = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < until) {
			for (ProfilePack p : LicensedAgent.await(ProfilePack.class, seen, 500)) {
				Step[] steps = Step.toObjects(p.profile);
				for (int i = 0; i < steps.length; i++) {
					if (steps[i] instanceof MessageStep && key.equals(((MessageStep) steps[i]).desc))
						return steps;
				}
				if (httpc(steps, HashUtil.hash(key)) != null)
					return steps;
			}
			Thread.sleep(100);
		}
		fail("no profile with " + key);
		return null;
	}

	/**
	 * The first HTTP-call step with this URL hash, or null.
	 */
	static HttpcStepX httpc(Step[] steps, int url) {
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof HttpcStepX && ((HttpcStepX) steps[i]).url == url)
				return (HttpcStepX) steps[i];
		}
		return null;
	}

	// one step per call, to the server, the 404 an error, both carrying the caller and callee ids
	static void checkCalls(String kind, int status404) throws Exception {
		Step[] steps = profile("/" + kind + "/a");
		int n = 0;
		for (int i = 0; i < steps.length; i++)
			n += steps[i] instanceof HttpcStepX ? 1 : 0;
		// Exactly two call steps: the 200 and the 404.
		assertEquals(2, n);
		HttpcStepX ok = httpc(steps, HashUtil.hash("/" + kind + "/a"));
		HttpcStepX bad = httpc(steps, HashUtil.hash("/missing/" + kind));
		assertEquals(HashUtil.hash("127.0.0.1"), ok.host);
		assertEquals(server.getAddress().getPort(), ok.port);
		assertEquals(200, ok.status);
		assertEquals(0, ok.error);
		// At least 20 ms because of the server's pause.
		assertTrue(ok.elapsed >= 20);
		assertEquals(status404, bad.status);
		assertTrue(bad.error != 0);
		Headers h = heard.get("/" + kind + "/a");
		// The server saw the ids the agent added. The callee header equals the step's callee
		// written by Hexa32.toString32, for both calls.
		assertNotNull(h.getFirst("X-ValvaDex-MTrace-Caller"));
		assertEquals(Hexa32.toString32(ok.callee), h.getFirst("X-ValvaDex-MTrace-Callee"));
		assertEquals(Hexa32.toString32(bad.callee), heard.get("/missing/" + kind).getFirst("X-ValvaDex-MTrace-Callee"));
	}

	@Test
	public void httpUrlConnection() throws Exception {
		Tx.urlConnection();
		// the 404 is thrown by getInputStream inside getResponseCode: an error with no status
		checkCalls("juc", 0);
	}

	@Test
	public void apacheHttpClientAndStat() throws Exception {
		Tx.apache();
		checkCalls("apache", 404);
		// Flushes StatHttpc at once by calling its private send through reflection.
		Method send = StatHttpc.class.getDeclaredMethod("send", long.class);
		send.setAccessible(true);
		send.invoke(StatHttpc.getInstance(), System.currentTimeMillis());
		int url = HashUtil.hash("/apache/a");
		long[] rec = null;
		for (StatHttpcPack p : LicensedAgent.await(StatHttpcPack.class, seen, 3000)) {
			DataInputX in = new DataInputX(p.records);
			// The block starts with a short record count.
			for (int i = in.readShort(); i > 0; i--) {
				// url, host, port, count, error, time_sum, time_std, min, max
				long[] r = { in.readInt(), in.readInt(), in.readDecimal(), in.readDecimal(), in.readDecimal(),
						in.readDecimal(), in.readDecimal(), in.readDecimal(), in.readDecimal() };
				if (r[0] == url)
					rec = r;
			}
		}
		assertEquals(server.getAddress().getPort(), rec[2]);
		// One call and no error. The 404 went to /missing/apache, which is a separate record.
		assertEquals(1, rec[3]);
		assertEquals(0, rec[4]);
		// With a single call the time sum equals the minimum, and it is at least the server's 20
		// ms.
		assertTrue(rec[5] >= 20 && rec[5] < 5000 && rec[5] == rec[7]);
	}

	@Test
	public void springRestTemplate() throws Exception {
		Tx.spring();
		checkCalls("spring", 404);
	}

	@Test
	public void socketAndFiles() throws Exception {
		File file = File.createTempFile("t9file", ".txt");
		file.deleteOnExit();
		Tx.io(file);
		// The profile is found through the MessageStep whose text is the file's path.
		Step[] steps = profile(file.getPath());
		SocketStep sock = null;
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof SocketStep)
				sock = (SocketStep) steps[i];
			if (steps[i] instanceof MessageStep && file.getPath().equals(((MessageStep) steps[i]).desc))
				files.add(((MessageStep) steps[i]).hash == HashUtil.hash("FileReadOpen") ? "read" : "write");
		}
		assertEquals("127.0.0.1", InetAddress.getByAddress(sock.ipaddr).getHostAddress());
		assertEquals(server.getAddress().getPort(), sock.port);
		assertEquals("[write, read]", files.toString());
	}

	@Test
	public void callableJoinsTheTransaction() throws Exception {
		// One thread only, so the later Runnable runs on the very thread that ran Job.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Tx.pool(ex);
		profile("/job/a");
		// and the pool's thread lets go of it after the call
		final TraceContext[] left = { null };
		// Reads that thread's context after Job has finished, and expects null, so the thread no
		// longer carries the transaction.
		ex.submit(new Runnable() {
			public void run() {
				left[0] = TraceContextManager.getLocalContext();
			}
		}).get();
		ex.shutdown();
		assertNull(left[0]);
	}
}
