/*
 * Outside mini mode, sends a pack each tick with the estimated distinct-user count and the
 * HyperLogLog bytes from MeterUsers, stamped with the counter time. A null sketch sends nothing.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.RealtimeUserPack1;
import valvadex.util.cardinality.HyperLogLog;

public class RealtimeUser implements ICounterTask {
	public RealtimeUser() {
		// Calls getRealtimeUsers once before the first tick and discards the result.
		MeterUsers.getRealtimeUsers();
	}

	public void process(CounterPack1 p) {
		if(Configure.getInstance().mini_enabled)
			return;
		
		
		HyperLogLog hll = MeterUsers.getRealtimeUsers();
		if (hll == null)
			return;

		RealtimeUserPack1 pk = new RealtimeUserPack1();
		pk.time = p.time;
		pk.cadinality = (int) hll.cardinality();
		pk.logbits = hll.getBytes();
		DataPackSender.send(pk);
	}

}
