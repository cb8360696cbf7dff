/*
 * Starts the licensed agent with Shop's order, split and view as services and price and tax as
 * methods. Each test calls Shop, then reads back the ProfilePack of that call by service hash to
 * check its steps, nesting, messages and error. profile collects packs into the static seen list
 * and removes the one it returns. So each call consumes one profile, and a service run twice is
 * read by calling profile twice, oldest first.
 */
package valvadex.test;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import shop.Shop;
import valvadex.TRACE;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.AppTransaction;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * App services and methods named in the settings, through the real transformer: each service call
 * is one AppTransaction whose steps hold the methods it ran.
 */
public class AppServiceTest {
	private static List<Pack> seen = new ArrayList<Pack>();

	@BeforeClass
	public static void setUp() throws Exception {
		LicensedAgent.settings("hook_service_patterns", "shop.Shop.order,shop.Shop.split,shop.Shop.view",
				"hook_method_patterns", "shop.Shop.price,shop.Shop.tax", "trace_auto_transaction_enabled", "true",
				"profile_basetime", "0");
		LicensedAgent.start();
	}

	@Test
	public void serviceHoldsNestedMethodsAndItsError() throws Exception {
		// 33 = 3 * 10 from price plus tax(30) = 3.
		assertEquals(33, new Shop().order(3));
		ProfilePack p = profile("shop.Shop.order(I)I");
		assertTrue(p.transaction instanceof AppTransaction);
		assertEquals(0, p.transaction.error);
		MethodStepX price = (MethodStepX) step(p, "shop.Shop.price(I)I");
		MethodStepX tax = (MethodStepX) step(p, "shop.Shop.tax(I)I");
		// price sleeps 20 ms.
		assertTrue(price.elapsed >= 20);
		// tax ran inside price, so its parent is price's step index.
		assertEquals(price.index, tax.parent);
		assertEquals("order 3", ((MessageStep) step(p, "note")).desc);

		try {
			new Shop().order(-1);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("negative -1", e.getMessage());
		}
		// The second order profile, the one from the -1 call, which threw.
		assertTrue(profile("shop.Shop.order(I)I").transaction.error != 0);
	}

	@Test
	public void methodOutsideTransactionOpensOne() throws Exception {
		// 50 / 10 = 5. This call runs outside any service, and the test expects its own
		// AppTransaction.
		assertEquals(5, Shop.tax(50));
		assertTrue(profile("shop.Shop.tax(I)I").transaction instanceof AppTransaction);
	}

	@Test
	public void jumpedContextCollectsOtherThreadsSteps() throws Exception {
		// tax(40) = 4, computed on the thread that was given the jumped context.
		assertEquals(4, new Shop().split(40));
		assertNotNull(step(profile("shop.Shop.split(I)I"), "shop.Shop.tax(I)I"));
		// outside a transaction there is nothing to carry
		TRACE.set(TRACE.jump());
	}

	@Test
	public void jspPageAndSpringHandlerError() throws Exception {
		new Shop().view("/cart.jsp");
		ProfilePack p = profile("shop.Shop.view(Ljava/lang/String;)V");
		assertEquals("/cart.jsp", ((MessageStep) step(p, "JSP")).desc);
		assertTrue(p.transaction.error != 0);
	}

	/** The next profile of this service the agent sent. */
	static ProfilePack profile(String service) throws Exception {
		int hash = HashUtil.hash(service);
		long until = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < until) {
			seen.addAll(LicensedAgent.packs());
			for (int i = 0; i < seen.size(); i++) {
				// Removed so later calls do not return the same pack again.
				if (seen.get(i) instanceof ProfilePack && ((ProfilePack) seen.get(i)).transaction.service == hash)
					return (ProfilePack) seen.remove(i);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no profile of " + service);
	}

	/** The first method or message step of this name, or null. */
	static Step step(ProfilePack p, String name) {
		// Method and message steps are both matched by the hash of the name, and the first match
		// in step order wins.
		int hash = HashUtil.hash(name);
		Step[] steps = Step.toObjects(p.profile);
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof MethodStepX && ((MethodStepX) steps[i]).hash == hash
					|| steps[i] instanceof MessageStep && ((MessageStep) steps[i]).hash == hash)
				return steps[i];
		}
		return null;
	}
}
