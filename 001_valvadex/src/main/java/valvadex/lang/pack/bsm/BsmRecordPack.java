package valvadex.lang.pack.bsm;

import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;

/**
 * A batch of BsmRecords, written through BsmRecord.write into one blob plus their count.
 */
public class BsmRecordPack extends AbstractPack {
	public byte[] records;
	public int record_count;

	public short getPackType() {
		return 2048;
	}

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

	public BsmRecordPack setRecords(List<BsmRecord> items) {
		DataOutputX o = new DataOutputX();
		o.writeDecimal(items.size());
		for (int i = 0; i < items.size(); i++) {
			items.get(i).write(o);
		}
		this.records = o.toByteArray();
		this.record_count = items.size();
		return this;
	}

	@Override
	public String toString() {
		return "BsmRecordPack " + super.toString() + ",records=" + record_count;
	}
}
