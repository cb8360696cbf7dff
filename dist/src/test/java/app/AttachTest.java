package app;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.dyna.DynamicBootHook;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.AppTransaction;
import valvadex.test.LicensedAgent;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

/**
 * The attach side, in this JVM, which already carries the agent.
 */
public class AttachTest {
	public static class Target {
		public static int work(int i) {
			return i * 2;
		}
	}

	/**
	 * InternalMain refuses a JVM that has the agent. The agent jar is on the boot class path here,
	 * where the attach API is not visible, so InternalMain comes from the jar through a loader of
	 * its own, as it does in the tool.
	 */
	@Test
	public void refusesSecondAgent() throws Exception {
		String jar = null;
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i).startsWith("-javaagent:"))
				jar = args.get(i).substring("-javaagent:".length());
		}
		ClassLoader tool = new URLClassLoader(new URL[] { new File(jar).toURI().toURL() }) {
			protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("valvadex.") == false)
					return super.loadClass(name, resolve);
				Class<?> c = findLoadedClass(name);
				return c != null ? c : findClass(name);
			}
		};
		Method process = tool.loadClass("valvadex.agent.setup.InternalMain").getDeclaredMethod("process", String.class);
		process.setAccessible(true);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true));
		try {
			process.invoke(null, Integer.toString(SysJMX.getProcessPID()));
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString(), buf.toString().startsWith("AttachAgent Fail already agent attached :  [" + SysJMX.getProcessPID() + "]"));
	}

	/**
	 * What agentmain runs once licensed: a class loaded before its hook is named gets redefined,
	 * and its method is traced from then on.
	 */
	@Test
	public void redefinesLoadedClasses() throws Exception {
		LicensedAgent.start();
		String name = Target.class.getName() + ".work(I)I";
		List<Pack> seen = new ArrayList<Pack>();
		Target.work(1);
		LicensedAgent.settings("hook_service_patterns", Target.class.getName() + ".work");
		assertEquals(0, services(seen, name, 500));
		new DynamicBootHook().run();
		Target.work(2);
		assertEquals(1, services(seen, name, 3000));
	}

	static int services(List<Pack> seen, String name, long timeout) throws Exception {
		List<ProfilePack> profiles = LicensedAgent.await(ProfilePack.class, seen, timeout);
		int n = 0;
		for (int i = 0; i < profiles.size(); i++) {
			if (profiles.get(i).transaction instanceof AppTransaction && profiles.get(i).transaction.service == HashUtil.hash(name))
				n++;
		}
		return n;
	}
}
