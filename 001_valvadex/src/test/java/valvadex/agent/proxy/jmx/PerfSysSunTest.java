package valvadex.agent.proxy.jmx;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The JMX readings the counter task sends when Sigar is off.
 */
public class PerfSysSunTest {
	@Test
	public void readingsAreNeverNegativeNorNaN() {
		PerfSysSun jmx = new PerfSysSun();
		// a host without swap space has a total of 0
		float[] all = { jmx.cpu(), jmx.processCpu(), jmx.mem(), jmx.swap() };
		for (int i = 0; i < all.length; i++)
			assertTrue(i + ": " + all[i], all[i] >= 0);
	}
}
