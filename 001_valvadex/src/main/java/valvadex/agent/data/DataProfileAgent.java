/*
 * Folds each finished transaction into per-service statistics, then decides whether its step
 * profile is sent. sendProfile counts the remote IP and user agent unless mini mode is on. It then
 * adds counts, times, SQL, HTTP call, memory, CPU and status-class totals to the service record
 * from StatTranx. A sampling rule may return early. Otherwise, if profiling is enabled, the steps
 * are attached to the pack and handed to DataPackSender.
 */
package valvadex.agent.data;

import valvadex.agent.Configure;
import valvadex.agent.stat.StatRemoteIp;
import valvadex.agent.stat.StatTranx;
import valvadex.agent.stat.StatUserAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.service.Transaction;
import valvadex.lang.step.Step;

public class DataProfileAgent {
	private final static Configure conf = Configure.getInstance();

	/**
	 * Time the last rejected request's profile was let through; shared by all callers, it limits
	 * such profiles to about one per second.
	 */
	private static long last_reject;

	public static void sendProfile(TraceContext ctx, ProfilePack profile,
			boolean rejected) {
		if (!conf.mini_enabled) {
			StatRemoteIp.getInstance().incRemoteIp(ctx.remoteIp);
			StatUserAgent.getInstance().incUserAgent(ctx.userAgent);
		}

		Transaction transaction = profile.transaction;
		// getService may return null; then no statistics or sampling rule apply and the profile
		// goes straight to the send step.
		StatTransactionPack.TransactionRec stat = StatTranx.getInstance().getService(transaction.service);
		if (stat != null) {
			stat.count++;
			if (transaction.error != 0)
				stat.error++;
			// A negative elapsed time is clamped to zero so it cannot lower time_sum or time_min.
			if (transaction.elapsed < 0)
				transaction.elapsed = 0;

			stat.actived += ctx.profileActive; // 동시 요청 처리

			// 응답 시간
			stat.time_sum += transaction.elapsed;
			// Sum of squares kept beside time_sum; the cast makes the product long, so an elapsed
			// of 50000 (2.5e9 squared) does not overflow int.
			stat.time_std += ((long) transaction.elapsed * transaction.elapsed);
			if (transaction.elapsed < stat.time_min)
				stat.time_min = transaction.elapsed;
			if (transaction.elapsed > stat.time_max)
				stat.time_max = transaction.elapsed;

			// JDBC
			stat.sql_count += transaction.sqlCount;
			stat.sql_select += ctx.sql_select;
			stat.sql_insert += ctx.sql_insert;
			stat.sql_delete += ctx.sql_delete;
			stat.sql_update += ctx.sql_update;
			stat.sql_others += ctx.sql_others;
			stat.sql_time += transaction.sqlTime;
			stat.sql_fetch += ctx.rs_count;
			stat.sql_fetch_time += ctx.rs_time;
			stat.sql_commit_count += ctx.jdbc_commit;
			stat.sql_update_record += ctx.jdbc_update_record;

			// 링크
			stat.httpc_count += transaction.httpcCount;
			stat.httpc_time += transaction.httpcTime;

			// perf
			stat.malloc_sum += transaction.malloc;
			stat.cpu_sum += transaction.cpuTime;

			// 상태코드
			switch(ctx.status / 100) {
			case 2:
				stat.status200++;
				break;
			case 3:
				stat.status300++;
				break;
			case 4:
				stat.status400++;
				break;
			case 5:
				stat.status500++;
				break;
			}

			// 프로파일 적재 정책
			if (rejected) {
				long now = System.currentTimeMillis();
				// Within 1000 ms of the last let-through rejected profile, the statistics above
				// are kept but the profile is dropped.
				if (now < last_reject + 1000) {
					return;
				}
				last_reject = now;
			} else if (stat.profiled && ctx.profileActive == 0
					&& transaction.elapsed < conf.profile_basetime
					&& transaction.error == 0 && ctx.mtid == 0) {
				// Once a service has a profile, a request is skipped only if all hold: no
				// concurrent activity, elapsed under profile_basetime, no error and mtid 0. With
				// basetime 1000, a 300 ms clean request is skipped and a 1200 ms one is kept.
				return;
			}
			// The first request of each service record always passes the sampling rule; this flag
			// makes later ones subject to it.
			stat.profiled = true;
		}

		// 프로파일 전송
		if (conf.profile_enabled == false)
			return;

		Step[] steps = ctx.profile.getSteps();

		try {
			// Marks the transaction active when ctx.profileActive is positive.
			transaction.active = ctx.profileActive > 0;

			profile.setProfile(steps);
			DataPackSender.send(profile);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
