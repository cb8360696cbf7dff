package valvadex.lang.pack;

import java.util.List;

import valvadex.io.DataOutputX;

/**
 * Outgoing call statistics of one window, per url, host and port. Same layout as
 * StatTransactionPack: a blob of records plus their count.
 */
public class StatHttpcPack extends AbstractRecordPack {

	public short getPackType() {
		return 2306;
	}

	public StatHttpcPack setRecords(List<HttpcRec> items) {
		DataOutputX o = new DataOutputX();
		o.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) {
			HttpcRec r = items.get(i);
			o.writeInt(r.url);
			o.writeInt(r.host);
			o.writeDecimal(r.port);
			o.writeDecimal(r.count_total);
			o.writeDecimal(r.count_error);
			o.writeDecimal(r.time_sum);
			o.writeDecimal(r.time_std);
			o.writeDecimal(r.time_min);
			o.writeDecimal(r.time_max);
		}
		setRecords(o, items.size());
		return this;
	}

	@Override
	public String toString() {
		return "StatHttpc " + super.toString() + ",records=" + record_count;
	}

	public static class HttpcRec {
		public int url;
		public int host;
		public int port;
		public int count_total;
		public int count_error;
		public long time_sum;
		public long time_std; // sum of squares
		public int time_min;
		public int time_max;

		public HttpcRec setUrlHostPort(int url, int host, int port) {
			this.url = url;
			this.host = host;
			this.port = port;
			return this;
		}
	}
}
