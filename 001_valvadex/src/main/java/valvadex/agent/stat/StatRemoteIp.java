/*
 * Counts hits per remote IP, given as an int, directly inside the StatRemoteIpPack that send
 * ships; send then swaps in a fresh pack.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.util.IPUtil;

public class StatRemoteIp {

	private static StatRemoteIp instance;

	public static synchronized StatRemoteIp getInstance() {
		if (instance == null) {
			instance = new StatRemoteIp();
		}
		return instance;
	}

	protected final int TABLE_MAX_SIZE = 10000;

	private StatRemoteIpPack table = new StatRemoteIpPack();

	/**
	 * IP 0 is ignored. Once 10000 distinct IPs are held, only IPs already present are incremented.
	 */
	public void incRemoteIp(int ip) {
		if (ip != 0) {
			if (table.iptable.size() < TABLE_MAX_SIZE) {
				table.iptable.add(ip, 1);
			} else {
				table.iptable.addIfExist(ip, 1);
			}
		}
	}

	Configure conf = Configure.getInstance();

	protected void send(long now) {
		if (table.iptable.size() == 0)
			return;
		// When mini_enabled is set, the counts are still reset but not sent.
		StatRemoteIpPack p = table;
		table = new StatRemoteIpPack();
		p.time = now;
		if (!conf.mini_enabled)
			DataPackSender.send(p);
	}

	private TimingSender timer = TimingSender.getInstance();

	public static void main(String[] args) {
		System.out.println(IPUtil.toInt("127.0.0.1") >> 24);
	}

	public void clear() {
		table.iptable.clear();
	}

}
