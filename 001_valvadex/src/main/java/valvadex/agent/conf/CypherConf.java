package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

public class CypherConf {
	// written into every frame header; 0 until the handshake
	public static int TRANSFER_KEY = 0;
	// the session cypher made from the key the collector hands over
	public static Cypher NET_CYPHER = null;

	/**
	 * data is the key-reset reply: [int transfer key][session key bytes], encrypted with the
	 * licence cypher when cypher_level > 0.
	 */
	public static void updateNetCypherKey(byte[] data) {
		int level = Configure.getInstance().cypher_level;
		if (level > 0) {
			data = SecurityMaster.getInstance().cypher.decrypt(data, 0, data.length);
		}
		byte[] key = new byte[data.length - 4];
		System.arraycopy(data, 4, key, 0, key.length);
		NET_CYPHER = new Cypher(key, level);
		TRANSFER_KEY = DataInputX.toInt(data, 0);
	}
}
