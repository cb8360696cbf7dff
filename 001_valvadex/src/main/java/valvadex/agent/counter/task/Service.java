/*
 * Copies the service meter's count, time sum and errors into the pack. It keeps per-tick TPS and
 * mean-response samples and averages those from the last 30 seconds into tps and resp_time. It
 * then sends the bucket's hit map and resets the bucket.
 */
package valvadex.agent.counter.task;

import java.util.Enumeration;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.HitMapPack1;
import valvadex.util.LongKeyLinkedMap;

public class Service implements ICounterTask {
	public Service() {
		MeterService.getInstance().getBucket().reset();
	}

	class Item {
		double tps;
		double rtime;

		public Item(double tps, double rtime) {
			this.tps = tps;
			this.rtime = rtime;
		}
	}

	/**
	 * Samples are keyed by counter time, and setMax caps the map at six entries.
	 */
	LongKeyLinkedMap<Item> avg30 = new LongKeyLinkedMap<Item>(11, 1f).setMax(6);

	public void process(CounterPack1 p) {
		MeterService.Bucket b = MeterService.getInstance().getBucket();

		p.service_count = b.count;
		p.service_time = b.timesum;
		p.service_error = b.error;

		// Skipped when duration is zero or less, which avoids dividing by it. An idle tick stores
		// a zero sample, so it pulls the average down.
		if (p.duration > 0) {
			if (b.count <= 0)
				avg30.put(p.time, new Item(0, 0));
			else
				avg30.put(p.time, new Item((double) b.count / p.duration, (double) b.timesum / b.count));

			calcTpsResp(p, p.time - 30000);
		}

		// The hit map is taken before reset, then stamped with the counter time and sent.
		HitMapPack1 hp = b.hitmap;
		b.reset();

		hp.time = p.time;
		DataPackSender.send(hp);
	}

	private void calcTpsResp(CounterPack1 p, long basetime) {
		double t = 0;
		double r = 0;

		int c = 0;
		Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<Item>> en = avg30.entries();
		while (en.hasMoreElements()) {
			LongKeyLinkedMap.LongKeyLinkedEntry<Item> e = en.nextElement();
			if (e.getKey() >= basetime) {
				c++;
				t += e.getValue().tps;
				r += e.getValue().rtime;
			}
		}
		// Example: samples with tps 10 and 20 and rtime 100 and 300 give tps 15 and resp_time 200.
		// With no samples in range, both fields stay unchanged.
		if (c > 0) {
			p.tps = (float) (t / c);
			p.resp_time = (int) (r / c);
		}
	}

}
