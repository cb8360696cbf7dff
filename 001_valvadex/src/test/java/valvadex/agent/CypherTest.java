/*
 * Checks that Cypher round-trips a small DataOutputX message. It also checks that a
 * licence-encrypted handshake reply installs the transfer key and a NET_CYPHER built on the
 * session key.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import valvadex.agent.conf.CypherConf;
import valvadex.io.DataOutputX;

public class CypherTest {
	private final byte[] msg = new DataOutputX().writeText("hello").writeInt(7).toByteArray();

	@Test
	public void encryptsAndDecryptsBack() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		byte[] e = new Cypher(key, 0).encrypt(msg);
		// A separate array with the same bytes decrypts, so the result depends only on the key
		// bytes.
		assertArrayEquals(msg, new Cypher(key.clone(), 0).decrypt(e, 0, e.length));
		// A wrong key may throw or may yield other bytes; either passes, and only getting msg back
		// fails.
		try {
			byte[] d = new Cypher("0123456789abcdeX".getBytes("UTF-8"), 0).decrypt(e, 0, e.length);
			assertFalse(Arrays.equals(msg, d));
		} catch (RuntimeException wrongKey) {
		}
	}

	@Test
	public void theHandshakeKeyBecomesTheNetCypher() throws Exception {
		// as after a licence: the collector's reply [transfer key][session key] under the licence cypher
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.SECURE_KEY = "0123456789abcdef".getBytes("UTF-8");
		secu.cypher = new Cypher(secu.SECURE_KEY, 0);
		byte[] session = "fedcba9876543210".getBytes("UTF-8");
		// The reply is laid out as an int transfer key followed by the raw session key bytes.
		byte[] reply = new DataOutputX().writeInt(0x5a5a1234).write(session).toByteArray();
		CypherConf.updateNetCypherKey(secu.cypher.encrypt(reply));
		assertEquals(0x5a5a1234, CypherConf.TRANSFER_KEY);
		byte[] frame = CypherConf.NET_CYPHER.encrypt(msg);
		// The net cypher must use the session key at Configure's cypher_level.
		assertArrayEquals(msg, new Cypher(session, Configure.getInstance().cypher_level).decrypt(frame, 0, frame.length));
	}
}
