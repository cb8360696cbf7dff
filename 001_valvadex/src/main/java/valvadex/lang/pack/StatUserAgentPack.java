/*
 * Carries request counts per user-agent hash as an int-to-int map, written after the base pack
 * fields; read clears the map before refilling it, so entries from an earlier read do not linger.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntMap;

/**
 * Requests per user-agent hash of one window.
 */
public class StatUserAgentPack extends AbstractPack {
	public IntIntMap userAgents = new IntIntMap(101, 1f);

	public short getPackType() {
		return 2309;
	}

	public void write(DataOutputX o) {
		super.write(o);
		writeMap(o, userAgents);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		userAgents.clear();
		readMap(in, userAgents);
		return this;
	}
}
