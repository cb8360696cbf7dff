package valvadex.agent.trace;

import java.util.Arrays;

import valvadex.util.LinkedMap;

/**
 * Socket peers (address and port) that were connected to, with a count and the service and txid
 * of the last connect; service and txid are 0 for a connect outside a transaction.
 */
public class SocketTable {
	public static class Info {
		public final byte[] ipaddr;
		public final int port;
		public int count;
		public int service;
		public long txid;
		public long time;

		Info(byte[] ipaddr, int port) {
			this.ipaddr = ipaddr;
			this.port = port;
		}

		public int hashCode() {
			return Arrays.hashCode(ipaddr) ^ port;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Info))
				return false;
			Info other = (Info) o;
			return port == other.port && Arrays.equals(ipaddr, other.ipaddr);
		}
	}

	static LinkedMap<Info, Info> table = new LinkedMap<Info, Info>() {
		protected Info create(Info key) {
			return key;
		}
	}.setMax(1000);

	public static void add(byte[] ipaddr, int port, int service, long txid) {
		Info info = table.intern(new Info(ipaddr, port));
		info.count++;
		info.service = service;
		info.txid = txid;
		info.time = System.currentTimeMillis();
	}
}
