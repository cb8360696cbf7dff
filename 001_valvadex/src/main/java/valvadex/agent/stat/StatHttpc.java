/*
 * Aggregates outbound HTTP call timings in two places: the calling service's TransactionRec from
 * StatTranx, and one HttpcRec per distinct target URL, host and port, up to 5000 records.
 * TimingSender calls send, which moves every record into one StatHttpcPack and empties the table.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.lang.pack.StatHttpcPack.HttpcRec;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatTransactionPack.TimeCount;
import valvadex.lang.pack.StatTransactionPack.TransactionRec;
import valvadex.util.LinkedMap;

public class StatHttpc {
	/**
	 * Value key for the table: keys with the same url, host and port hash and compare equal, so
	 * repeated calls to one target share a record.
	 */
	private static class HTTPC {
		int url;
		int host;
		int port;

		public HTTPC(int url, int host, int port) {
			super();
			this.url = url;
			this.host = host;
			this.port = port;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + host;
			result = prime * result + port;
			result = prime * result + url;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HTTPC other = (HTTPC) obj;
			if (host != other.host)
				return false;
			if (port != other.port)
				return false;
			if (url != other.url)
				return false;
			return true;
		}
	}

	private static StatHttpc instance;

	public static synchronized StatHttpc getInstance() {
		if (instance == null) {
			instance = new StatHttpc();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final LinkedMap<HTTPC, HttpcRec> table = new LinkedMap<HTTPC, HttpcRec>(TABLE_MAX_SIZE + 1, 1.0f) {
		// Builds the record for a missing key and returns null once the cap is reached, so callers
		// null-check and new targets go uncounted. time_min starts at Integer.MAX_VALUE so the
		// first Math.min keeps the first sample.
		protected HttpcRec create(HTTPC key) {
			if (size() >= TABLE_MAX_SIZE)
				return null;
			HttpcRec rec = new HttpcRec();
			rec.setUrlHostPort(key.url, key.host, key.port);
			rec.time_min = Integer.MAX_VALUE;
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	protected HttpcRec getHttpc(int url, int host, int port) {
		return table.intern(new HTTPC(url, host, port));
	}

	/**
	 * A zero service hash skips the per-service part, and a zero target URL hash skips the
	 * per-target part.
	 */
	public void addHttpcTime(int service_url_hash, int httpc_url_hash, int httpc_host, int httpc_port, int time,
			boolean isErr) {
		if (service_url_hash != 0) {
			TransactionRec urlRec = StatTranx.getInstance().getService(service_url_hash);
			if (urlRec != null) {
				urlRec.httpc_count++;
				urlRec.httpc_time += time;

				// Per-service breakdown by target URL hash, created on first use with initial size
				// 11.
				if (urlRec.httpcMap == null)
					urlRec.httpcMap = StatTransactionPack.createMap(11);
				TimeCount tc = urlRec.httpcMap.intern(httpc_url_hash);
				if (tc != null) {
					tc.add(time, isErr);
				}
			}
		}

		if (httpc_url_hash != 0) {
			HttpcRec httpcRec = getHttpc(httpc_url_hash, httpc_host, httpc_port);
			if (httpcRec != null) {
				httpcRec.count_total++;
				httpcRec.time_sum += time;
				// The square is computed in long: a 50000 ms call squares to 2500000000, which is
				// above Integer.MAX_VALUE.
				httpcRec.time_std += ((long) time * time);
				httpcRec.time_max = Math.max(httpcRec.time_max, time);
				httpcRec.time_min = Math.min(httpcRec.time_min, time);
				if (isErr) {
					httpcRec.count_error++;
				}
			}
		}
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			List<HttpcRec> out = new ArrayList<HttpcRec>(table.size() + 10);
			Enumeration<HttpcRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}
			table.clear();

			StatHttpcPack p = new StatHttpcPack().setRecords(out);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("StatHttpc", e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	/**
	 * Creating the singleton also starts the TimingSender thread.
	 */
	private TimingSender timer = TimingSender.getInstance();
}
