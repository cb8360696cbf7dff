package valvadex.lang.pack.db;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

/**
 * Counters of one database: a single record of DBMX id ==> value.
 */
public abstract class AbstractDbCounterPack extends AbstractPack {
	public DbxRecord record = new DbxRecord();

	public void write(DataOutputX o) {
		super.write(o);
		record.write(o);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		record = new DbxRecord().read(in);
		return this;
	}
}
