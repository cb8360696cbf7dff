package valvadex.lang.pack;

import java.util.List;

import valvadex.io.DataOutputX;

/**
 * Error counts of one window, keyed by error class and service. Same layout as
 * StatTransactionPack: a blob of records plus their count.
 */
public class StatErrorPack extends AbstractRecordPack {

	public short getPackType() {
		return 2307;
	}

	public StatErrorPack setRecords(List<ErrorRec> items) {
		DataOutputX o = new DataOutputX();
		o.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) {
			ErrorRec r = items.get(i);
			o.writeInt(r.classHash);
			o.writeInt(r.service);
			o.writeInt(r.msg);
			o.writeDecimal(r.snapSeq);
			o.writeDecimal(r.count);
		}
		setRecords(o, items.size());
		return this;
	}

	@Override
	public String toString() {
		return "StatError " + super.toString() + ",records=" + record_count;
	}

	public static class ErrorRec {
		public int classHash;
		public int service;
		public int msg; // message hash, or dbc
		public long snapSeq; // 0 = no snapshot yet
		public int count;
	}
}
