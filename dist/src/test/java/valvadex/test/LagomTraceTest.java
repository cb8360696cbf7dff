package valvadex.test;

import static org.junit.Assert.*;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lightbend.lagom.internal.javadsl.client.JavadslClientServiceCallInvoker;
import com.lightbend.lagom.internal.javadsl.server.JavadslServiceRouter;
import com.lightbend.lagom.javadsl.api.security.ServicePrincipal;
import com.lightbend.lagom.javadsl.api.security.UserAgentHeaderFilter;
import com.lightbend.lagom.javadsl.api.transport.HeaderFilter;
import com.lightbend.lagom.javadsl.api.transport.Method;
import com.lightbend.lagom.javadsl.api.transport.RequestHeader;
import com.lightbend.lagom.javadsl.api.transport.ResponseHeader;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.WasTransaction;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IPUtil;

/**
 * Lagom through the hooked router and client invoker, the xtra/valvadex.lagom.jar that LoaderManager
 * loads, and Lagom's own request objects and default header filter.
 */
public class LagomTraceTest {
	static HeaderFilter filter = new UserAgentHeaderFilter();

	@BeforeClass
	public static void setUp() throws Exception {
		LicensedAgent.settings("http_remote_ip_header_key", "X-Forwarded-For");
		LicensedAgent.start();
	}

	@Test
	public void serverRequestIsOneProfileOfItsPath() throws Exception {
		RequestHeader req = RequestHeader.DEFAULT.withMethod(Method.POST)
				.withUri(URI.create("http://127.0.0.1:9000/api/hello/ann;v=1?x=1")).withHeader("User-Agent", "greeter")
				.withHeader("X-Forwarded-For", "10.1.2.3")
				.withHeader("X-ValvaDex-MTrace-Caller", Hexa32.toString32(111) + ",2," + Hexa32.toString32(222))
				.withHeader("X-ValvaDex-MTrace-Callee", Hexa32.toString32(333));
		JavadslServiceRouter router = new JavadslServiceRouter();
		RequestHeader in = router.headerFilterTransformServerRequest(filter, req);
		// Lagom goes on with the filter's result, tagged
		assertEquals("greeter", in.principal().get().getName());
		TraceContext ctx = TraceContextManager.getContext(Long.parseLong(in.getHeader("_wtap_ctx_").get()));
		assertEquals("POST", ctx.http_method);
		Thread.sleep(20);
		router.headerFilterTransformServerResponse(filter, ResponseHeader.OK.withStatus(201), in);

		WasTransaction t = (WasTransaction) profile("/api/hello/ann").transaction;
		assertEquals(201, t.status);
		assertTrue(t.elapsed >= 20);
		assertEquals(333, t.txid);
		assertEquals(111, t.mtid);
		assertEquals(2, t.mdepth);
		assertEquals(222, t.mcaller);
		assertEquals(IPUtil.toInt("10.1.2.3"), t.ipaddr);
		assertNull(TraceContextManager.getContext(ctx.tx_threading_id));
	}

	@Test
	public void clientCallKeepsTheFiltersHeaders() throws Exception {
		RequestHeader req = RequestHeader.DEFAULT.withUri(URI.create("http://127.0.0.1:9000/api/hello/bob"))
				.withPrincipal(ServicePrincipal.forServiceNamed("greeter"));
		JavadslClientServiceCallInvoker client = new JavadslClientServiceCallInvoker();
		RequestHeader out = client.headerFilterTransformClientRequest(filter, req);
		assertEquals("greeter", out.getHeader("User-Agent").get());
		assertEquals(200, client.headerFilterTransformClientResponse(filter, ResponseHeader.OK, out).status());
	}

	private static List<Pack> seen = new ArrayList<Pack>();

	/** The profile the agent sent for this service. */
	static ProfilePack profile(String service) throws Exception {
		List<ProfilePack> all = LicensedAgent.await(ProfilePack.class, seen, 5000);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).transaction.service == HashUtil.hash(service))
				return all.get(i);
		}
		throw new AssertionError("no profile of " + service + " in " + all.size());
	}
}
