/*
 * Packs the SQL statistics of one window into a record blob. setRecords writes a record count,
 * then for each SqlRec in list order its dbc and sql as fixed ints followed by ten decimal fields,
 * and hands the blob and count to the shared record-pack base.
 */
package valvadex.lang.pack;

import java.util.List;

import valvadex.io.DataOutputX;

/**
 * SQL statistics of one window, per connection (dbc) and sql hash. Same layout as
 * StatTransactionPack: a blob of records plus their count.
 */
public class StatSqlPack extends AbstractRecordPack {

	public short getPackType() {
		return 2305;
	}

	public StatSqlPack setRecords(List<SqlRec> items) {
		DataOutputX o = new DataOutputX();
		// The count here is a short, unlike the decimal counts of other packs; a reader must
		// decode the fields in exactly this order, because the blob carries no field tags.
		o.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) {
			SqlRec r = items.get(i);
			o.writeInt(r.dbc);
			o.writeInt(r.sql);
			o.writeDecimal(r.count_total);
			o.writeDecimal(r.count_error);
			o.writeDecimal(r.count_actived);
			o.writeDecimal(r.time_sum);
			o.writeDecimal(r.time_std);
			o.writeDecimal(r.time_min);
			o.writeDecimal(r.time_max);
			o.writeDecimal(r.fetch_count);
			o.writeDecimal(r.fetch_time);
			o.writeDecimal(r.update_count);
		}
		setRecords(o, items.size());
		return this;
	}

	@Override
	public String toString() {
		return "StatSql " + super.toString() + ",records=" + record_count;
	}

	public static class SqlRec {
		public int dbc;
		public int sql;
		public int count_total;
		public int count_error;
		public int count_actived;
		public long time_sum;
		public long time_std; // sum of squares
		public int time_min;
		public int time_max;
		public int fetch_count;
		public long fetch_time;
		public int update_count;

		/**
		 * Sets the key pair and returns this, so a new record can be keyed and filled in one
		 * chain.
		 */
		public SqlRec setDbcSql(int dbc, int sql) {
			this.dbc = dbc;
			this.sql = sql;
			return this;
		}
	}
}
