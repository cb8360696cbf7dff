/*
 * Runs agent housekeeping on each tick. It resends boot info and component versions on a long
 * timer, and clears text caches once the TCP connection has been up for five seconds. It also
 * emits a shutdown event whenever a marker file exists.
 */
package valvadex.agent.counter.task;

import java.io.File;

import valvadex.agent.SecurityMaster;
import valvadex.agent.boot.ComponentsVersions;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.net.TcpSession;
import valvadex.agent.trace.JdbcUrls;
import valvadex.agent.trace.TraceSQL;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.util.SysJMX;

public class AgentInfo implements ICounterTask {
	public static ParamPack info;
	public long startTime = System.currentTimeMillis();

	public void process(CounterPack1 p) {
		long now = System.currentTimeMillis();

		// The first send comes five minutes after construction. Moving startTime 12 hours ahead
		// puts the next send 12 hours and five minutes after that.
		if (now > startTime + 5 * 60 * 1000) {
			startTime = now + 12 * 60 * 60 * 1000;
			DataPackSender.sendBoot(info);

			ComponentsVersions.send();

			SecurityMaster sm = SecurityMaster.getInstance();
			// register the object name text
			if (sm.ONAME != null)
				DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);
		}

		// The reset block runs once per JVM because first_connected is static. sendMethodAfterBoot
		// runs on every tick once 5000 ms have passed since last_connected_time.
		if (TcpSession.last_connected_time > 0 && now > TcpSession.last_connected_time + 5000L) {
			if (first_connected) {
				first_connected = false;
				DataTextAgent.getInstance().reset();
				TraceSQL.resetText();
				JdbcUrls.reset();
			}
			DataTextAgent.sendMethodAfterBoot();
		}
		checkAutoScaleIn();
	}

	private int pid = SysJMX.getProcessPID();

	private void checkAutoScaleIn() {
		String home = System.getProperty("valvadex.home", ".");
		// The event is sent on every tick for as long as a "<pid>.shutdown" file exists under
		// valvadex.home.
		File file = new File(home, pid + ".shutdown");
		if (file.exists()) {
			EventPack e = new EventPack();
			e.title = "SILENT_SHUTDOWN";
			e.level = 10;
			DataPackSender.send(e);
		}
	}

	/**
	 * Static, so every instance shares it.
	 */
	private static boolean first_connected = true;

}
