/*
 * A database counter pack whose getPackType always returns 16390.
 */
package valvadex.lang.pack.db;

// realcounter
public class DbRealCounterPack extends AbstractDbCounterPack {

	public short getPackType() {
		return 16390;
	}
}
