/*
 * Command-line entry that attaches this jar as an agent to a running JVM chosen by process id.
 * main records this process's home and pid as system properties and prints the environment. It
 * stops on JDK 1.5 or with no argument, waits for configuration, then calls process. process scans
 * the attachable JVMs and refuses a target that already carries the agent's properties. Otherwise
 * it loads this jar with an attach flag and then detaches.
 */
package valvadex.agent.setup;

import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.util.List;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;
import valvadex.util.JarUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.logo.Logo;

public class InternalMain {
	public static void main(String[] args) throws Exception {
		String AGENT_HOME = JarUtil.getJarLocation(InternalMain.class);

		System.setProperty("valvadex.home", AGENT_HOME);
		System.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));

		Logo.print();

		// The logo is printed before this check, so the usage text also follows it.
		if (args.length < 1) {
			usage();
			return;
		}
		// Compared as text against descriptor ids, so "0123" would not match "123".
		final String target_pid = args[0];

		System.out.println("Admin: " + SysJMX.getUserName());
		System.out.println("PID: " + SysJMX.getProcessPID());
		System.out.println("Java Path: " + System.getProperty("java.home"));
		System.out.println("Java Version: " + SystemUtil.JAVA_VERSION);
		System.out.println();

		if (SystemUtil.IS_JAVA_1_5) {
			System.out.println("The AttachAgent doesn't work on JDK 1.5");
			return;
		}

		Configure conf = Configure.getInstance();
		conf.waitForInit();

		process(target_pid);
	}

	static void process(String target_pid) throws Exception {

		String tracerFileName = JarUtil.getJarFileName(InternalMain.class);

		File tracerjar = new File(tracerFileName);
		List<VirtualMachineDescriptor> vmdList = VirtualMachine.list();
		for (int i = 0; i < vmdList.size(); i++) {
			VirtualMachineDescriptor vmd = vmdList.get(i);
			String id = vmd.id();
			String desc = vmd.displayName();
			if (!id.equals(target_pid)) {
				continue;
			}
			VirtualMachine vm = VirtualMachine.attach(id);
			try {
				Properties vmProp = vm.getSystemProperties();
				// Either property in the target's system properties means the agent is already
				// there, so it is not loaded twice.
				if (vmProp.containsKey("valvadex.enabled") || vmProp.containsKey("valvadex.home")) {
					System.out.println("AttachAgent Fail already agent attached :  [" + id + "] " + desc);
					return;
				}

				JSONObject opt = new JSONObject();
				opt.put("valvadex.attach", true);
				// The agent argument is the JSON text {"valvadex.attach":true}, and the jar loaded
				// is the one holding this class.
				vm.loadAgent(tracerjar.getAbsolutePath(), opt.toString());
				System.out.println("AttachAgent Success :  [" + id + "] " + desc);
			} finally {
				// Runs even when loadAgent throws, so the attach connection is always released.
				vm.detach();
			}
			return;
		}

		// Reached only when no listed JVM has the given id.
		System.out.println("AttachAgent Fail : Unknown process " + target_pid);
	}

	private static void usage() {
		System.out.println("java -classpath  " + JarUtil.getJarFileName(InternalMain.class)
				+ " valvadex.agent.setup.AttachAgent [target pid]");
	}
}
