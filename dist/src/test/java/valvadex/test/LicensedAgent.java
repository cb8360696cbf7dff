package valvadex.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.*;
import valvadex.lang.pack.bsm.BsmRecordPack;

/**
 * Test support for the agent that the tests run under (-javaagent, see the pom). It puts the agent
 * behind its licence check the way the tests may: it sets SecurityMaster's pcode, oid and key,
 * CypherConf's key and TcpSession's streams, here a buffer that the tests read packs from.
 */
public class LicensedAgent {
	private static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private static int read;
	private static final Map<Short, Class<? extends Pack>> types = new HashMap<Short, Class<? extends Pack>>();

	static {
		Class[] all = { ParamPack.class, TextPack.class, CounterPack1.class, HitMapPack1.class, RealtimeUserPack1.class,
				ExtensionPack.class, EventPack.class, ProfilePack.class, ActiveStackPack1.class, ErrorSnapPack1.class,
				BsmRecordPack.class, StatTransactionPack.class, StatSqlPack.class, StatHttpcPack.class,
				StatErrorPack.class, StatRemoteIpPack.class, StatUserAgentPack.class };
		for (int i = 0; i < all.length; i++) {
			try {
				types.put(((Pack) all[i].newInstance()).getPackType(), all[i]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Writes these settings (key, value, ...) as the settings file and reloads it. */
	public static void settings(String... kv) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		File file = new File(System.getProperty("valvadex.home"), "valvadex.conf");
		file.getParentFile().mkdirs();
		long last = file.lastModified();
		OutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
		file.setLastModified(Math.max(System.currentTimeMillis(), last + 2000));
		Configure.getInstance().reload();
	}

	/** The licensed state, once; returns when the agent has finished its boot and traces. */
	public static synchronized void start() throws Exception {
		SecurityMaster secu = SecurityMaster.getInstance();
		if (secu.PCODE == 0) {
			CypherConf.TRANSFER_KEY = 0x5a5a1234;
			CypherConf.NET_CYPHER = new Cypher("fedcba9876543210".getBytes("UTF-8"), Configure.getInstance().cypher_level);
			secu.SECURE_KEY = "0123456789abcdef".getBytes("UTF-8");
			secu.cypher = new Cypher(secu.SECURE_KEY, 0);
			secu.OID = 1234;
			Field socket = TcpSession.class.getDeclaredField("socket");
			Field dout = TcpSession.class.getDeclaredField("dout");
			socket.setAccessible(true);
			dout.setAccessible(true);
			TcpSession tcp = TcpSession.getInstance();
			dout.set(tcp, new DataOutputX(new OutputStream() {
				public void write(int b) {
					synchronized (sent) {
						sent.write(b);
					}
				}

				public void write(byte[] b, int off, int len) {
					synchronized (sent) {
						sent.write(b, off, len);
					}
				}
			}));
			socket.set(tcp, new Socket());
			secu.PCODE = 77;
			// as an open session sets it; texts are flushed (every 5 s) only once connected
			TcpSession.last_connected_time = System.currentTimeMillis();
		}
		long until = System.currentTimeMillis() + 30000;
		while (Configure.getInstance().transaction_enabled == false && System.currentTimeMillis() < until)
			Thread.sleep(50);
	}

	/** The packs sent since the last call, read back from their frames. */
	public static List<Pack> packs() {
		byte[] b;
		synchronized (sent) {
			b = sent.toByteArray();
		}
		List<Pack> list = new ArrayList<Pack>();
		while (read + 22 <= b.length) {
			int len = DataInputX.toInt(b, read + 18);
			if (read + 22 + len > b.length)
				break;
			byte mode = b[read + 1];
			byte[] payload = new byte[len];
			System.arraycopy(b, read + 22, payload, 0, len);
			read += 22 + len;
			if (mode == 1)
				payload = TcpRequestMgr.hide(payload);
			else if (mode == 2)
				payload = CypherConf.NET_CYPHER.decrypt(payload, 0, payload.length);
			list.add(read(payload));
		}
		return list;
	}

	/** A pack from one frame's payload: its type, then the pack. */
	public static Pack read(byte[] payload) {
		DataInputX in = new DataInputX(payload);
		try {
			return types.get(in.readShort()).newInstance().read(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to timeout ms for the packs of this type, collecting all it reads meanwhile. */
	public static <T extends Pack> List<T> await(Class<T> type, List<Pack> seen, long timeout) throws Exception {
		long until = System.currentTimeMillis() + timeout;
		List<T> found = new ArrayList<T>();
		while (true) {
			seen.addAll(packs());
			found.clear();
			for (int i = 0; i < seen.size(); i++) {
				if (type.isInstance(seen.get(i)))
					found.add(type.cast(seen.get(i)));
			}
			if (found.size() > 0 || System.currentTimeMillis() > until)
				return found;
			Thread.sleep(100);
		}
	}
}
