package valvadex.test;

import static org.junit.Assert.*;
import static app.JdbcService.*;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import app.JdbcService;

import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.io.DataInputX;
import valvadex.lang.pack.*;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.step.Step;
import valvadex.util.HashUtil;

/**
 * JDBC through the real transformer and H2 in memory: statement steps in the profile, SQL
 * statistics, a leaked connection and the pool counts.
 */
public class JdbcTraceTest {
	static final List<Pack> seen = new ArrayList<Pack>();

	@BeforeClass
	public static void setUp() throws Exception {
		LicensedAgent.settings("hook_service_patterns", "app.JdbcService.*", "ds_update_interval", "0");
		LicensedAgent.start();
		Connection c = DriverManager.getConnection(URL);
		c.createStatement().execute("create table t8(id int primary key, name varchar(9))");
		c.createStatement().executeUpdate("insert into t8 values (1, 'a'), (2, 'b')");
		c.close();
	}

	static Map<Integer, SqlStepX> sqlSteps(ProfilePack p) {
		Map<Integer, SqlStepX> m = new HashMap<Integer, SqlStepX>();
		Step[] steps = Step.toObjects(p.profile);
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof SqlStepX)
				m.put(((SqlStepX) steps[i]).hash, (SqlStepX) steps[i]);
		}
		return m;
	}

	// waits up to timeout ms for this text to be sent with this hash
	static boolean text(int hash, String text, long timeout) throws Exception {
		long until = System.currentTimeMillis() + timeout;
		do {
			for (TextPack p : LicensedAgent.await(TextPack.class, seen, 0)) {
				for (TextPack.TextRec r : p.records) {
					if (r.hash == hash && text.equals(r.text))
						return true;
				}
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < until);
		return false;
	}

	// waits up to 5 s for the profile of this service
	static ProfilePack profile(String service) throws Exception {
		for (int i = 0; i < 50; i++) {
			for (ProfilePack p : LicensedAgent.await(ProfilePack.class, seen, 0)) {
				if (p.transaction.service == HashUtil.hash(service))
					return p;
			}
			Thread.sleep(100);
		}
		return null;
	}

	// the stat windows are five minutes: send the current one as the timer would
	static void flush(Object stat) throws Exception {
		Method m = stat.getClass().getDeclaredMethod("send", long.class);
		m.setAccessible(true);
		m.invoke(stat, System.currentTimeMillis());
	}

	// records of a StatSqlPack (2 ints, 10 decimals) or a StatErrorPack (3 ints, 2 decimals)
	static List<long[]> records(byte[] b, int ints, int n) {
		DataInputX in = new DataInputX(b);
		List<long[]> list = new ArrayList<long[]>();
		try {
			for (int i = in.readShort(); i > 0; i--) {
				long[] r = new long[n];
				for (int k = 0; k < n; k++)
					r[k] = k < ints ? in.readInt() : in.readDecimal();
				list.add(r);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	@Test
	public void statementsBecomeSqlSteps() throws Exception {
		JdbcService.sql();
		ProfilePack prof = profile("app.JdbcService.sql()V");
		assertNotNull(prof);
		Map<Integer, SqlStepX> steps = sqlSteps(prof);
		SqlStepX sel = steps.get(HashUtil.hash(SELECT));
		SqlStepX upd = steps.get(HashUtil.hash(UPDATE));
		SqlStepX bad = steps.get(HashUtil.hash(BAD));
		assertEquals("0,'x'", sel.param);
		assertEquals(2, sel.fetch);
		assertEquals(0, sel.error);
		assertTrue(sel.elapsed >= 0 && sel.dbc != 0);
		assertEquals(1, upd.updated);
		assertNull(upd.param);
		assertTrue(bad.error != 0);
		assertEquals(bad.error, prof.transaction.error);
		assertEquals(3, prof.transaction.sqlCount);
		assertTrue(text(sel.hash, SELECT, 8000) && text(upd.hash, UPDATE, 0) && text(bad.hash, BAD, 0));

		flush(StatSql.getInstance());
		long[] rec = null;
		for (StatSqlPack p : LicensedAgent.await(StatSqlPack.class, seen, 3000)) {
			for (long[] r : records(p.records, 2, 12)) {
				if (r[1] == sel.hash)
					rec = r;
			}
		}
		// dbc, sql, total, error, actived, time_sum, time_std, min, max, fetch, fetch_time, update
		assertEquals(sel.dbc, rec[0]);
		assertEquals(1, rec[2]);
		assertEquals(2, rec[9]);
	}

	@Test
	public void unclosedConnectionIsReported() throws Exception {
		JdbcService.leak();
		int service = HashUtil.hash("app.JdbcService.leak()V");
		String name = "valvadex.agent.error.CONNECTION_NOT_CLOSE";
		boolean found = false;
		for (int i = 0; i < 40 && !found; i++) {
			System.gc();
			System.runFinalization();
			found = text(HashUtil.hash(name), name, 250);
		}
		assertTrue(found);
		flush(StatError.getInstance());
		boolean rec = false;
		for (StatErrorPack p : LicensedAgent.await(StatErrorPack.class, seen, 3000)) {
			for (long[] r : records(p.records, 3, 5)) {
				rec |= r[0] == HashUtil.hash(name) && r[1] == service;
			}
		}
		assertTrue(rec);
	}

	@Test
	public void updateAfterACommitReleasedWithoutOneIsReported() throws Exception {
		JdbcService.uncommitted();
		String name = "valvadex.agent.error.NOT_COMMITED_RELEASE";
		assertTrue(text(HashUtil.hash(name), name, 8000));
	}

	@Test
	public void poolCountsInCounterPack() throws Exception {
		HikariConfig hc = new HikariConfig();
		hc.setJdbcUrl(URL);
		hc.setMaximumPoolSize(3);
		hc.setMinimumIdle(3);
		HikariDataSource ds = new HikariDataSource(hc);
		Connection c = ds.getConnection();
		int hash = HashUtil.hash("com.zaxxer.hikari.pool.HikariPool");
		try {
			long until = System.currentTimeMillis() + 15000;
			int active = -1, idle = -1;
			while ((active != 1 || idle != 2) && System.currentTimeMillis() < until) {
				List<CounterPack1> packs = LicensedAgent.await(CounterPack1.class, seen, 100);
				CounterPack1 p = packs.isEmpty() ? null : packs.get(packs.size() - 1);
				if (p != null && p.db_num_active != null) {
					active = p.db_num_active.get(hash);
					idle = p.db_num_idle.get(hash);
				}
				Thread.sleep(200);
			}
			assertEquals(1, active);
			assertEquals(2, idle);
		} finally {
			c.close();
			ds.close();
		}
	}

	@Test
	public void failedOpenIsTheTransactionError() throws Exception {
		HikariConfig hc = new HikariConfig();
		hc.setJdbcUrl(URL);
		HikariDataSource ds = new HikariDataSource(hc);
		ds.close();
		// a closed pool throws a plain java.sql.SQLException
		JdbcService.open(ds);
		ProfilePack prof = profile("app.JdbcService.open(Ljavax/sql/DataSource;)V");
		assertTrue(prof.transaction.error != 0);
		String name = "java.sql.SQLException(0)";
		assertTrue(text(HashUtil.hash(name), name, 8000));
	}
}
