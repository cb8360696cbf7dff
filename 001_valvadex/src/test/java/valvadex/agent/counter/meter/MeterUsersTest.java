/*
 * Checks MeterUsers on a fresh users map capped at 70000. It covers eviction order when the map is
 * full, and checks that getRealtimeUsers drops stale entries while estimating the rest.
 */
package valvadex.agent.counter.meter;

import static org.junit.Assert.*;

import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.util.LongLongLinkedMap;

public class MeterUsersTest {

	private static LongLongLinkedMap fresh() {
		// Replaces the shared static map, so each test starts empty.
		return MeterUsers.users = new LongLongLinkedMap(1001, 1).setMax(70000);
	}

	@Test
	public void pastTheMaxTheLongestUnseenUserGoes() {
		LongLongLinkedMap users = fresh();
		for (long id = 1; id <= 70000; id++)
			MeterUsers.add(id);
		MeterUsers.add(1); // seen again: now the newest
		MeterUsers.addActive(3); // keeps its place
		MeterUsers.add(0); // no user
		MeterUsers.add(70001);
		// The two new ids evict 2 and then 3, the two oldest, because 1 moved to newest and 3 kept
		// its place.
		MeterUsers.add(70002);
		assertEquals(70000, users.size());
		assertTrue(users.containsKey(1));
		assertFalse(users.containsKey(2));
		assertFalse(users.containsKey(3));
		assertTrue(users.containsKey(4));
		assertTrue(users.containsKey(70002));
	}

	@Test
	public void oldUsersAreRemovedWhileCountingAndTheEstimateHoldsTheRest() {
		LongLongLinkedMap users = fresh();
		assertEquals(0, MeterUsers.getRealtimeUsers().cardinality());

		long gone = System.currentTimeMillis() - Configure.getInstance().realtime_user_thinktime_max - 1000;
		for (long id = 1; id <= 5000; id++) {
			if (id % 5 == 0)
				users.put(-id, gone);
			MeterUsers.add(id * 7919);
		}
		long n = MeterUsers.getRealtimeUsers().cardinality();
		assertEquals(5000, users.size());
		// the sketch has 1024 registers: about 3% standard error
		assertTrue("estimate " + n, Math.abs(n - 5000) < 400);

		users = fresh();
		for (long id = 1; id <= 100; id++)
			MeterUsers.add(id);
		n = MeterUsers.getRealtimeUsers().cardinality();
		// With only 100 users the estimate must come within 5 of the true count.
		assertTrue("estimate " + n, Math.abs(n - 100) <= 5);
	}
}
