package valvadex.agent.trace;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IJdbcTrace;
import valvadex.agent.proxy.LoaderManager;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.pstmt.ReflectPstmtProxy;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * JDBC hooks. Each statement run inside a transaction becomes a SqlStepX with its SQL, bound
 * parameters, time, fetch and update counts, and feeds StatSql and MeterSQL. The calls are
 * injected into driver code, so none of these methods may throw.
 */
public class TraceSQL {
	private static Configure conf = Configure.getInstance();

	// text type of SQL in DataTextAgent, used as the error's append type
	private static final byte SQL_TYPE = 2;
	private static final String UNKNOWN_SQL = "unknown sql";
	private static final String OPEN_DBC = "OPEN-DBC";
	private static final int OPEN_DBC_HASH = HashUtil.hash(OPEN_DBC);

	/**
	 * SQL text to hash. The text is sent when it enters the cache, so resetText must be called
	 * whenever DataTextAgent forgets what it sent.
	 */
	private static StringKeyLinkedMap<Integer> sqlHash = newCache();
	// the part that resolves java.sql types, which the boot class path does not see (Java 9+)
	private static IJdbcTrace jdbc = LoaderManager.getJdbcTrace();

	private static StringKeyLinkedMap<Integer> newCache() {
		return new StringKeyLinkedMap<Integer>() {
			protected Integer create(String sql) {
				int hash = HashUtil.hash(sql);
				DataTextAgent.SQL.add(hash, sql);
				return Integer.valueOf(hash);
			}
		}.setMax(2000);
	}

	public static void resetText() {
		sqlHash = newCache();
		jdbc.reset();
	}

