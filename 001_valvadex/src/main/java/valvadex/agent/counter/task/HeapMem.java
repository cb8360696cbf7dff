/*
 * Reports heap total and used in kilobytes from Runtime, plus the count of objects pending
 * finalization. On Java 1.5 to 1.7 only, it also reports the used size of the first pool whose
 * name contains "PERM GEN". That pool is found once, in the constructor.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class HeapMem implements ICounterTask {

	MemoryPoolMXBean permGenBean = null;
	MemoryMXBean membean;
	public HeapMem() {
		try {
			membean = ManagementFactory.getMemoryMXBean();
			// The pool is searched only on these versions. Elsewhere permGenBean stays null and
			// heap_perm is never written.
			if (SystemUtil.IS_JAVA_1_5 || SystemUtil.IS_JAVA_1_6 || SystemUtil.IS_JAVA_1_7) {
				List<MemoryPoolMXBean> l =ManagementFactory.getMemoryPoolMXBeans();
				for (MemoryPoolMXBean bean : l) {
					if(bean.getName().toUpperCase().contains("PERM GEN")){
						permGenBean=bean;
						break;
					}
				}
			}				
		} catch (Throwable t) {
		}
	}

	public void process(CounterPack1 p) {
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// Example: total 536870912 and free 134217728 bytes give heap_tot 524288 and heap_use
		// 393216.
		long used = total - free;
		p.heap_tot = (int) (total / 1024);
		p.heap_use = (int) (used / 1024);

		try {
			p.heap_pending_finalization = membean
					.getObjectPendingFinalizationCount();

			if (permGenBean != null) {
				MemoryUsage usage =  permGenBean.getUsage();
				used = usage.getUsed();
				p.heap_perm =(int) (used / 1024);
			}

		} catch (Exception e) {
		}

	}

}
