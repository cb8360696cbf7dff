package valvadex.agent.setup;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;

import valvadex.util.JarUtil;

/**
 * Attaches this jar as an agent to a running JVM: java -cp valvadex.agent.jar
 * valvadex.agent.setup.AttachAgent [target pid]. It must load without the attach API, which
 * InternalMain needs.
 */
public class AttachAgent {

	public static void main(String[] args) throws Throwable {
		if (isVisible("com.sun.tools.attach.VirtualMachine")) {
			// JDK 9 and later carry the attach API in the runtime.
			InternalMain.main(args);
			return;
		}

		// older JDKs: run InternalMain through a loader that holds tools.jar and this jar, as
		// JavaKeeper does for JavaList
		File tools = new File(System.getProperty("java.home"), "../lib/tools.jar");
		if (tools.canRead() == false) {
			System.err.println("Can't read  " + tools.getAbsolutePath());
			System.err.println("Please use a JDK's java executable not a JRE ");
			return;
		}
		File thisJar = new File(JarUtil.getThisJarName(AttachAgent.class));
		URLClassLoader myloader = new URLClassLoader(JavaKeeper.getURLs(tools, thisJar), null);
		Class<?> c = Class.forName(InternalMain.class.getName(), true, myloader);
		Method method = c.getDeclaredMethod("main", new Class[] { String[].class });
		try {
			method.invoke(null, new Object[] { args });
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}

	private static boolean isVisible(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
