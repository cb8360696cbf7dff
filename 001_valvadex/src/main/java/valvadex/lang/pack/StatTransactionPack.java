/*
 * Packs per-transaction statistics records into one byte blob carried by the pack, and unpacks
 * them again. setRecords writes a 16-bit record count followed by each record through writeRec,
 * and getRecords reads the count back as unsigned and calls readRec once per record. writeRec and
 * readRec must therefore keep the same field order. write and read move the blob and the separate
 * record_count after the base pack fields. TransactionRec.merge folds one record into another, and
 * TimeCount holds the per-key count, error and time entries of the SQL and HTTP-call maps that
 * createMap builds.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.ArrayUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.IntKeyMap.IntKeyEntry;

public class StatTransactionPack extends AbstractPack {

	/**
	 * Holds a short record count followed by each record in writeRec layout; it stays null until
	 * setRecords or read assigns it.
	 */
	public byte[] records;
	/**
	 * Stored and sent separately from the blob's own header; nothing here checks that the two
	 * agree.
	 */
	public int record_count;

	@Override
	public short getPackType() {
		return 2304;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("StatService ");
		sb.append(super.toString());
		sb.append(",records=" + record_count);
		sb.append(",bytes=" + ArrayUtil.len(records));
		return sb.toString();
	}

	public void write(DataOutputX dout) {
		// Base pack fields go first, then the blob, then the count; read consumes them in the same
		// order, so the two methods change together.
		super.write(dout);
		dout.writeBlob(records);
		dout.writeDecimal(record_count);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		records = din.readBlob();
		record_count = (int) din.readDecimal();
		return this;
	}

	/**
	 * Takes exactly size elements from the enumeration; any elements beyond size are left unread.
	 */
	public StatTransactionPack setRecords(int size, Enumeration<TransactionRec> items) {
		DataOutputX o = new DataOutputX();
		// getRecords reads this header back as an unsigned short, so the counts it recovers lie in
		// 0..65535.
		o.writeShort(size);
		for (int i = 0; i < size; i++) {
			writeRec(o, items.nextElement());
		}
		this.records = o.toByteArray();
		this.record_count = size;
		return this;
	}

	public StatTransactionPack setRecords(List<TransactionRec> items) {
		DataOutputX o = new DataOutputX();
		o.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) {
			writeRec(o, items.get(i));
		}
		this.records = o.toByteArray();
		this.record_count = items.size();
		return this;
	}

	/**
	 * The field sequence here is the wire layout and must stay in step with readRec, field by
	 * field.
	 */
	public static void writeRec(DataOutputX o, TransactionRec m) {
		o.writeInt(m.hash);
		o.writeBoolean(m.profiled);
		o.writeDecimal(m.count);
		o.writeDecimal(m.error);
		o.writeDecimal(m.actived);
		o.writeDecimal(m.time_sum);
		o.writeDecimal(m.time_std);
		o.writeDecimal(m.time_min);
		o.writeDecimal(m.time_max);
		o.writeDecimal(m.sql_count);
		o.writeDecimal(m.sql_time);
		o.writeDecimal(m.sql_fetch);
		o.writeDecimal(m.sql_fetch_time);

		o.writeDecimal(m.sql_update_record);
		o.writeDecimal(m.sql_commit_count);
		o.writeDecimal(m.sql_select);
		o.writeDecimal(m.sql_update);
		o.writeDecimal(m.sql_delete);
		o.writeDecimal(m.sql_insert);
		o.writeDecimal(m.sql_others);
		o.writeDecimal(m.httpc_count);
		o.writeDecimal(m.httpc_time);
		o.writeDecimal(m.malloc_sum);
		o.writeDecimal(m.cpu_sum);
		o.writeDecimal(m.status200);
		o.writeDecimal(m.status300);
		o.writeDecimal(m.status400);
		o.writeDecimal(m.status500);
		
		// A missing map is written as an entry count of zero, which makes readRec leave the map
		// null on the other side.
		if (m.sqlMap == null) {
			o.writeDecimal(0L);
		} else {
			o.writeDecimal(m.sqlMap.size());
			Enumeration<IntKeyEntry<TimeCount>> en = m.sqlMap.entries();
			while (en.hasMoreElements()) {
				IntKeyEntry<TimeCount> e = en.nextElement();
				// Each entry is laid out as an int key followed by count, error and time as
				// decimals.
				o.writeInt(e.getKey());
				o.writeDecimal(e.getValue().count);
				o.writeDecimal(e.getValue().error);
				o.writeDecimal(e.getValue().time);
			}
		}

		if (m.httpcMap == null) {
			o.writeDecimal(0L);
		} else {
			o.writeDecimal(m.httpcMap.size());
			Enumeration<IntKeyEntry<TimeCount>> en = m.httpcMap.entries();
			while (en.hasMoreElements()) {
				IntKeyEntry<TimeCount> e = en.nextElement();
				o.writeInt(e.getKey());
				o.writeDecimal(e.getValue().count);
				o.writeDecimal(e.getValue().error);
				o.writeDecimal(e.getValue().time);
			}
		}

	}

	public List<TransactionRec> getRecords() {
		List<TransactionRec> items = new ArrayList<TransactionRec>();
		// With no blob the result is null rather than an empty list, so callers must check for
		// null.
		if (records == null)
			return null;
		DataInputX in = new DataInputX(records);
		// Masking turns the signed short into 0..65535; for example, a header of 40000 stored as
		// the short -25536 reads back as 40000.
		int size = in.readShort() & 0xffff;
		for (int i = 0; i < size; i++) {
			items.add(readRec(in));
		}
		return items;
	}

	public static TransactionRec readRec(DataInputX in) {
		TransactionRec m = new TransactionRec();
		m.hash = in.readInt();
		m.profiled = in.readBoolean();
		// Decimals come back as long; fields declared int are narrowed by the cast, while the long
		// sums keep full width.
		m.count = (int) in.readDecimal();
		m.error = (int) in.readDecimal();
		m.actived = (int) in.readDecimal();
		m.time_sum = in.readDecimal();
		m.time_std = in.readDecimal();
		m.time_min = (int) in.readDecimal();
		m.time_max = (int) in.readDecimal();
		m.sql_count = (int) in.readDecimal();
		m.sql_time = in.readDecimal();
		m.sql_fetch = (int) in.readDecimal();
		m.sql_fetch_time = in.readDecimal();
		m.sql_update_record = (int) in.readDecimal();
		m.sql_commit_count = (int) in.readDecimal();

		m.sql_select = (int) in.readDecimal();
		m.sql_update = (int) in.readDecimal();
		m.sql_delete = (int) in.readDecimal();
		m.sql_insert = (int) in.readDecimal();
		m.sql_others = (int) in.readDecimal();
		m.httpc_count = (int) in.readDecimal();
		m.httpc_time = in.readDecimal();
		m.malloc_sum=in.readDecimal();
		m.cpu_sum=in.readDecimal();
		m.status200=(int)in.readDecimal();
		m.status300=(int)in.readDecimal();
		m.status400=(int)in.readDecimal();
		m.status500=(int)in.readDecimal();

		// An entry count of zero leaves sqlMap null, mirroring the null case in writeRec.
		int sqlcnt = (int) in.readDecimal();
		if (sqlcnt > 0) {
			// Only the initial capacity is capped at 1000, and the loop still reads every entry so
			// the fields that follow stay aligned; with 1500 entries the map starts at capacity
			// 1000 and all 1500 are put.
			m.sqlMap = createMap(Math.min(sqlcnt, 1000));
			for (int i = 0; i < sqlcnt; i++) {
				int hash = in.readInt();
				int count = (int) in.readDecimal();
				int error = (int) in.readDecimal();
				long time = in.readDecimal();
				m.sqlMap.put(hash, new TimeCount(count, error, time));
			}
		}
		int httpcnt = (int) in.readDecimal();
		if (httpcnt > 0) {
			m.httpcMap = createMap(Math.min(httpcnt, 1000));
			for (int i = 0; i < httpcnt; i++) {
				int hash = in.readInt();
				int count = (int) in.readDecimal();
				int error = (int) in.readDecimal();
				long time = in.readDecimal();
				m.httpcMap.put(hash, new TimeCount(count, error, time));
			}
		}
		return m;
	}

	/**
	 * Statistics for one transaction key, made of plain counters, time sums and bounds, and
	 * optional per-key SQL and HTTP-call maps.
	 */
	public static class TransactionRec {
		public int hash;
		public boolean profiled;
		// request,error,actived,elapsedtime
		public int count;
		public int error;
		public int actived;
		public long time_sum;
		public long time_std;
		public int time_min;
		public int time_max;

		// sqlcount,sqltime,fetchcount,filltime,updatecount,commitcount
		public int sql_count;
		public long sql_time;
		public int sql_fetch;
		public long sql_fetch_time;
		public int sql_update_record;
		public int sql_commit_count;

		// sql_select,sql_update,sql_delete,sql_insert,sql_others
		public int sql_select;
		public int sql_update;
		public int sql_delete;
		public int sql_insert;
		public int sql_others;

		// httpc_count, httpc_time
		public int httpc_count;
		public long httpc_time;
		public long malloc_sum; 
		public long cpu_sum; 
		
		public int status200;
		public int status300;
		public int status400;
		public int status500;

		// sqlmap,httpcmap
		public IntKeyMap<TimeCount> sqlMap;
		public IntKeyMap<TimeCount> httpcMap;

		/**
		 * Counters and sums are added, time_min and time_max take the smaller and larger value,
		 * and profiled is ORed. The other record's maps are folded in without being shared.
		 */
		public void merge(TransactionRec o) {
			this.profiled |= o.profiled;
			this.count += o.count;
			this.error += o.error;
			this.actived += o.actived;
			this.time_sum += o.time_sum;
			this.time_std += o.time_std;
			this.time_min = Math.min(this.time_min, o.time_min);
			this.time_max = Math.max(this.time_max, o.time_max);
			this.sql_count += o.sql_count;
			this.sql_time += o.sql_time;
			this.sql_fetch += o.sql_fetch;
			this.sql_fetch_time += o.sql_fetch_time;
			this.sql_update_record += o.sql_update_record;
			this.sql_commit_count += o.sql_commit_count;
			this.sql_select += o.sql_select;
			this.sql_update += o.sql_update;
			this.sql_delete += o.sql_delete;
			this.sql_insert += o.sql_insert;
			this.sql_others += o.sql_others;
			this.httpc_count += o.httpc_count;
			this.httpc_time += o.httpc_time;
			this.malloc_sum += o.malloc_sum;
			this.cpu_sum += o.cpu_sum;
			
			
			this.status200 += o.status200;
			this.status300 += o.status300;
			this.status400 += o.status400;
			this.status500 += o.status500;
			
			// A null or empty map on the other record changes nothing here.
			if (o.sqlMap != null && o.sqlMap.size() > 0) {
				if (this.sqlMap == null) {
					// When this record has no map yet, each entry is copied so that later changes
					// to the other record's TimeCount objects do not reach this one.
					this.sqlMap = createMap(o.sqlMap.size());
					Enumeration<IntKeyEntry<TimeCount>> en = o.sqlMap.entries();
					while (en.hasMoreElements()) {
						IntKeyEntry<TimeCount> e = en.nextElement();
						this.sqlMap.put(e.getKey(), e.getValue().copy());
					}
				} else {
					Enumeration<IntKeyEntry<TimeCount>> en = o.sqlMap.entries();
					while (en.hasMoreElements()) {
						IntKeyEntry<TimeCount> e = en.nextElement();
						// A key already present is merged in place; a new key gets a copy instead
						// of the other record's object.
						TimeCount tc = this.sqlMap.get(e.getKey());
						if (tc == null) {
							this.sqlMap.put(e.getKey(), e.getValue().copy());
						} else {
							tc.merge(e.getValue());
						}
					}
				}
			}
			if (o.httpcMap != null && o.httpcMap.size() > 0) {
				if (this.httpcMap == null) {
					this.httpcMap = createMap(o.httpcMap.size());
					Enumeration<IntKeyEntry<TimeCount>> en = o.httpcMap.entries();
					while (en.hasMoreElements()) {
						IntKeyEntry<TimeCount> e = en.nextElement();
						this.httpcMap.put(e.getKey(), e.getValue().copy());
					}
				} else {
					Enumeration<IntKeyEntry<TimeCount>> en = o.httpcMap.entries();
					while (en.hasMoreElements()) {
						IntKeyEntry<TimeCount> e = en.nextElement();
						TimeCount tc = this.httpcMap.get(e.getKey());
						if (tc == null) {
							this.httpcMap.put(e.getKey(), e.getValue().copy());
						} else {
							tc.merge(e.getValue());
						}
					}
				}
			}

		}

		public TransactionRec setUrlHash(int hash) {
			this.hash = hash;
			return this;
		}

		@Override
		public String toString() {
			return "ServiceRec [hash=" + hash + ", profiled=" + profiled + ", count=" + count + ", error=" + error
					+ ", actived=" + actived + ", time_sum=" + time_sum + ", time_std=" + time_std + ", time_min="
					+ time_min + ", time_max=" + time_max + ", sql_count=" + sql_count + ", sql_time=" + sql_time
					+ ", sql_fetch=" + sql_fetch + ", sql_fetch_time=" + sql_fetch_time + ", sql_update_record="
					+ sql_update_record + ", sql_commit_count=" + sql_commit_count + ", sql_select=" + sql_select
					+ ", sql_update=" + sql_update + ", sql_delete=" + sql_delete + ", sql_insert=" + sql_insert
					+ ", sql_others=" + sql_others + ", httpc_count=" + httpc_count + ", httpc_time=" + httpc_time
					+ ", malloc_sum=" + malloc_sum + ", cpu_sum=" + cpu_sum 
					+ ", status200=" + status200 + ", status300=" + status300	+ ", status400=" + status400 + ", status500=" + status500 
					+ ", sqlMap=" + sqlMap + ", httpcMap=" + httpcMap + "]";
		}

	}

	/**
	 * Builds an IntKeyMap with load factor 1 and the requested capacity. Its create hook yields a
	 * fresh TimeCount while the map holds fewer than 1000 entries and null after that; when the
	 * hook is called is up to IntKeyMap.
	 */
	public static IntKeyMap<TimeCount> createMap(int cnt) {
		return new IntKeyMap<TimeCount>(cnt, 1f) {
			@Override
			protected TimeCount create(int key) {
				// cap on automatically created entries
				if (size() >= 1000) {
					return null;
				} else {
					return new TimeCount();
				}

			}

		};
	}

	/**
	 * Call count, error count and summed time for one SQL or HTTP-call key.
	 */
	public static class TimeCount {
		public int count;
		public int error;
		public long time;

		public TimeCount() {

		}

		public TimeCount(int count, int error, long time) {
			this.count = count;
			this.error = error;
			this.time = time;
		}

		/**
		 * Records one call: count goes up by one, time grows by the call's time, and error goes up
		 * only when the flag is set.
		 */
		public void add(int time, boolean error) {
			this.count += 1;
			this.time += time;
			if (error)
				this.error++;
		}

		public void merge(TimeCount o) {
			this.count += o.count;
			this.time += o.time;
			this.error += o.error;
		}

		/**
		 * Gives an independent object, which merge relies on so that maps never share TimeCount
		 * instances.
		 */
		public TimeCount copy() {
			return new TimeCount(count, error, time);
		}

	}

}
