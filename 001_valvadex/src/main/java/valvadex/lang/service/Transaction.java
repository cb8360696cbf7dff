/*
 * Base of the serialized transaction records: holds the shared timing, SQL and HTTP-call counters
 * and writes them as a long txid followed by variable-length decimals. toBytes prefixes the
 * subclass's service-type byte. toObject reads that byte back, lets TransactionEnum build the
 * matching subclass with it as the read type, then calls read. write always emits the newest
 * layout, while read also accepts the two older layouts selected by _readType.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public abstract class Transaction {
	public long txid;
	public long endTime;
	public int service;
	public int elapsed;
	public long error;
	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int httpcCount;
	public int httpcTime;
	public boolean active;
	public long steps_data_pos;
	/**
	 * Layout version the record is parsed in, fixed at construction; write ignores it.
	 */
	protected byte _readType;
	public int cipher;

	public Transaction(byte readType) {
		_readType = readType;
	}

	public void write(DataOutputX o) {
		o.writeLong(this.txid);
		o.writeDecimal(this.endTime);
		o.writeDecimal(this.service);
		o.writeDecimal(this.elapsed);
		o.writeDecimal(this.error);
		o.writeDecimal(this.cpuTime);
		o.writeDecimal(this.sqlCount);
		o.writeDecimal(this.sqlTime);
		o.writeDecimal(this.sqlFetchCount);
		o.writeDecimal(this.sqlFetchTime);
		o.writeDecimal(this.malloc);
		o.writeDecimal(this.httpcCount);
		o.writeDecimal(this.httpcTime);
		o.writeBoolean(this.active);
		o.writeDecimal(this.steps_data_pos);
		o.writeDecimal(this.cipher);
	}

	public Transaction read(DataInputX in) {
		this.txid = in.readLong();
		this.endTime = in.readDecimal();
		this.service = (int) in.readDecimal();
		this.elapsed = (int) in.readDecimal();
		this.error = in.readDecimal();
		this.cpuTime = (int) in.readDecimal();
		this.sqlCount = (int) in.readDecimal();
		this.sqlTime = (int) in.readDecimal();
		this.sqlFetchCount = (int) in.readDecimal();
		this.sqlFetchTime = (int) in.readDecimal();
		this.malloc = in.readDecimal();
		this.httpcCount = (int) in.readDecimal();
		this.httpcTime = (int) in.readDecimal();

		// The tail after httpcTime differs by layout: WAS and APP carry active and steps_data_pos,
		// the _1 layouts carry steps_data_pos and cipher, and the _2 layouts carry all three.
		// Fields missing from an older layout keep their defaults, e.g. a type-3 record leaves
		// active false.
		switch (_readType) {
		case TransactionEnum.WAS:
		case TransactionEnum.APP:
			active = in.readBoolean();
			steps_data_pos = in.readDecimal();
			break;
		case TransactionEnum.WAS_1:
		case TransactionEnum.APP_1:
			steps_data_pos = in.readDecimal();
			cipher = (int) in.readDecimal();
			break;
		default: // WAS_2, APP_2
			active = in.readBoolean();
			steps_data_pos = in.readDecimal();
			cipher = (int) in.readDecimal();
		}

		return this;
	}

	public abstract byte getServiceType();

	public abstract long getMtid();

	/**
	 * The type byte must come first because toObject dispatches on it before any field is read.
	 */
	public static byte[] toBytes(Transaction s) {
		DataOutputX dout = new DataOutputX();
		dout.writeByte(s.getServiceType());
		s.write(dout);
		return dout.toByteArray();
	}

	public static Transaction toObject(byte[] b) {
		DataInputX din = new DataInputX(b);
		Transaction transaction = TransactionEnum.create(din.readByte());
		transaction.read(din);
		return transaction;
	}

	public static Transaction toObject(DataInputX din) {
		Transaction transaction = TransactionEnum.create(din.readByte());
		transaction.read(din);
		return transaction;
	}
}
