/*
 * Counts occurrences of each user-agent hash in an int-to-int table capped at 500 entries, and
 * ships the counts as a StatUserAgentPack on each send.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatUserAgentPack;
import valvadex.util.IntIntLinkedMap;
import valvadex.util.IntIntLinkedMap.IntIntLinkedEntry;

public class StatUserAgent {
	private static StatUserAgent instance;

	public static synchronized StatUserAgent getInstance() {
		if (instance == null) {
			instance = new StatUserAgent();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 500;
	private final IntIntLinkedMap table = new IntIntLinkedMap(TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);

	/**
	 * A zero hash is never counted.
	 */
	public void incUserAgent(int userAgent) {
		if (userAgent == 0)
			return;
		table.addNoOver(userAgent, 1);
	}

	Configure conf = Configure.getInstance();

	/**
	 * Entries are copied into the pack before the clear. With mini_enabled set, the table is still
	 * cleared but nothing is sent.
	 */
	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {

			StatUserAgentPack p = new StatUserAgentPack();
			Enumeration<IntIntLinkedEntry> en = table.entries();
			while (en.hasMoreElements()) {
				IntIntLinkedEntry e = en.nextElement();
				p.userAgents.put(e.getKey(), e.getValue());
			}
			p.time = now;
			table.clear();
			if (!conf.mini_enabled)
				DataPackSender.send(p);

		} catch (Exception e) {
			Logger.println("StatUserAgent", e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	/**
	 * Creating the singleton also starts TimingSender.
	 */
	private TimingSender timer = TimingSender.getInstance();

}
