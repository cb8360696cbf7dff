/*
 * Aggregates SQL statistics for each pair of connection hash and SQL hash, up to 5000 records, and
 * adds per-SQL timings to the calling service's TransactionRec. The per-record updates skip a zero
 * SQL hash. send drains all records into one StatSqlPack.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.pack.StatSqlPack.SqlRec;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatTransactionPack.TimeCount;
import valvadex.lang.pack.StatTransactionPack.TransactionRec;
import valvadex.util.BitUtil;
import valvadex.util.LongKeyLinkedMap;

public class StatSql {
	private static StatSql instance;

	public static synchronized StatSql getInstance() {
		if (instance == null) {
			instance = new StatSql();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final LongKeyLinkedMap<SqlRec> table = new LongKeyLinkedMap<SqlRec>(TABLE_MAX_SIZE + 1, 1.0f) {

		// create reads dbc back with getHigh and sql with getLow from the composite key to fill
		// the record. It returns null when the table is full, so new pairs go uncounted and
		// callers null-check.
		protected SqlRec create(long key) {
			if (isFull())
				return null;
			int dbc = BitUtil.getHigh(key);
			int sql = BitUtil.getLow(key);
			SqlRec rec = new SqlRec();
			rec.setDbcSql(dbc, sql);
			rec.time_min = Integer.MAX_VALUE;
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	protected SqlRec getSql(int dbc, int sql) {
		return table.intern(BitUtil.composite(dbc, sql));
	}

	/**
	 * Fetch rows and fetch time accumulate on the same record that addSqlTime times.
	 */
	public void addFetch(int dbc, int sql, int fetch, int fetchTime) {
		if (sql == 0)
			return;
		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.fetch_count += fetch;
			r.fetch_time += fetchTime;
		}
	}

	public void addUpdate(int dbc, int sql, int updated) {
		if (sql == 0)
			return;
		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.update_count += updated;
		}
	}

	public void addSqlActive(int dbc, int sql) {
		if (sql == 0)
			return;
		SqlRec r = getSql(dbc, sql);
		if (r != null) {
			r.count_actived++;
		}
	}

	/**
	 * Same as the overload below, with zero updated rows.
	 */
	public void addSqlTime(int urlHash, int dbc, int sql, int time, boolean isErr) {
		addSqlTime(urlHash, dbc, sql, time, isErr, 0);
	}

	/**
	 * Unlike the per-record counters, the service breakdown also runs when sql is 0. time_std
	 * collects squares in long, and updated is added to update_count here as it is in addUpdate.
	 */
	public void addSqlTime(int urlHash, int dbc, int sql, int time, boolean isErr, int updated) {
		if (urlHash != 0) {
			TransactionRec urlRec = StatTranx.getInstance().getService(urlHash);
			if (urlRec != null) {
				if (urlRec.sqlMap == null)
					urlRec.sqlMap = StatTransactionPack.createMap(11);
				TimeCount tc = urlRec.sqlMap.intern(sql);
				if (tc != null) {
					tc.add(time, isErr);
				}
			}
		}

		if (sql != 0) {
			SqlRec sqlRec = getSql(dbc, sql);
			if (sqlRec != null) {
				sqlRec.count_total++;
				sqlRec.time_sum += time;
				sqlRec.time_std += ((long) time * time);
				sqlRec.time_min = Math.min(sqlRec.time_min, time);
				sqlRec.time_max = Math.max(sqlRec.time_max, time);
				if (isErr) {
					sqlRec.count_error++;
				}
				sqlRec.update_count += updated;
			}
		}
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			List<SqlRec> out = new ArrayList<SqlRec>(table.size() + 10);
			Enumeration<SqlRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}
			table.clear();

			StatSqlPack p = new StatSqlPack().setRecords(out);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("StatSql", e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	private TimingSender timer = TimingSender.getInstance();
}
