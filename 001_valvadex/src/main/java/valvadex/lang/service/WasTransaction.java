/*
 * Transaction subtype that adds client and call-chain fields after the base fields: an int
 * address, then decimals for user, agent, referer, status, mtid, depth and caller. It always
 * writes the WAS_2 layout. read parses the base record first, then these fields, skipping one
 * extra decimal that only the oldest WAS layout carries.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.DateUtil;
import valvadex.util.Hexa32;

public class WasTransaction extends Transaction {
	public int ipaddr;
	public long userid;
	public int userAgent;
	public int referer;
	public int status;
	public long mtid;
	public int mdepth;
	public long mcaller;

	public WasTransaction(byte readType) {
		super(readType);
	}

	public WasTransaction() {
		super(TransactionEnum.WAS_2);
	}

	/**
	 * Short log form with the end time as a timestamp and the service id through Hexa32; the added
	 * fields are left out.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("WAS ");
		sb.append(DateUtil.timestamp(this.endTime));
		sb.append(" service=").append(Hexa32.toString32(this.service));
		sb.append(" elapsed=").append(this.elapsed);
		sb.append(" error=").append(this.error);
		return sb.toString();
	}

	public byte getServiceType() {
		return TransactionEnum.WAS_2;
	}

	public void write(DataOutputX o) {
		super.write(o);
		// ipaddr is written as a fixed int, not a decimal, so read must use readInt for it.
		o.writeInt(this.ipaddr);
		o.writeDecimal(this.userid);
		o.writeDecimal(this.userAgent);
		o.writeDecimal(this.referer);
		o.writeDecimal(this.status);
		o.writeDecimal(this.mtid);
		o.writeDecimal(this.mdepth);
		o.writeDecimal(this.mcaller);
	}

	public Transaction read(DataInputX d) {
		super.read(d);
		this.ipaddr = d.readInt();

		if (_readType == TransactionEnum.WAS) {
			d.readDecimal(); // extra field of the oldest format, discarded
		}

		this.userid = d.readDecimal();
		this.userAgent = (int) d.readDecimal();
		this.referer = (int) d.readDecimal();
		this.status = (int) d.readDecimal();
		this.mtid = d.readDecimal();
		this.mdepth = (int) d.readDecimal();
		this.mcaller = d.readDecimal();
		return this;
	}

	/**
	 * Unlike AppTransaction, returns the mtid stored in the record.
	 */
	public long getMtid() {
		return mtid;
	}
}
