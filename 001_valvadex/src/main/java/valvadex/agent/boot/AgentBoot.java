/*
 * Starts the agent. boot runs once per JVM: it prepares configuration and registers the class
 * transformer with transaction, SQL and HTTP-call tracing off, then starts itself as a daemon
 * thread. run settles the process name, opens the TCP session and, in its finally block, turns
 * those three switches back on from configuration. It then starts counters and sends JVM and agent
 * properties as a boot ParamPack, also kept in AgentInfo.info. Finally it schedules the URL
 * pattern detector, with many steps passing values through valvadex system properties.
 */
package valvadex.agent.boot;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.AgentTransformer;
import valvadex.agent.Configure;
import valvadex.agent.DirectPatch;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.dyna.DynamicBootHook;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.ParamText;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;
import valvadex.util.logo.Logo;

public class AgentBoot extends Thread {
	
	public static boolean can_redefine = true;
	
	public static boolean agent_main = false;
	public static boolean pre_main = false;

	/**
	 * The system property makes any later call return at once, and it is set first, so a failing
	 * boot is not retried. With conf.shutdown the method returns before the thread starts; a
	 * failed JBoss package check skips setup but still starts it.
	 */
	public static final synchronized void boot(String option) {
		// for install with instrumentation
		if (System.getProperty("valvadex.boot.on") != null)
			return;
		System.setProperty("valvadex.boot.on", "true");

		AgentBoot instance = new AgentBoot();

		if (instance.checkOsgi()) {
			if (option != null) {
				ConfigValueUtil.jsonToSystemProperties(option);
			}

			if (System.getProperty("valvadex.home") == null) {
				String home = JarUtil.getJarLocation(AgentBoot.class);
				System.setProperty("valvadex.home", home);
			}

			try {
				Configure conf = Configure.getInstance();
				conf.reload();
				if (conf.shutdown)
					return; 

				// Tracing stays off until run's finally block recomputes these flags after the
				// session setup has been attempted.
				conf.transaction_enabled = false;
				conf.sql_enabled = false;
				conf.httpc_enabled = false;
				
				DirectPatch.prepare();

				JavaAgent.instrumentation.addTransformer(AgentTransformer.getInstance());

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// process
		instance.setDaemon(true);
		instance.setName(ThreadUtil.getName(instance));

		instance.start();
	}

	private AgentBoot() {
	}

	public void run() {
		System.setProperty("valvadex.enabled", "true");
		try {

			// This may block: with no name set it sleeps in 9 s steps while detecting the server
			// type, and the port search can add up to 30 s more.
			autoAgentNameOrPattern();
			

			Configure.TCP_SESSION_ALLOWED = true;
			
			
			// init ValvaDex SecuMaster
			SecurityMaster secu = SecurityMaster.getInstance();

			DirectPatch.log();
			
			redefineFileClasses();

			// boot logo
			Logo.print();
			{
				// The pid in the high 32 bits makes two processes with equal nanoTime still get
				// different seeds.
				long seed = System.nanoTime() ^ ((long) SysJMX.getProcessPID() << 32);
				KeyGen.setSeed(seed);
			}

			TcpRequestMgr.getInstance();

			TcpSession tcp = TcpSession.getInstance();
			tcp.waitForConnection();

			DataTextAgent.getInstance().add((byte) 13, secu.OID, secu.ONAME);

		} finally {
			Configure conf = Configure.getInstance();
			// Each flag needs the global enabled switch and its own key, defaulting to true; sql
			// and httpc are also off in mini mode. Being in finally, this runs even if the setup
			// above throws.
			conf.transaction_enabled = conf.enabled && conf.getBoolean("transaction_enabled", true);
			conf.sql_enabled = conf.enabled && conf.getBoolean("sql_enabled", true) && !conf.mini_enabled;
			conf.httpc_enabled = conf.enabled && conf.getBoolean("httpc_enabled", true) && !conf.mini_enabled;
		}

		Logger.println("WA106", "Counter collector start");
		CounterExecutingManager.getInstance();

		if (agent_main && checkOsgi()) {
			// dynamic register
			new DynamicBootHook().run();
		}

		Properties sysProp = System.getProperties();
		ParamPack param = new ParamPack();

		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");
		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");
		copy(sysProp, param, "file.encoding");
		copy(sysProp, param, "user.country");
		copy(sysProp, param, "user.timezone");
		copy(sysProp, param, "user.language");
		copy(sysProp, param, "user.home");
		copy(sysProp, param, "user.dir");
		copy(sysProp, param, "catalina.base");
		copy(sysProp, param, "jboss.server.base.dir");
		copy(sysProp, param, "valvadex.jboss.version");
		copy(sysProp, param, "valvadex.undertow.version");
		copy(sysProp, param, "valvadex.jvm.cmd");
		copy(sysProp, param, "valvadex.error");
		
		copy(sysProp, param, "jboss.modules.system.pkgs");

		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
		List<String> cmdArgs = rmx.getInputArguments();
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			// Memory and stack options are split after four characters: -Xmx512m becomes key -Xmx
			// with value 512m, and -Xss1m becomes -Xss with 1m.
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			}
		}
		if (pre_main) {
			param.put("valvadex.boot.start", "premain");
		}
		// If both flags are true, agentmain wins because it is written last.
		if (agent_main) {
			param.put("valvadex.boot.start", "agentmain");
		}
		if (can_redefine == false)
			param.put("valvadex.boot.redefine", "false");
			
		param.put("java.name", rmx.getName());
		param.put("java.start", rmx.getStartTime());

		copy(sysProp, param, "valvadex.pid");
		copy(sysProp, param, "valvadex.home");
		copy(sysProp, param, "valvadex.ip");
		copy(sysProp, param, "valvadex.port");
		copy(sysProp, param, "valvadex.oid");
		copy(sysProp, param, "valvadex.oname");
		copy(sysProp, param, "valvadex.name");
		param.put("valvadex.version", Version.getAgentFullVersion());
		copy(sysProp, param, "valvadex.type");

		DataPackSender.sendBoot(param);
		AgentInfo.info = param;
		Logger.println("WA107", param.toFormatString());

		// 5 minutes after JVM start, but no earlier than 10 seconds from now
		long time1 = System.currentTimeMillis() - rmx.getUptime() + 300000L;
		// Example: with 2 minutes uptime time1 lies 3 minutes ahead and is chosen; with 10 minutes
		// uptime time1 is already past, so the start is 10 s from now.
		long time2 = System.currentTimeMillis() + 10000L;
		ServiceURLPatternDetector.start(Math.max(time1, time2));
		
		return;
	}

