package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A pack whose body is a blob of records plus their count, the layout of StatTransactionPack.
 */
public abstract class AbstractRecordPack extends AbstractPack {
	public byte[] records;
	public int record_count;

	public void write(DataOutputX o) {
		super.write(o);
		o.writeBlob(records);
		o.writeDecimal(record_count);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		records = in.readBlob();
		record_count = (int) in.readDecimal();
		return this;
	}

	/**
	 * Keeps what o holds as the records, count of them.
	 */
	protected void setRecords(DataOutputX o, int count) {
		this.records = o.toByteArray();
		this.record_count = count;
	}
}
