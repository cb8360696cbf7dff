/*
 * A single daemon worker thread that runs queued work off the caller's thread. add() overloads
 * enqueue class redefinitions, error records for StatError, or plain Runnables and return at once.
 * run() takes items one at a time and dispatches them by type, and each item's Throwable is
 * swallowed so the loop keeps going.
 */
package valvadex.agent.util;

import java.lang.instrument.ClassDefinition;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.stat.StatError;
import valvadex.util.RequestQueue;
import valvadex.util.SystemUtil;

public class AsyncRunner extends Thread {
	private static AsyncRunner instance = null;

	/**
	 * Synchronized, so concurrent first callers still create and start exactly one thread.
	 */
	public final static synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<Object> queue = new RequestQueue<Object>(1024);

	private static class Hook {
		ClassLoader loader;
		String classname;
		byte[] body;

		public Hook(ClassLoader loader, String classname, byte[] body) {
			this.loader = loader;
			// Converts the internal slash form to the dotted form Class.forName expects, e.g.
			// "a/b/C" becomes "a.b.C".
			this.classname = classname.replace('/', '.');
			this.body = body;
		}
	}

	public void add(ClassLoader loader, String classname, byte[] body) {
		queue.put(new Hook(loader, classname, body));
	}

	public void add(Runnable r) {
		queue.put(r);
	}

	public void add(ErrorData m) {
		queue.put(m);
	}

	public void run() {
		while (true) {
			Object m = queue.get();
			try {
				if (m instanceof Hook) {
					hooking((Hook) m);
				} else if (m instanceof ErrorData) {
					alert((ErrorData) m);
				} else if (m instanceof Runnable) {
					process((Runnable) m);
				}
			} catch (Throwable t) {
			}
		}
	}

	private void alert(ErrorData d) {
		StatError.getInstance().addError(d.error, d.dbc, d.service, d.profile, d.isStackTrace);
	}

	private void process(Runnable m) {
		m.run();
	}

	/**
	 * Skipped on AIX with Java 1.5 and when AgentBoot.can_redefine is false. forName with
	 * initialize=false loads the class through the given loader without running its static
	 * initializer, then redefineClasses swaps in the new bytecode. Failures are only logged.
	 */
	private void hooking(Hook m) {
		if (SystemUtil.IS_AIX && SystemUtil.IS_JAVA_1_5) {
			return;
		}

		if (!AgentBoot.can_redefine)
			return;

		try {
			Class<?> cls = Class.forName(m.classname, false, m.loader);
			ClassDefinition[] cd = new ClassDefinition[1];
			cd[0] = new ClassDefinition(cls, m.body);
			JavaAgent.instrumentation.redefineClasses(cd);
		} catch (Throwable t) {
			Logger.println("WA179", "async hook fail:" + m.classname + " " + t);
		}

	}
}