	/**
	 * Returns early without setting valvadex.pid when an oname is given or auto_oname_enabled is
	 * on; with both, the oname is blanked. Otherwise the detected type, an optional port and a
	 * name pattern are written as system properties.
	 */
	private void autoAgentNameOrPattern() {
		String oname = System.getProperty("valvadex.oname");
		if (StringUtil.isNotEmpty(oname)) {
			if (Configure.getInstance().auto_oname_enabled) {
				System.setProperty("valvadex.oname", "");			}
			return;
		}

		if (Configure.getInstance().auto_oname_enabled)
			return;

		if (StringUtil.isNotEmpty(Configure.getInstance().object_name))
			System.setProperty("valvadex.name", Configure.getInstance().object_name);

		int type = 0;
		// The loop sleeps before each check and ends once a type is found or uptime reaches 30 s;
		// a JVM already up 30 s gets exactly one 9 s wait and one check.
		while (type == 0) {
			ThreadUtil.sleep(9000);
			type = ProcessTypeDetector.findType();
			if (SysJMX.getUptime()>=30000)
				break;
		}
		System.setProperty("valvadex.type", JavaTypeEnum.values.get(type));

		// Port search is skipped for these four types; for the rest it runs only when the name
		// still needs a port.
		switch (type) {
		case JavaTypeEnum.JETTY:
		case JavaTypeEnum.JEUS:
		case JavaTypeEnum.WEBSPHERE:
		case JavaTypeEnum.UNDERTOW:
			break;
		default:
			// port 검색
			if (isRequiredSearchingServicePort()) {
				searchPort(type);
			}
		}
		if (System.getProperty("valvadex.name") == null) {
			switch (type) {
			case JavaTypeEnum.JEUS:
				jeusNamePattern();
				break;
			default:
				if(CastUtil.cint(System.getProperty("valvadex.port", "0")) > 0) {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{port}");
				}else {
					System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
				}
			}
		}
		// pid 정보 넣기
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
	}

