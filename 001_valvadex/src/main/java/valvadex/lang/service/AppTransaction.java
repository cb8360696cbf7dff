/*
 * Transaction subtype with no fields beyond the base. It serializes exactly the base fields,
 * defaults to the APP_2 layout, and reports no mtid by returning 0.
 */
package valvadex.lang.service;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class AppTransaction extends Transaction {
	public AppTransaction(byte readType) {
		super(readType);
	}

	public AppTransaction() {
		super(TransactionEnum.APP_2);
	}

	public byte getServiceType() {
		return TransactionEnum.APP_2;
	}

	public void write(DataOutputX o) {
		super.write(o);
	}

	public Transaction read(DataInputX in) {
		super.read(in);
		return this;
	}

	public long getMtid() {
		return 0;
	}

}
