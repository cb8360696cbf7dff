/*
 * Keeps one TCP session to the configured server alive from a single daemon thread. open()
 * connects and may first ask the server for an agent name. It then sends a key-reset frame and
 * accepts the session only if the reply carries this agent's PCODE and OID. The returned key goes
 * to CypherConf before the streams are stored in the fields. run() retries open() until it
 * succeeds, watches for shutdown and for name-reset requests, and closes the session when either
 * occurs. send() and read() share one frame layout: version byte 1, code byte, long PCODE, int
 * OID, int key, then a length-prefixed body.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.util.OidUtil;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {
	/**
	 * Created once, lazily, under the class lock; the thread starts when it is created.
	 */
	private static TcpSession inst;
	/**
	 * Synchronized so that concurrent first callers cannot create and start two session threads;
	 * the thread is a daemon, so it does not keep the JVM alive.
	 */
	public static synchronized TcpSession getInstance() {
		if (inst == null) {
			inst = new TcpSession();
			inst.setDaemon(true);
			inst.start();
		}
		return inst;
	}
	/**
	 * Resets last_connected_time to 0 and nulls the streams, so isOpen() becomes false, send()
	 * returns false and read() returns empty. The send and read failure paths call it, and so do
	 * run() and open().
	 */
	public void close() {
		last_connected_time=0;
		FileUtil.close(din);
		FileUtil.close(dout);
		FileUtil.close(socket);
		socket = null;
		din = null;
		dout = null;
	}

	/**
	 * Checks only the socket reference; a dead peer is noticed only when send() or read() fails
	 * and calls close().
	 */
	public boolean isOpen() {
		return socket != null;
	}

	protected Socket socket = null;

	DataInputX din = null;
	DataOutputX dout = null;
	/**
	 * Set to true on each successful open; nothing in this class clears it.
	 */
	public boolean newly_opened = false;
	
	/**
	 * Wall-clock milliseconds of the last successful open, or 0 after close(); static, so it is
	 * shared.
	 */
	public static long last_connected_time=0;
	/**
	 * Starts false on Java 1.4 and 1.5; after any failed MAC lookup it stays false for good.
	 */
	private static boolean okMacAddress = SystemUtil.IS_JAVA_1_4 == false && SystemUtil.IS_JAVA_1_5 == false;
	/**
	 * The auto_oname_reset value last acted on; open() and run() compare it with the live
	 * configuration, and a difference triggers renaming.
	 */
	private static int auto_oname_reset=Configure.getInstance().auto_oname_reset; 

	/**
	 * Nothing is stored in din, dout or socket until the key exchange succeeds; every failure path
	 * closes the local conn instead.
	 */
	public boolean open() {
		if (isOpen()) {
			return true;
		}
		// 라이센스를 얻지 못했다면, 연결 하지 않는다.
		if (secuMaster.PCODE == 0) {
			return false;
		}
		if (Configure.TCP_SESSION_ALLOWED == false) {
			return false;
		}
		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int so_timeout = conf.tcp_so_timeout;
		int connection_timeout = conf.tcp_connection_timeout;
		Socket conn = new Socket();
		try {
			// connection_timeout bounds only the connect; a timeout throws into the outer catch,
			// which logs and returns false.
			conn.connect(new InetSocketAddress(host, port), connection_timeout);
			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();
			if (Configure.getInstance().auto_oname_enabled) {
				String oname=System.getProperty("valvadex.oname");
				// Asks the server for a name when none is set or a reset was requested since the
				// last naming. The 8 s timeout covers that exchange, and so_timeout replaces it
				// below.
				if (StringUtil.isEmpty(oname) || auto_oname_reset != conf.auto_oname_reset) {
					conn.setSoTimeout(8000);
					prepareAutoOnameByServer(in,out, localAddr);
					auto_oname_reset=conf.auto_oname_reset;
				}
			}
			conn.setSoTimeout(so_timeout);
			// Hash of the hardware address of the interface that owns the local address; it stays
			// 0 when lookup is disabled, no interface matches, or the address is null.
			int mac = 0;
			try {
			if (okMacAddress) {
				NetworkInterface netif = NetworkInterface.getByInetAddress(local);
				if (netif != null) {
					byte[] macBytes = netif.getHardwareAddress();
					mac = macBytes == null ? 0 : HashUtil.hash(macBytes);
				}
			}
			} catch (Throwable t) {
				okMacAddress=false;
			}

			// Runs before keyReset(), which reads ONAME, IP and OID from SecurityMaster.
			secuMaster.decideAgentOnameOid(localAddr, mac);

			try {
				// conn is not yet in the fields, so it is closed directly before close() resets
				// them.
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("WA125","KeyReset " + host + ":" + port , ie);
				FileUtil.close(conn);
				close();
				return false;
			}
			// Returns null when PCODE or OID differ; a read failure throws DataIOException into
			// the outer catch.
			byte[] data = readKeyReset(in);
			// A mismatched or empty reply closes only the local streams and socket and returns
			// false, without logging.
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				return false;
			}

			Logger.println("WA123", AnsiPrint.green("The license key is ok"));
			// The reply body is installed as the net cypher key before the session is published.
			CypherConf.updateNetCypherKey(data);

			din = in;
			dout = out;
			this.socket = conn;
			this.newly_opened = true;
			Logger.println("WA124", AnsiPrint.green("New session is ready " + host + ":" + port));
			// Clearing the counter lets the next run of failures be logged again.
			openlog=0;
			last_connected_time=System.currentTimeMillis();
			return true;
		} catch (Throwable e) {
			// Only the first five consecutive failures are logged (openlog 0 to 4) until a
			// successful open resets it.
			if (openlog++ < 5) {
				Logger.println("WA125",e.getMessage() + " " + host + ":" + port);
			}
			FileUtil.close(conn);
			close();
		}
		return false;
	}
	/**
	 * Sends the name prefix and the local IPv4 address as an int under flag -4. It stores the
	 * returned name in valvadex.oname, so later opens skip this exchange. A DataIOException is
	 * rethrown as its cause so open() logs the real error.
	 */
	private void prepareAutoOnameByServer(DataInputX in, DataOutputX out, String localAddr) throws Throwable {
		try {
		String auto_oname_prefix = conf.auto_oname_prefix;
		// Placeholders are expanded only if the prefix contains "{"; otherwise the prefix is sent
		// as written.
		if (auto_oname_prefix.indexOf("{")>=0) {
			OidUtil ou = new OidUtil();
			ou.setIp(localAddr);
			ou.setHostName(SysJMX.getHostName());
			ou.setCmd(System.getProperty("sun.java.command"));
			auto_oname_prefix = ou.mkOname(conf.auto_oname_prefix);
		}

		
		DataOutputX pout = new DataOutputX();
		pout.writeText(auto_oname_prefix);
		pout.writeInt(IPUtil.toInt(localAddr));
		byte[] msg = pout.toByteArray();
		if (conf.cypher_level > 0) {
			msg = secuMaster.cypher.encrypt(msg);
		}
		// trkey is 0 for levels 0 and 128; any other level packs byte 0x01 and then level/8. For
		// example, level 64 gives the bytes {0x01, 0x08, 0, 0}.
		int trkey = 0;
		if (conf.cypher_level != 128) {
			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				byte b0 = (byte) 0x01;
				byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[]{b0, b1, 0, 0}, 0);
			}
		}
		out.writeByte(1);
		out.writeByte(-4);
		out.writeLong(secuMaster.PCODE);
		// The OID slot is sent as 0 in this request.
		out.writeInt(0);
		out.writeInt(trkey);
		out.writeIntBytes(msg);
		out.flush();

		// The header fields of the reply are read only to advance the stream; only the body,
		// capped at READ_MAX, is used.
		in.readByte();
		in.readByte();
		in.readLong();
		long oid = in.readInt();
		in.readInt();
		byte[] data = in.readIntBytes(READ_MAX);
		// Decrypted under the same level > 0 condition that encrypted the request.
		if (conf.cypher_level > 0) {
			data = secuMaster.cypher.decrypt(data, 0, data.length);
		}
		String oname = new DataInputX(data).readText();
		System.setProperty("valvadex.oname",oname);
		System.setProperty("valvadex.autoname","true");
		Logger.info("AUTO ONAME : "+oname);
		} catch(DataIOException e) {
			throw e.getCause();
		}
	}

	/**
	 * Counts consecutive failed opens to limit logging.
	 */
	private long openlog = 0;

	/**
	 * Polls every 100 ms with no timeout, so it blocks until some open() succeeds.
	 */
	public void waitForConnection() {
		while (isOpen() == false) {
			ThreadUtil.sleep(100);
		}
	}

	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			// While shutdown is set, any open session is closed and the flag is rechecked every 5
			// s; no reconnect happens until it clears.
			if (conf.shutdown) {
				if (isOpen()) {
					close();
				}
				ThreadUtil.sleep(5000);
				continue;
			}
			// Up to five quick attempts 1 s apart, then attempts every 5 s until a connection
			// succeeds.
			for (int i = 0; i < 5 && isOpen() == false; i++) {
				if (open() == false)
					ThreadUtil.sleep(1000);
			}
			while (isOpen() == false) {
				if (open() == false) {
					ThreadUtil.sleep(5000);
				}
			}
			// Checks every 5 s. A changed reset counter clears the name, if auto naming is on, so
			// the next open() asks the server again; close() then forces that reconnect.
			while (isOpen() && !conf.shutdown) {
				ThreadUtil.sleep(5000);
				if(conf.auto_oname_reset!=auto_oname_reset) {
					if (Configure.getInstance().auto_oname_enabled) {
					System.setProperty("valvadex.oname", "");
					}
					close();
				}
			}
		}
	}

	/**
	 * Reads one frame with its body capped at 1024 bytes; any read failure is rethrown with a
	 * license or version message.
	 */
	protected byte[] readKeyReset(DataInputX in) {
		try {
			in.readByte(); // version
			in.readByte(); // flag
			long pcode = in.readLong();
			long oid = in.readInt();
			in.readInt(); // tr_key
			byte[] data = in.readIntBytes( 1024);
			if (pcode != SecurityMaster.getInstance().PCODE || oid != SecurityMaster.getInstance().OID) {
				return null;
			}
			return data;
		} catch (DataIOException e) {
			throw new DataIOException("License key or invalid agent version error(fail key)", e);
		}
	}

	/**
	 * The body is "hello", ONAME and IP, encrypted when level > 0. The flag is -1 at level 128,
	 * otherwise -3; trkey is packed as in prepareAutoOnameByServer and stays 0 at level 128.
	 */
	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();

		byte[] msg = new DataOutputX().writeText("hello").writeText(secu.ONAME).writeInt(secu.IP).toByteArray();

		if (conf.cypher_level > 0) {
			msg = secu.cypher.encrypt(msg);
		}
		DataOutputX out = new DataOutputX();
		out.writeByte(1);

		int trkey = 0;
		if (conf.cypher_level == 128) {
			out.writeByte(-1);
		} else {
			out.writeByte(-3);
			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				byte b0 = (byte) 0x01;
				byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[]{b0, b1, 0, 0}, 0);
			}
		}
		out.writeLong(SecurityMaster.getInstance().PCODE);
		out.writeInt(SecurityMaster.getInstance().OID);
		out.writeInt(trkey);
		out.writeIntBytes(msg);

		out.flush();

		return out.toByteArray();
	}

	/**
	 * Keeps concurrent frames from interleaving on dout; each frame is built outside the lock.
	 */
	private final Object sendLock = new Object();

	/**
	 * Upper bound, 8 MiB, on a body read from the server.
	 */
	static final int READ_MAX = 8 * 1024 * 1024;

	/**
	 * Returns false without sending when no session exists. Any failure logs and calls close(),
	 * which ends run()'s watch loop and leads to a reconnect.
	 */
	public boolean send(byte code, boolean flush, byte[] b) {
		try {
			if (dout == null) {
				return false;
			}
			DataOutputX out = new DataOutputX();
			out.writeByte(1);
			out.writeByte(code);

			out.writeLong(secuMaster.PCODE);
			out.writeInt(secuMaster.OID);
			out.writeInt(CypherConf.TRANSFER_KEY);

			out.writeIntBytes(b);
			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush) {
					dout.flush();
				}
			}
			return true;
		} catch (Throwable t) {
			Logger.println("WA126","sender ", t);
			close();
		}
		return false;
	}

	Configure conf = Configure.getInstance();

	SecurityMaster secuMaster = SecurityMaster.getInstance();

	/**
	 * One shared instance is returned for no session, for foreign frames and for errors, so
	 * callers should not modify it.
	 */
	static TcpReturn empty = new TcpReturn();

	/**
	 * With no session it sleeps 10 ms before returning empty, so a polling caller does not spin.
	 */
	public TcpReturn read() {
		try {
			if (din == null) {
				ThreadUtil.sleep(10);
				return empty;
			}
			TcpReturn out = new TcpReturn();
			din.readByte(); //version
			out.code = din.readByte();
			long pcode = din.readLong();
			long oid = din.readInt();
			out.transfer_key = din.readInt();
			out.data = din.readIntBytes(READ_MAX);
			// A frame for another PCODE or OID is dropped, but the session stays open.
			if (pcode == secuMaster.PCODE && oid == secuMaster.OID) {
				return out;
			}
			return empty;
		} catch (DataIOException e) {
			// The log detail depends on the cause: none, an IOException logged by class name, or
			// another cause logged in full.
			Throwable c = e.getCause();
			if (c == null)
				Logger.println("WA127","read " + e);
			else if (c instanceof IOException) {
				Logger.println("WA128","read " + (c.getClass().getName() ) , c);
			} else{
				Logger.println("WA129","read " + c , c);
				}
		} catch (Throwable t) {
			Logger.println("WA130","reader ", t);
		}
		close();
		return empty;
	}
}
