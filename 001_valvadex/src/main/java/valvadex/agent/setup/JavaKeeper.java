/*
 * Runs JavaList from a new class loader that sees tools.jar and this jar, so the attach API loads
 * even when tools.jar is missing from the launch classpath. It marks the agent disabled in this
 * process and stops with a message if tools.jar is unreadable. Otherwise it passes its arguments
 * to JavaList.main.
 */
package valvadex.agent.setup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import valvadex.util.JarUtil;

public class JavaKeeper {

	public static void main(String[] args) throws Throwable {
	    System.setProperty("valvadex.disabled", "true");

		String java_home = System.getProperty("java.home");
		// Looked up one level above java.home, where a JDK whose java.home is its jre directory
		// keeps tools.jar.
		File tools = new File(java_home, "../lib/tools.jar");
		if (tools.canRead() == false) {
			printError(tools.getAbsolutePath());
			return;
		}

		File thisJar = new File(JarUtil.getThisJarName(AttachAgent.class));
		// A null parent means classes come from these two jars and the bootstrap loader, not the
		// application classpath.
		URLClassLoader myloader = new URLClassLoader(getURLs(tools, thisJar), null);
		Class c = Class.forName(JavaList.class.getName(), true, myloader);

		final Method method = c.getDeclaredMethod("main", new Class[] { String[].class });
		try {
			method.invoke(null, new Object[] { args });
		} catch (InvocationTargetException e) {
			// Unwraps so the caller sees JavaList's own exception.
			throw e.getTargetException();
		}
	}

	private static void printError(String tools) {
		System.err.println("Can't read  " + tools);
		System.err.println("Please use a JDK's java executable not a JRE ");
	}


	protected static URL[] getURLs(File tools, File setup) throws IOException {
		URL[] urls = new URL[2];
		urls[0] = tools.toURI().toURL();
		urls[1] = setup.toURI().toURL();
		return urls;
	}
}
