package valvadex.lang.pack.bsm;

import java.util.List;

import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractRecordPack;

/**
 * A batch of BsmRecords, written through BsmRecord.write into one blob plus their count.
 */
public class BsmRecordPack extends AbstractRecordPack {

	public short getPackType() {
		return 2048;
	}

	public BsmRecordPack setRecords(List<BsmRecord> items) {
		DataOutputX o = new DataOutputX();
		o.writeDecimal(items.size());
		for (int i = 0; i < items.size(); i++) {
			items.get(i).write(o);
		}
		setRecords(o, items.size());
		return this;
	}

	@Override
	public String toString() {
		return "BsmRecordPack " + super.toString() + ",records=" + record_count;
	}
}
