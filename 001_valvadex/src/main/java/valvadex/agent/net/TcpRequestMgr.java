package valvadex.agent.net;

import java.util.LinkedList;

import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceSQL;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.Pack;
import valvadex.util.ThreadUtil;

/**
 * Queues the packs from DataPackSender and sends them over TcpSession from one daemon thread.
 * Each pack becomes one data frame: code = protection mode, payload = short pack type +
 * Pack.write, protected by that mode (0 plain, 1 hidden by hide(), 2 encrypted with the session
 * cypher CypherConf.NET_CYPHER). Normal packs go before profiles and stacks. A full queue drops
 * the new pack.
 */
public class TcpRequestMgr extends Thread {
	private static TcpRequestMgr instance;

	public static synchronized TcpRequestMgr getInstance() {
		if (instance == null) {
			instance = new TcpRequestMgr();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	static final int QUEUE_MAX = 10000;
	static final int PROFILE_MAX = 1000;

	private final LinkedList<Item> queue = new LinkedList<Item>();
	private final LinkedList<Item> profileQueue = new LinkedList<Item>();

	private long sent, sentBytes, lost, lastLost;
	private boolean firstSession = true;

	private static class Item {
		int secure;
		boolean flush;
		Pack pack;

		Item(int secure, boolean flush, Pack pack) {
			this.secure = secure;
			this.flush = flush;
			this.pack = pack;
		}
	}

	public void add(int secure, boolean flush, Pack p) {
		put(queue, QUEUE_MAX, new Item(secure, flush, p));
	}

	public void addProfile(int secure, boolean flush, Pack p) {
		put(profileQueue, PROFILE_MAX, new Item(secure, flush, p));
	}

	private synchronized void put(LinkedList<Item> q, int max, Item item) {
		if (q.size() >= max) {
			lost++;
			return;
		}
		q.add(item);
		notify();
	}

	private synchronized Item take() throws InterruptedException {
		while (queue.isEmpty() && profileQueue.isEmpty())
			wait();
		return queue.isEmpty() ? profileQueue.removeFirst() : queue.removeFirst();
	}

	/**
	 * Waits for a session before taking a pack, so packs wait in the queues while the agent is
	 * not connected.
	 */
	public void run() {
		TcpSession tcp = TcpSession.getInstance();
		while (true) {
			try {
				tcp.waitForConnection();
				newSession(tcp);
				Item item = take();
				send(item.secure, item.flush, item.pack);
			} catch (Throwable t) {
				Logger.println("WA121", "sender " + t, t);
			}
		}
	}

	/**
	 * Serializes, protects and sends one pack at once; false when it was not sent.
	 */
	public boolean send(int secure, boolean flush, Pack p) {
		DataOutputX out = new DataOutputX();
		out.writeShort(p.getPackType());
		p.write(out);
		byte[] b = out.toByteArray();
		switch (secure) {
		case 1:
			b = hide(b);
			break;
		case 2:
			b = CypherConf.NET_CYPHER.encrypt(b);
			break;
		}
		boolean ok = TcpSession.getInstance().send((byte) secure, flush, b);
		synchronized (this) {
			if (ok) {
				sent++;
				sentBytes += b.length;
			} else {
				lost++;
			}
		}
		return ok;
	}

	/**
	 * Mode 1: XOR with the bytes of CypherConf.TRANSFER_KEY, in place. Applied twice it gives the
	 * input back.
	 */
	public static byte[] hide(byte[] b) {
		int key = CypherConf.TRANSFER_KEY;
		for (int i = 0; i < b.length; i++) {
			b[i] ^= (byte) (key >>> (24 - 8 * (i & 3)));
		}
		return b;
	}

	/**
	 * After a reconnect the collector may not know this agent's texts and boot info, so they are
	 * sent again. The first session is left to AgentBoot and AgentInfo.
	 */
	private void newSession(TcpSession tcp) {
		if (tcp.newly_opened == false)
			return;
		tcp.newly_opened = false;
		if (firstSession) {
			firstSession = false;
			return;
		}
		DataTextAgent.getInstance().reset();
		TraceSQL.resetText();
		SecurityMaster secu = SecurityMaster.getInstance();
		DataTextAgent.getInstance().add((byte) 13, secu.OID, secu.ONAME);
		if (AgentInfo.info != null)
			DataPackSender.sendBoot(AgentInfo.info);
	}

	/**
	 * Called on each counter tick: logs the packs lost since the last tick (queue full or send
	 * failed), with the queue depths and totals.
	 */
	public void logSelf(CounterPack1 pw) {
		String msg;
		synchronized (this) {
			if (lost == lastLost)
				return;
			msg = "sender lost " + (lost - lastLost) + " packs in " + pw.duration + "s, queued " + queue.size() + "+"
					+ profileQueue.size() + ", sent " + sent + " packs " + sentBytes + " bytes";
			lastLost = lost;
		}
		Logger.println("WA122", msg);
	}
}
