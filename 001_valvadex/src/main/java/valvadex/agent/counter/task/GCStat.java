package valvadex.agent.counter.task;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

public class GCStat implements ICounterTask {

	private List<GarbageCollectorMXBean> gcList = ManagementFactory.getGarbageCollectorMXBeans();
	private long oldCount = -1;
	private long oldTime;

	public void process(CounterPack1 p) {
		long count = 0;
		long time = 0;
		for (int i = 0; i < gcList.size(); i++) {
			GarbageCollectorMXBean gc = gcList.get(i);
			// -1 means the collector does not report it.
			count += Math.max(0, gc.getCollectionCount());
			time += Math.max(0, gc.getCollectionTime());
		}
		// The first reading only seeds the baseline. After that, the pack gets the collections and
		// the ms spent in them since the previous tick.
		if (oldCount >= 0) {
			p.gc_count = (int) (count - oldCount);
			p.gc_time = time - oldTime;
		}
		oldCount = count;
		oldTime = time;
	}

}
