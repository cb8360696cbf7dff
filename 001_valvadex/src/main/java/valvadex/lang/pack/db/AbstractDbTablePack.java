/*
 * Writes a decimal row count, then each DbxRecord through its own write. read builds a fresh list
 * and a fresh DbxRecord per row, so a table from an earlier read is replaced, not appended to.
 */
package valvadex.lang.pack.db;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

/**
 * Rows of a database listing (sessions, locks, settings...), one DbxRecord each.
 */
public abstract class AbstractDbTablePack extends AbstractPack {
	public List<DbxRecord> records = new ArrayList<DbxRecord>();

	public void write(DataOutputX o) {
		super.write(o);
		o.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++)
			records.get(i).write(o);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		int n = (int) in.readDecimal();
		records = new ArrayList<DbxRecord>(n);
		for (int i = 0; i < n; i++)
			records.add(new DbxRecord().read(in));
		return this;
	}
}
