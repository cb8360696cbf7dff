/*
 * A database table pack whose getPackType always returns 16394.
 */
package valvadex.lang.pack.db;

// setting
public class DbSettingsPack extends AbstractDbTablePack {

	public short getPackType() {
		return 16394;
	}
}
