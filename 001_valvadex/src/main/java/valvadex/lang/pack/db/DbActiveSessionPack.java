/*
 * A database table pack whose getPackType always returns 16392.
 */
package valvadex.lang.pack.db;

// active session
public class DbActiveSessionPack extends AbstractDbTablePack {

	public short getPackType() {
		return 16392;
	}
}
