/*
 * Holds one TransactionRec per service URL hash, up to 5000 records. StatSql and StatHttpc look
 * these records up through getService to add their per-service figures. send ships all records in
 * one StatTransactionPack and empties the table.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatTransactionPack.TransactionRec;
import valvadex.util.IntKeyLinkedMap;

public class StatTranx {
	private static StatTranx instance;

	public static synchronized StatTranx getInstance() {
		if (instance == null) {
			instance = new StatTranx();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	private final IntKeyLinkedMap<TransactionRec> table = new IntKeyLinkedMap<TransactionRec>(TABLE_MAX_SIZE + 1,
			1.0f) {

		// Returns null once the table is full, so getService can return null and callers must
		// check for it. time_min starts at Integer.MAX_VALUE so the first sample sets it.
		protected TransactionRec create(int hash) {
			if (isFull())
				return null;
			TransactionRec rec = new TransactionRec();
			rec.setUrlHash(hash);
			rec.time_min = Integer.MAX_VALUE;
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	public TransactionRec getService(int hash) {
		return table.intern(hash);
	}

	/**
	 * TimingSender calls this before the SQL and HTTP flushes.
	 */
	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			List<TransactionRec> out = new ArrayList<TransactionRec>(table.size() + 10);
			Enumeration<TransactionRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}
			table.clear();

			StatTransactionPack p = new StatTransactionPack().setRecords(out);
			p.time = now;
			DataPackSender.send(p);
		} catch (Exception e) {
			Logger.println("StatTranx", e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	private TimingSender timer = TimingSender.getInstance();
}
