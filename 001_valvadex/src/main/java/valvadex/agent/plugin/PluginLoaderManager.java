/*
 * Runs one daemon thread that repeatedly builds plugin instances and publishes them into the
 * static plugIn fields of the Plugin* wrapper classes. Those wrappers call getInstance from their
 * static initializers, so the first use of any of them starts the thread, and their plugIn stays
 * null until a pass sets it. Each pass picks a class loader, asks every PluginLoader field to
 * create its plugin with it, then sleeps for the configured reload interval.
 */
package valvadex.agent.plugin;

import java.lang.ref.WeakReference;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.plugin.x.Extension;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.plugin.x.TraceHelperStart;
import valvadex.lang.ref.BOOLEAN;
import valvadex.util.ThreadUtil;

public class PluginLoaderManager extends Thread {

	private static PluginLoaderManager instance;
	/**
	 * Marks the thread daemon before start so it cannot keep the JVM alive, then hands it to
	 * ConfThread.valvadex.
	 */
	synchronized public static PluginLoaderManager getInstance() {
		if (instance == null) {
			instance = new PluginLoaderManager();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}
	
	/**
	 * Held weakly so the agent does not keep the application's loader reachable; when it is null
	 * or cleared, run falls back to this class's own loader.
	 */
	public static WeakReference<ClassLoader> parent=null;

	private boolean ok = true;

	public void run() {
		Configure conf = Configure.getInstance();

		findParentClassLoader();

		// Read once, so later changes to plugin_reload_interval do not reach the loop; ok is never
		// cleared in this class, so the loop lasts as long as the thread.
		long interval = conf.plugin_reload_interval;
			while (ok) {
				try {
					ClassLoader loader = (parent != null && parent.get() != null) ? parent.get() : PluginLoaderManager.class.getClassLoader();
					BOOLEAN md = new BOOLEAN();

					PluginAppServiceStart.plugIn = (AppServiceStart) this.appServiceStart.create(loader,md);
					PluginAppServiceEnd.plugIn = (AppServiceEnd) this.appServiceEnd.create(loader,md);
					PluginHttpServiceStart.plugIn = (HttpServiceStart) this.httpServiceStart.create(loader,md);
					PluginHttpServiceEnd.plugIn = (HttpServiceEnd) this.httpServiceEnd.create(loader,md);
					PluginHttpCallStart.plugIn = (HttpCallStart) this.httpCallStart.create(loader,md);
					PluginHttpCallEnd.plugIn = (HttpCallEnd) this.httpCallEnd.create(loader,md);
					PluginExtension.plugIn = (Extension) this.extensionCounter.create(loader,md);
					PluginTraceHelperStart.plugIn = (TraceHelperStart) this.traceHelperStart.create(loader,md);
					PluginTraceHelperEnd.plugIn = (TraceHelperEnd) this.traceHelperEnd.create(loader,md);
				} catch (Throwable t) {
					Logger.println("WA136", t.toString());
				}
				ThreadUtil.sleep(interval);
			}
		

	}

	/**
	 * Called once from run, so if no javax.servlet.http class is loaded yet, parent stays null and
	 * the search is not repeated; the first match in getAllLoadedClasses order wins.
	 */
	private void findParentClassLoader() {
		if (parent != null) {
			return;
		}
		if (JavaAgent.instrumentation == null) {
			return;
		}
		Class[] c = JavaAgent.instrumentation.getAllLoadedClasses();
		for (int i = 0; i < c.length; i++) {
			if (c[i].getName().startsWith("javax.servlet.http")) {
				parent = new WeakReference<ClassLoader>(c[i].getClassLoader());
				Logger.println("WA137","find classloader for plugins : [" + i + "] " + c[i].getName() + " " + c[i].getClassLoader());
				break;
			}
		}
	}
	/**
	 * The names follow the argument order of each plugin's process call, e.g. $ctx and $point for
	 * the WrContext and HookArgs passed by PluginTraceHelperStart.
	 */
	private PluginLoader appServiceStart = new PluginLoader(AppServiceStart.class).setParamName(new String[] { "$ctx", "$point" });
	private PluginLoader appServiceEnd = new PluginLoader(AppServiceEnd.class).setParamName(new String[] { "$ctx" });
	private PluginLoader httpServiceStart = new PluginLoader(HttpServiceStart.class).setParamName(new String[] { "$ctx", "$req", "$res" });
	private PluginLoader httpServiceEnd = new PluginLoader(HttpServiceEnd.class).setParamName(new String[] { "$ctx", "$req", "$res" });
	private PluginLoader httpCallStart = new PluginLoader(HttpCallStart.class).setParamName(new String[] { "$ctx", "$req" });
	private PluginLoader httpCallEnd = new PluginLoader(HttpCallEnd.class).setParamName(new String[] { "$ctx", "$resp" });
	private PluginLoader extensionCounter = new PluginLoader(Extension.class).setParamName(new String[] { "$pack" });
	private PluginLoader traceHelperStart = new PluginLoader(TraceHelperStart.class).setParamName(new String[] { "$ctx", "$point" });
	private PluginLoader traceHelperEnd = new PluginLoader(TraceHelperEnd.class).setParamName(new String[] { "$ctx", "$point" });
}
