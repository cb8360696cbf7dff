/*
 * Sends packs through DataPackSender and reads each frame back off an in-memory stream planted in
 * the TcpSession singleton. setUp fixes the pcode, oid, transfer key and net cypher, so every
 * header field and each protection mode can be checked exactly.
 */
package valvadex.agent.net;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.NETSTAT;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.TextPack;
import valvadex.util.IntIntMap;

/**
 * DataPackSender through TcpRequestMgr to the session's stream, behind the licence check: each
 * pack is one frame whose payload is protected as encrypt_level says and reads back whole.
 */
public class SenderTest {
	private static final ByteArrayOutputStream stream = new ByteArrayOutputStream();

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("valvadex.home", new File("target/sender-home").getAbsolutePath());
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 77;
		secu.OID = 1234;
		CypherConf.TRANSFER_KEY = 0x5a5a1234;
		CypherConf.NET_CYPHER = new Cypher("fedcba9876543210".getBytes("UTF-8"), 128);
		TcpSession tcp = TcpSession.getInstance();
		// The session writes into the shared in-memory stream that frame() drains.
		tcp.dout = new DataOutputX(stream);
		tcp.socket = new Socket();
		TcpSession.last_connected_time = System.currentTimeMillis();
	}

	@Test(timeout = 10000)
	public void counterPackUnderEachLevel() throws Exception {
		// encrypt_level values 1 to 3 map to frame modes 0 to 2: plain, hide and NET_CYPHER.
		for (int level = 1; level <= 3; level++) {
			Configure.getInstance().encrypt_level = level;
			CounterPack1 p = new CounterPack1();
			p.time = 1700000000000L;
			p.duration = 5;
			p.active_tx_slice = new short[] { 1, 0, 2 };
			p.active_tx_count = 3;
			p.db_num_active = new IntIntMap();
			p.db_num_active.put(11, 4);
			p.heap_use = 1 << 20;
			p.gc_time = -1;
			p.cpu = 12.5f;
			p.netstat = new NETSTAT();
			p.netstat.est = 9;
			p.thread_count = 42;
			DataPackSender.send(p);
			DataOutputX plain = new DataOutputX().writeShort(p.getPackType());
			p.write(plain);

			byte[] payload = frame(level - 1);
			// Only the plain mode carries the pack's own bytes unchanged.
			assertEquals(level == 1, Arrays.equals(plain.toByteArray(), payload));
			payload = unprotect(level - 1, payload);
			assertArrayEquals(plain.toByteArray(), payload);
			CounterPack1 back = (CounterPack1) read(payload);
			assertEquals(1, back.apType);
			assertEquals(4, back.db_num_active.get(11));
			// The map is checked by its entry first; then the original map is put back so that
			// toString compares the other fields.
			back.db_num_active = p.db_num_active;
			assertEquals(p.toString(), back.toString());
		}
	}

	@Test(timeout = 10000)
	public void textPackFromTextAgent() throws Exception {
		Configure.getInstance().encrypt_level = 2;
		long start = System.currentTimeMillis();
		DataTextAgent.SERVICE.add(501, "/order");
		// The repeated add sends no second record, so only two records arrive.
		DataTextAgent.SERVICE.add(501, "/order");
		DataTextAgent.SQL.add(502, "select 1");
		// This frame is expected in mode 2 and is decrypted with NET_CYPHER.
		TextPack t = (TextPack) read(unprotect(2, frame(2)));
		assertEquals(77, t.pcode);
		assertEquals(1234, t.oid);
		assertTrue(t.time >= start);
		assertEquals(2, t.records.size());
		assertEquals("1 501 /order", rec(t.records.get(0)));
		assertEquals("2 502 select 1", rec(t.records.get(1)));
	}

	private static String rec(TextPack.TextRec r) {
		return r.type + " " + r.hash + " " + r.text;
	}

	/** The payload of the one frame that reached the stream, after checking its header. */
	private static byte[] frame(int mode) throws Exception {
		byte[] b;
		while (true) {
			// ByteArrayOutputStream locks itself on each write, so holding its lock makes the read
			// and the reset one step against concurrent writes.
			synchronized (stream) {
				b = stream.toByteArray();
				// The header is 22 bytes: version, mode, long pcode, int oid, int transfer key,
				// and the int payload length at offset 18. The loop waits until the whole payload
				// has arrived.
				if (b.length >= 22 && b.length >= 22 + DataInputX.toInt(b, 18)) {
					stream.reset();
					break;
				}
			}
			Thread.sleep(20);
		}
		DataInputX in = new DataInputX(b);
		assertEquals(1, in.readByte());
		assertEquals(mode, in.readByte());
		assertEquals(77, in.readLong());
		assertEquals(1234, in.readInt());
		assertEquals(0x5a5a1234, in.readInt());
		byte[] payload = in.readIntBytes(b.length);
		assertEquals(b.length, 22 + payload.length);
		return payload;
	}

	private static byte[] unprotect(int mode, byte[] b) {
		if (mode == 1)
			return TcpRequestMgr.hide(b);
		return mode == 2 ? CypherConf.NET_CYPHER.decrypt(b, 0, b.length) : b;
	}

	private static Pack read(byte[] payload) {
		DataInputX in = new DataInputX(payload);
		short type = in.readShort();
		// 769 is taken as CounterPack1's type and anything else as TextPack; the assert catches a
		// mismatch.
		Pack p = type == 769 ? new CounterPack1() : new TextPack();
		assertEquals(type, p.getPackType());
		return p.read(in);
	}
}