	/**
	 * The local context, or null when SQL is not traced. A statement run inside another one
	 * (driver internals, wrappers) is not traced again.
	 */
	private static TraceContext context() {
		if (conf.sql_enabled == false)
			return null;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.active_sqlhash != 0)
			return null;
		return ctx;
	}

	// PreparedStatement under agentmain: the SQL comes from the driver by reflection
	public static Object start(Object stmt) {
		TraceContext ctx = context();
		return ctx == null ? null : start(ctx, stmt, null, null);
	}

	// PreparedStatement under premain: SQL and parameters from the __wtap__ field
	public static Object start(Object stmt, SqlParameter sp) {
		TraceContext ctx = context();
		return ctx == null ? null : start(ctx, stmt, sp == null ? null : sp.sql, sp);
	}

	// Statement: the SQL is the first argument
	public static Object start(Object stmt, String sql) {
		TraceContext ctx = context();
		return ctx == null ? null : start(ctx, stmt, sql, null);
	}

	private static Object start(TraceContext ctx, Object stmt, String sql, SqlParameter sp) {
		try {
			if (sql == null)
				sql = ReflectPstmtProxy.getSql(stmt);
			if (sql == null)
				sql = UNKNOWN_SQL;
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = sqlHash.intern(sql).intValue();
			// set before the URL lookup, which may run SQL of the driver's own
			ctx.active_sqlhash = step.hash;
			step.dbc = jdbc.getURL(stmt);
			ctx.active_dbc = step.dbc;
			if (sp != null)
				step.param = sp.getParam();
			countType(ctx, sql);
			ctx.lastSqlStep = step;
			ctx.profile.push(step);
			StatSql.getInstance().addSqlActive(step.dbc, step.hash);
			return new LocalContext(ctx, step);
		} catch (Throwable t) {
			ctx.active_sqlhash = 0;
			Logger.println("WA180", "sql trace error", t);
		}
		return null;
	}

	private static void countType(TraceContext ctx, String sql) {
		sql = sql.trim();
		if (sql.regionMatches(true, 0, "select", 0, 6))
			ctx.sql_select++;
		else if (sql.regionMatches(true, 0, "insert", 0, 6))
			ctx.sql_insert++;
		else if (sql.regionMatches(true, 0, "update", 0, 6))
			ctx.sql_update++;
		else if (sql.regionMatches(true, 0, "delete", 0, 6))
			ctx.sql_delete++;
		else
			ctx.sql_others++;
	}

	// exception path of every execute hook
	public static void end(Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			end(lctx.context, (SqlStepX) lctx.step, thr);
		} catch (Throwable t) {
			Logger.println("WA181", "sql trace error", t);
		}
	}

	private static void end(TraceContext ctx, SqlStepX step, Throwable thr) {
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		if (thr != null) {
			step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
					SQL_TYPE, step.hash);
			if (ctx.error == 0)
				ctx.error = step.error;
		}
		ctx.active_sqlhash = 0;
		ctx.active_dbc = 0;
		ctx.executed_sqlhash = step.hash;
		ctx.sql_count++;
		ctx.sql_time += step.elapsed;
		MeterSQL.getInstance().add(step.dbc, step.elapsed, thr != null);
		StatSql.getInstance().addSqlTime(ctx.service_hash, step.dbc, step.hash, step.elapsed, thr != null);
		ctx.profile.pop(step);
	}

	// normal end of a step; returns its context or null
	private static LocalContext end(Object stat) {
		if (stat == null)
			return null;
		LocalContext lctx = (LocalContext) stat;
		end(lctx.context, (SqlStepX) lctx.step, null);
		return lctx;
	}

	public static ResultSet executeQuery(ResultSet rs, Object stat) {
		try {
			LocalContext lctx = end(stat);
			if (lctx != null)
				fetchStart(lctx.context, rs, (SqlStepX) lctx.step);
		} catch (Throwable t) {
			Logger.println("WA182", "sql trace error", t);
		}
		return rs;
	}

	public static boolean execute(boolean b, Object stat) {
		try {
			end(stat);
		} catch (Throwable t) {
			Logger.println("WA182", "sql trace error", t);
		}
		return b;
	}

	public static int executeUpdate(int n, Object stat) {
		try {
			LocalContext lctx = end(stat);
			if (lctx != null)
				update(lctx.context, (SqlStepX) lctx.step, n);
		} catch (Throwable t) {
			Logger.println("WA182", "sql trace error", t);
		}
		return n;
	}

	public static int[] executeBatch(int[] n, Object stat) {
		try {
			LocalContext lctx = end(stat);
			if (lctx != null && n != null) {
				int sum = 0;
				// negative counts are SUCCESS_NO_INFO / EXECUTE_FAILED
				for (int i = 0; i < n.length; i++) {
					if (n[i] > 0)
						sum += n[i];
				}
				update(lctx.context, (SqlStepX) lctx.step, sum);
			}
		} catch (Throwable t) {
			Logger.println("WA182", "sql trace error", t);
		}
		return n;
	}

	/**
	 * Statement.getUpdateCount after execute(). The count goes to the last SQL step.
	 */
	public static int updateCount(int n, Statement stmt) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			try {
				update(ctx, ctx.lastSqlStep, n);
			} catch (Throwable t) {
			}
		}
		return n;
	}

	/**
	 * A step takes one count only: drivers may call getUpdateCount inside executeUpdate, and
	 * applications may call it more than once.
	 */
	private static void update(TraceContext ctx, SqlStepX step, int n) {
		if (step == null || n <= 0 || step.updated != 0)
			return;
		step.updated = n;
		ctx.jdbc_updated = true;
		ctx.jdbc_update_record += n;
		StatSql.getInstance().addUpdate(step.dbc, step.hash, n);
	}

	// Statement.getResultSet after execute(): the rows belong to the last SQL step
	public static ResultSet getResultSet(ResultSet rs) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			try {
				fetchStart(ctx, rs, ctx.lastSqlStep);
			} catch (Throwable t) {
			}
		}
		return rs;
	}

	private static void fetchStart(TraceContext ctx, ResultSet rs, SqlStepX step) {
		if (rs == null || step == null || ctx.working_rs == rs)
			return;
		ResultStat rstat = new ResultStat(step);
		ctx.working_rs = rs;
		ctx.working_rstat = rstat;
		ctx.resultsql.put(System.identityHashCode(rs), rstat);
	}

	private static ResultStat getResultStat(TraceContext ctx, Object rs) {
		if (ctx.working_rs == rs)
			return ctx.working_rstat;
		return ctx.resultsql.get(System.identityHashCode(rs));
	}

	// ResultSet.next(): counts rows; the fetch ends when no row is left
	public static boolean next(boolean more, Object rs) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return more;
		try {
			ResultStat rstat = getResultStat(ctx, rs);
			if (rstat != null) {
				if (more)
					rstat.count++;
				else
					fetchEnd(ctx, rstat);
			}
		} catch (Throwable t) {
		}
		return more;
	}

	// ResultSet.close()
	public static void rsclose(Object rs) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		try {
			ResultStat rstat = getResultStat(ctx, rs);
			if (rstat != null)
				fetchEnd(ctx, rstat);
		} catch (Throwable t) {
		}
	}

	private static void fetchEnd(TraceContext ctx, ResultStat rstat) {
		SqlStepX step = rstat.step;
		if (step == null)
			return;
		rstat.step = null;
		int time = (int) (System.currentTimeMillis() - rstat.start);
		step.fetch = rstat.count;
		ctx.rs_count += rstat.count;
		ctx.rs_time += time;
		StatSql.getInstance().addFetch(step.dbc, step.hash, rstat.count, time);
		MeterSQL.getInstance().addFetch(step.dbc, rstat.count, time);
		if (ctx.working_rstat == rstat) {
			ctx.working_rs = null;
			ctx.working_rstat = null;
		}
	}

	// PreparedStatement constructor (premain): keeps the SQL in the statement's __wtap__
	public static void prepare(Object stmt, SqlParameter sp, String sql) {
		if (sp != null)
			sp.sql = sql;
	}

	// PreparedStatement setXxx(index, value) (premain)
	public static void set(SqlParameter sp, int idx, Object value) {
		if (sp != null)
			sp.put(idx, value);
	}

	public static void clearParameters(SqlParameter sp) {
		if (sp != null)
			sp.clear();
	}

	/**
	 * DataSource.getConnection / Driver.connect entry. Only the outermost open of a transaction
	 * is traced.
	 */
	public static Object dbcOpenStart(Object ds) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.db_opening)
			return null;
		try {
			ctx.db_opening = true;
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = OPEN_DBC_HASH;
			DataTextAgent.MESSAGE.add(OPEN_DBC_HASH, OPEN_DBC);
			step.desc = ds.getClass().getName();
			return new LocalContext(ctx, step);
		} catch (Throwable t) {
			ctx.db_opening = false;
			Logger.println("WA183", "dbc open trace error", t);
		}
		return null;
	}

	/**
	 * Normal return of an open. The connection is wrapped in DetectConnection for leak and
	 * commit tracking (always on Db2, whose statements are traced by the wrappers).
	 */
	public static Connection dbcOpenEnd(Connection conn, Object stat) {
		if (stat == null)
			return conn;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			ctx.db_opening = false;
			// a Driver returns null for a URL it does not take
			if (conn == null)
				return null;
			MessageStep step = (MessageStep) lctx.step;
			step.time = ctx.getElapsedTime() - step.start_time;
			ctx.profile.add(step);
			return jdbc.open(conn);
		} catch (Throwable t) {
			Logger.println("WA184", "dbc open trace error", t);
		}
		return conn;
	}

	// an open that threw
	public static void dbcOpenEnd(Object stat, Throwable thr) {
		if (stat == null)
			return;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			ctx.db_opening = false;
			MessageStep step = (MessageStep) lctx.step;
			step.time = ctx.getElapsedTime() - step.start_time;
			ctx.profile.add(step);
			long err = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile,
					(byte) 0, 0);
			if (ctx.error == 0)
				ctx.error = err;
		} catch (Throwable t) {
			Logger.println("WA184", "dbc open trace error", t);
		}
	}
}
