/*
 * A database table pack whose getPackType always returns 16393.
 */
package valvadex.lang.pack.db;

// vacuum
public class DbVacuumRunningPack extends AbstractDbTablePack {

	public short getPackType() {
		return 16393;
	}
}
