/*
 * Holds one record of integer ids and timings. It is serialized as a leading zero byte followed by
 * seven variable-length decimals, and read must consume the fields in exactly the order write
 * emits them.
 */
package valvadex.lang.pack.bsm;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BsmRecord {
	public int url;
	public int referer;
	public int userAgent;
	public int login;
	public int clientIp;
	public long userId;
	public int elapsed;

	public void write(DataOutputX o) {
		o.writeByte(0);
		o.writeDecimal(this.url);
		o.writeDecimal(this.referer);
		o.writeDecimal(this.userAgent);
		o.writeDecimal(this.login);
		o.writeDecimal(clientIp);
		o.writeDecimal(userId);
		o.writeDecimal(elapsed);
	}

	public BsmRecord read(DataInputX in) {
		// Discards the leading byte that write always emits as 0, without checking it.
		in.readByte();
		url = (int) in.readDecimal();
		referer = (int) in.readDecimal();
		userAgent = (int) in.readDecimal();
		login = (int) in.readDecimal();
		clientIp = (int) in.readDecimal();
		userId = in.readDecimal();
		elapsed = (int) in.readDecimal();
		return this;
	}
}
