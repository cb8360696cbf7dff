/*
 * Runs an embedded Jetty server with the licensed agent loaded, sends it requests, and checks what
 * the agent reports. It expects one ProfilePack per dynamic request, including one behind a filter
 * and one the throttle rejects, and none for a static file. After that it expects the stat tables
 * and BSM records that follow once they are flushed. start sets the agent settings before the
 * agent and Jetty start, so the hooks and the throttle apply from the first request. A second test
 * calls DataBSMAgent.traceBsm from four threads at once and counts every record that is sent.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.data.DataBSMAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.*;
import valvadex.lang.pack.StatTransactionPack.TransactionRec;
import valvadex.io.DataInputX;
import valvadex.lang.pack.bsm.BsmRecord;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.lang.service.WasTransaction;
import valvadex.test.LicensedAgent;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;

/**
 * Servlets and a filter on Jetty, hooked by the real transformer (so outside valvadex/, which it
 * skips), behind the licence check.
 */
public class HttpServiceTest {
	/**
	 * Shared by every test and stopped once in stop.
	 */
	static Server server;
	/**
	 * The connector's port is read after start, because it binds to a port it picks itself.
	 */
	static int port;

	public static class Ok extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			res.getWriter().print("ok");
		}
	}

	/**
	 * Always throws, so Jetty answers 500 and the test expects the transaction to carry an error.
	 */
	public static class Boom extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse res) {
			throw new IllegalStateException("boom");
		}
	}

	/**
	 * Only passes the request on, so /f/ok runs a filter before its servlet and must still give
	 * exactly one transaction.
	 */
	public static class Stamp implements Filter {
		public void init(FilterConfig c) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
			chain.doFilter(req, res);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Must come before LicensedAgent.start. The test expects /blocked to answer 200 with the
		// body "go away" instead of the servlet's "ok".
		LicensedAgent.settings("profile_basetime", "0", "bsm_enabled", "true", "throttle_enabled", "true",
				"throttle_blocking_url", "/blocked", "throttle_blocked_message", "go away");
		LicensedAgent.start();
		// The stylesheet written here is served by DefaultServlet at "/" as the static request,
		// which must produce no transaction.
		File www = new File(System.getProperty("valvadex.home"), "www");
		www.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(www, "s.css"));
		out.write("body{}".getBytes());
		out.close();

		server = new Server();
		ServerConnector c = new ServerConnector(server);
		// Bound to loopback, so every transaction's ipaddr is expected to equal 127.0.0.1.
		c.setHost("127.0.0.1");
		server.addConnector(c);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setResourceBase(www.getPath());
		ctx.addServlet(Ok.class, "/ok");
		ctx.addServlet(Ok.class, "/f/ok");
		ctx.addServlet(Ok.class, "/blocked");
		ctx.addServlet(Boom.class, "/boom");
		ctx.addServlet(DefaultServlet.class, "/");
		ctx.addFilter(Stamp.class, "/f/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(ctx);
		server.start();
		port = c.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Asserts the status, then reads the body. For 400 and above it reads getErrorStream, because
	 * HttpURLConnection's getInputStream throws on error codes. Each byte becomes one char, which
	 * is enough for these ASCII bodies.
	 */
	static String get(String path, int status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		assertEquals(path, status, con.getResponseCode());
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		StringBuilder sb = new StringBuilder();
		for (int b; (b = in.read()) >= 0;)
			sb.append((char) b);
		in.close();
		return sb.toString();
	}

	/**
	 * Matches profiles by the hash of the URI and returns null when none match. It fails on a
	 * second match, so a duplicate transaction is caught. Every transaction is cast to
	 * WasTransaction.
	 */
	static WasTransaction one(List<ProfilePack> profiles, String uri) {
		WasTransaction found = null;
		for (int i = 0; i < profiles.size(); i++) {
			WasTransaction tx = (WasTransaction) profiles.get(i).transaction;
			if (tx.service == HashUtil.hash(uri)) {
				assertNull("a second transaction for " + uri, found);
				found = tx;
			}
		}
		return found;
	}

	/**
	 * The first stat record whose hash is that of the URI, or null if there is none.
	 */
	static TransactionRec rec(StatTransactionPack p, String uri) {
		List<TransactionRec> recs = p.getRecords();
		for (int i = 0; i < recs.size(); i++) {
			if (recs.get(i).hash == HashUtil.hash(uri))
				return recs.get(i);
		}
		return null;
	}

	/**
	 * Each dynamic request is one transaction, also a servlet behind a filter and a rejected one;
	 * the static file has none; the stat tables and BSM follow.
	 */
	@Test
	public void requests() throws Exception {
		assertEquals("ok", get("/ok", 200));
		get("/boom", 500);
		assertEquals("ok", get("/f/ok", 200));
		assertEquals("body{}", get("/s.css", 200));
		assertEquals("go away", get("/blocked", 200));

		List<Pack> seen = new ArrayList<Pack>();
		// Polls up to 50 times at 100 ms until four profiles arrive: /ok, /boom, /f/ok and
		// /blocked.
		List<ProfilePack> profiles = LicensedAgent.await(ProfilePack.class, seen, 0);
		for (int i = 0; i < 50 && profiles.size() < 4; i++) {
			Thread.sleep(100);
			profiles = LicensedAgent.await(ProfilePack.class, seen, 0);
		}
		Thread.sleep(300); // a second end of one request would send by now
		profiles = LicensedAgent.await(ProfilePack.class, seen, 0);
		// Exactly four, so neither an extra profile for s.css nor a second one for any request
		// slipped in during the 300 ms wait.
		assertEquals(4, profiles.size());
		assertNull(one(profiles, "/s.css"));
		// Every request's context must have been removed when it ended.
		assertEquals(0, TraceContextManager.size());

		WasTransaction ok = one(profiles, "/ok");
		assertEquals(200, ok.status);
		assertEquals(0, ok.error);
		assertTrue(ok.elapsed >= 0 && ok.elapsed < 5000);
		assertEquals(IPUtil.toInt("127.0.0.1"), ok.ipaddr);
		WasTransaction boom = one(profiles, "/boom");
		assertEquals(500, boom.status);
		assertTrue(boom.error != 0);
		assertEquals(200, one(profiles, "/f/ok").status);
		assertNotNull(one(profiles, "/blocked"));

		// the stat tables, flushed as TimingSender does on its five-minute turn
		Class[] tables = { StatTranx.class, StatError.class, StatUserAgent.class, StatRemoteIp.class };
		// Calls each table's private send(long) on its singleton through reflection, so the test
		// need not wait for the timed flush.
		for (int i = 0; i < tables.length; i++) {
			Method send = tables[i].getDeclaredMethod("send", long.class);
			send.setAccessible(true);
			send.invoke(tables[i].getMethod("getInstance").invoke(null), System.currentTimeMillis());
		}
		StatTransactionPack st = LicensedAgent.await(StatTransactionPack.class, seen, 3000).get(0);
		assertEquals(1, rec(st, "/f/ok").count);
		assertEquals(1, rec(st, "/blocked").count);
		assertEquals(1, rec(st, "/boom").error);
		assertEquals(1, rec(st, "/boom").status500);
		assertNull(rec(st, "/s.css"));
		assertTrue(LicensedAgent.await(StatErrorPack.class, seen, 3000).get(0).record_count >= 1);
		assertEquals(4, LicensedAgent.await(StatRemoteIpPack.class, seen, 3000).get(0).iptable.get(ok.ipaddr));
		assertEquals(4, LicensedAgent.await(StatUserAgentPack.class, seen, 3000).get(0).userAgents.get(ok.userAgent));
		assertTrue(LicensedAgent.await(BsmRecordPack.class, seen, 8000).get(0).record_count >= 4);
	}

	/** Transactions that end on many threads at once while the BSM agent sends: each record goes once. */
	@Test(timeout = 60000)
	public void bsmRecordsOfConcurrentEndsAllSent() throws Exception {
		// A bare context is enough here, since only its service_hash is read by the records
		// counted below.
		final TraceContext ctx = new TraceContext() {
		};
		ctx.service_hash = HashUtil.hash("/bsm");
		// 4 threads times 25000 calls gives the 100000 records expected at the end.
		Thread[] t = new Thread[4];
		for (int i = 0; i < t.length; i++) {
			t[i] = new Thread() {
				public void run() {
					for (int k = 0; k < 25000; k++)
						DataBSMAgent.traceBsm(ctx);
				}
			};
			t[i].start();
		}
		for (int i = 0; i < t.length; i++)
			t[i].join();
		List<Pack> seen = new ArrayList<Pack>();
		int n = 0;
		// Polls every 200 ms for up to 10 s. n is reset and recounted each round over the packs
		// await returns, and each pack starts with a record count followed by that many records.
		for (long until = System.currentTimeMillis() + 10000; n < 100000 && System.currentTimeMillis() < until;) {
			Thread.sleep(200);
			n = 0;
			for (BsmRecordPack p : LicensedAgent.await(BsmRecordPack.class, seen, 0)) {
				DataInputX in = new DataInputX(p.records);
				for (long k = in.readDecimal(); k > 0; k--)
					n += new BsmRecord().read(in).url == ctx.service_hash ? 1 : 0;
			}
		}
		// Exactly 100000, so no record was lost and none was sent twice.
		assertEquals(100000, n);
	}
}
