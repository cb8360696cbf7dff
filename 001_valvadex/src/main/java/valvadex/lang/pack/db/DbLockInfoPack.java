/*
 * A database table pack whose getPackType always returns 16398.
 */
package valvadex.lang.pack.db;

// lock info
public class DbLockInfoPack extends AbstractDbTablePack {

	public short getPackType() {
		return 16398;
	}
}
