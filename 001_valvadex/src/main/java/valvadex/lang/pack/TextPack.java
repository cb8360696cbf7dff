/*
 * Serializes a list of text records after the base pack fields: a decimal count, then for each
 * record a type byte, an int hash and the text. read replaces the list with a new one sized to the
 * decoded count, so records from an earlier read are dropped rather than appended to.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A batch of hash ==> text records; type tells what the text names (service, sql, stack...).
 */
public class TextPack extends AbstractPack {
	public List<TextRec> records = new ArrayList<TextRec>();

	public short getPackType() {
		return 512;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			TextRec r = records.get(i);
			o.writeByte(r.type);
			o.writeInt(r.hash);
			o.writeText(r.text);
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// The count arrives as a decimal and is narrowed to int; type, hash and text must then be
		// taken in the same order write used.
		int n = (int) in.readDecimal();
		records = new ArrayList<TextRec>(n);
		for (int i = 0; i < n; i++) {
			byte type = in.readByte();
			int hash = in.readInt();
			records.add(new TextRec(type, hash, in.readText()));
		}
		return this;
	}

	@Override
	public String toString() {
		return "TextPack " + super.toString() + ",records=" + records.size();
	}

	public static class TextRec {
		public byte type;
		public int hash;
		public String text;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}
	}
}
