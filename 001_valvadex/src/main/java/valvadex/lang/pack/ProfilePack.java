package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.Transaction;
import valvadex.lang.step.Step;

/**
 * One finished transaction with its steps.
 */
public class ProfilePack extends AbstractPack {
	public Transaction transaction;
	public byte[] profile;

	public short getPackType() {
		return 1280;
	}

	/**
	 * Call after transaction.active is set; the steps are serialized at once.
	 */
	public void setProfile(Step[] steps) {
		this.profile = Step.toBytes(steps);
	}

	public void write(DataOutputX o) {
		super.write(o);
		o.writeBlob(Transaction.toBytes(transaction));
		o.writeBlob(profile);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		transaction = Transaction.toObject(in.readBlob());
		profile = in.readBlob();
		return this;
	}
}