	/**
	 * Queues the bytecode of FileInputStream and FileOutputStream to AsyncRunner under their
	 * internal names, stopping once both are queued; a class with no bytecode is skipped and not
	 * counted.
	 */
	private void redefineFileClasses() {
		Class[] loadedClasses = JavaAgent.instrumentation.getAllLoadedClasses();
		int done = 0;
		for (Class c : loadedClasses) {
			if (c.getName().equals("java.io.FileInputStream") || c.getName().equals("java.io.FileOutputStream")) {
				byte[] body = ClassUtil.getByteCode(c);
				if (body != null) {
					AsyncRunner.getInstance().add(null, c.getName().replace('.', '/'), body);
					done++;
					if (done == 2)
						return;
				}
			}
		}

	}

	/**
	 * A search is needed only when valvadex.port is unset or 0 and the name is unset or has a port
	 * key: {type}-{port} needs one, {type}-{pid} does not.
	 */
	public boolean isRequiredSearchingServicePort() {
		boolean ok = CastUtil.cint(System.getProperty("valvadex.port", "0")) == 0;
		if (!ok)
			return false;

		String name = System.getProperty("valvadex.name");
		if (name == null)
			return true;

		ParamText p = new ParamText(name, "{", "}");
		List<String> keyList = p.getKeyList();
		for (int i = 0; i < keyList.size(); i++) {
			if ("port".equals(keyList.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Under the JEUS bootstrapper the -server argument names the instance, falling back to the
	 * pid; any other JEUS command line uses the {cmd1} key.
	 */
	public void jeusNamePattern() {
		String cmd = System.getProperty("sun.java.command", "");
		if (cmd.indexOf("jeus.server.ServerBootstrapper") >= 0) {
			ShellArg arg = new ShellArg(StringUtil.tokenizer(cmd, " "));
			String server = arg.get("-server");
			if (server != null) {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-" + server);
			} else {
				System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{pid}");
			}
		} else {
			System.setProperty("valvadex.name", "{type}-{ip2}-{ip3}-{cmd1}");
		}
	}

	public void searchPort(int type) {
		int port = 0;
		// Up to three tries, with a 10 s sleep after every try that returns 0, including the last,
		// so a port never found costs 30 s.
		for (int i = 0; i < 3 && port == 0; i++) {
			port = ServicePortFinder.search(type);
			if (port == 0)
				ThreadUtil.sleep(10000);
		}
		// A 0 result is still stored. Only a negative result leaves valvadex.port unset.
		if (port >= 0)
			System.setProperty("valvadex.port", Integer.toString(port));
	}

	private boolean checkOsgi() {
		String s = System.getProperty("jboss.modules.system.pkgs");
		// Under JBoss modules, the package list must contain valvadex. Otherwise an error is
		// recorded, and it goes out with the boot parameters.
		if (s != null && s.indexOf("valvadex") < 0) {
			System.setProperty("valvadex.error", "please check -Djboss.modules.system.pkgs in JBOSS");
			Logger.println("WA108", "can't find 'valvadex' in -Djboss.modules.system.pkgs");
			return false;
		}
		return true;
	}

	private static void copy(Properties sysp, ParamPack map, String key) {
		if (sysp.containsKey(key)) {
			map.put(key, sysp.getProperty(key));
		}
	}
}
