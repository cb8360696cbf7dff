package valvadex.test;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import valvadex.TRACE;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.service.WasTransaction;

/**
 * Play 2.6 through the public API an application's filter calls (TRACE.start/end), the
 * xtra/valvadex.play2.jar that LoaderManager loads, and Play's own request and result.
 */
public class Play2TraceTest {
	@BeforeClass
	public static void setUp() throws Exception {
		LicensedAgent.start();
	}

	@Test
	public void requestIsOneProfileOfItsPath() throws Exception {
		Http.Request req = new Http.RequestBuilder().method("PUT").uri("http://127.0.0.1:9000/hello;v=1?x=1")
				.header("User-Agent", "probe").build();
		Object stat = TRACE.start(req);
		assertEquals("PUT", ((TraceMain.Stat) stat).ctx.http_method);
		Thread.sleep(20);
		Result res = Results.status(201);
		assertSame(res, TRACE.end(stat, res));

		WasTransaction t = (WasTransaction) LagomTraceTest.profile("/hello").transaction;
		assertEquals(201, t.status);
		assertTrue(t.elapsed >= 20);
		assertTrue(t.userAgent != 0);
	}

	@Test
	public void responseOnAnotherThreadKeepsTheRequestThreadsCpu() throws Exception {
		final Object stat = TRACE.start(new Http.RequestBuilder().uri("http://127.0.0.1:9000/later").build());
		Thread t = new Thread() {
			public void run() {
				TRACE.end(stat, Results.ok());
			}
		};
		t.start();
		t.join();
		WasTransaction tx = (WasTransaction) AppServiceTest.profile("/later").transaction;
		assertTrue(tx.cpuTime + " ms", tx.cpuTime >= 0 && tx.cpuTime < 1000);
		assertTrue(tx.malloc >= 0);
	}
}
