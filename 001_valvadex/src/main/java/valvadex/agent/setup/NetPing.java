/*
 * Runs as a standalone process that connects over TCP and endlessly sends a CounterPack1 with
 * fixed values (tps 10, response 100 ms, cpu 50) on each interval boundary. Setup disables the
 * agent in this process and sets its home if unset. It then waits for configuration, allows the
 * TCP session, starts the security master and names the process. KeyGen is seeded before the
 * connection is made.
 */
package valvadex.agent.setup;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;
import valvadex.util.logo.Logo;

public class NetPing {
	public static void main(String[] args) {
		System.setProperty("valvadex.disabled", "true");
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(NetPing.class);
			System.setProperty("valvadex.home", home);
		}
		Configure conf = Configure.getInstance();
		{
			Configure.getInstance().waitForInit();
			Configure.TCP_SESSION_ALLOWED = true;
			SecurityMaster.getInstance();
			System.setProperty("valvadex.name", "NET-PING-{pid}");
		}
		Logo.print();

		// Shifts the pid into the upper 32 bits and XORs it with the time, so processes started in
		// the same millisecond get different seeds.
		long seed = DateUtil.currentTime() ^ (((long) SysJMX.getProcessPID()) << 32);
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();
		TcpSession.getInstance().waitForConnection();

		// The interval is at least 5000 ms, so sleepx never gets a zero divisor.
		final int sleepMs = (conf._counter_interval < 5000 ? 5000 : conf._counter_interval);
		long lastSysTime = System.currentTimeMillis();
		while (true) {
			sleepx(sleepMs / 1000);
			// Floors to the interval start, e.g. 5000 ms and time 12,345 gives 10,000.
			long time = DateUtil.currentTime() / sleepMs * sleepMs;

			CounterPack1 pw = new CounterPack1();
			pw.time = time;
			// Rounds milliseconds to seconds, e.g. 5,600 ms becomes (5,600+499)/1000 = 6.
			pw.duration = (int) ((DateUtil.systime() - lastSysTime + 499) / 1000);
			lastSysTime = DateUtil.systime();
			pw.active_tx_slice = new short[] { 10, 10, 10 };
			pw.tps = 10.0f;
			pw.resp_time = 100;
			pw.cpu = 50;

			System.out.println(DateUtil.timestamp() + " SEND PING DATA");
			try {
				TcpRequestMgr.getInstance().logSelf(pw);

				DataPackSender.send(pw);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	/**
	 * Sleeps one second, then polls every 5 ms until the epoch second is a multiple of sec; e.g.
	 * sec 5 returns at a second ending in 0 or 5.
	 */
	private static void sleepx(int sec) {
		ThreadUtil.sleep(1000);
		while (true) {
			long now = DateUtil.currentTime() / 1000;
			if (now == (now / sec * sec)) {
				break;
			}
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}

}
