/*
 * Carries one titled event. After the common header it writes the title and the message as UTF-8
 * blobs around a one-byte level, and read() takes them back in the same order, keeping null texts
 * null.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class EventPack extends AbstractPack {
	public String title;
	public byte level; // 10 info, 30 warning
	public String message;

	public short getPackType() {
		return 1024;
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeText(title);
		o.writeByte(level);
		o.writeText(message);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		title = in.readText();
		level = in.readByte();
		message = in.readText();
		return this;
	}

	@Override
	public String toString() {
		return "Event " + super.toString() + ",title=" + title + ",level=" + level + ",message=" + message;
	}
}
