/*
 * Sets starttime to the current wall time minus the uptime reported by SysJMX.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

public class SelfMonitor implements ICounterTask {
	public void process(CounterPack1 p) {
		p.starttime = System.currentTimeMillis() - SysJMX.getUptime(); 
	}

}
