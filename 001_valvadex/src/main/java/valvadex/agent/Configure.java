/*
 * Keeps one shared instance whose public fields are the live settings; getInstance builds it,
 * loads it at once and starts a daemon thread that calls reload every 3 seconds. reload judges
 * change only by the file's modification time and length. It builds a fresh Properties from the
 * file plus every system property and hands it to apply. apply copies each plain field from that
 * table by reflection, falling back to the same field's value in DEFAULT, then computes the '_'
 * fields and the split lists from the values it has just set. waitForInit pairs with reload
 * through the instance monitor and the inited flag.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

/**
 * Settings of the agent. They are read from ${valvadex.home}/valvadex.conf (Java properties) and
 * system properties of the same key override the file. The key of a setting is its field name.
 * Fields starting with '_' are derived on load from the setting without the '_' or from the
 * settings they stand for. A change of the file is picked up by a watcher thread, and then the
 * observers of ConfObserver run.
 */
public class Configure {
	/**
	 * Looked up in the directory named by the valvadex.home system property, or in the working
	 * directory when that property is absent.
	 */
	private static final String CONF_FILE = "valvadex.conf";

	// TcpSession connects only after AgentBoot has named the agent.
	public static boolean TCP_SESSION_ALLOWED = false;

	/**
	 * Created by getInstance under the class lock; null until the first call.
	 */
	private static Configure instance = null;

	/**
	 * The first call pays for the initial load and starts the watcher; later calls only return the
	 * instance.
	 */
	public static synchronized Configure getInstance() {
		if (instance == null) {
			// assigned before the load, so code it calls gets this instance back
			instance = new Configure();
			// Loaded before the watcher starts, so the returned instance already holds the file's
			// values and inited is true.
			instance.reload();

			Thread t = new Thread(new Runnable() {
				public void run() {
					while (true) {
						ThreadUtil.sleep(3000);
						// Throwable is caught so that a failing load or observer does not end the
						// loop and stop all later reloads.
						try {
							instance.reload();
						} catch (Throwable e) {
							Logger.println("WA103", "Configure reload", e);
						}
					}
				}
			});
			// Daemon, so this endless loop never keeps the JVM from exiting.
			t.setDaemon(true);
			t.setName("ValvaDex-Configure");
			t.start();
		}
		return instance;
	}

	// master / boot
	public boolean enabled = true;
	public boolean shutdown = false;
	public boolean transaction_enabled = true;
	public boolean sql_enabled = true;
	public boolean httpc_enabled = true;
	public boolean mini_enabled = false;
	public String license = "";
	public String object_name = "";

	// network / security
	public int valvadex_server_port = 6100;
	public int tcp_so_timeout = 60000;
	public int tcp_connection_timeout = 3000;
	public int cypher_level = 128;
	public int encrypt_level = 2;
	public boolean auto_oname_enabled = false;
	public String auto_oname_prefix = "agent";
	public int auto_oname_reset = 0;

	// counters
	public int _counter_interval = 5000;
	public boolean counter_enabled = true;
	public boolean sigar_enabled = true;
	public boolean counter_netstat_enabled = false;
	public boolean counter_procfd_enabled = false;
	public boolean detect_deadlock_enabled = false;
	public int realtime_user_thinktime_max = 300000;
	public int trace_active_transaction_yellow_time = 3000;
	public int trace_active_transaction_red_time = 8000;
	public boolean _ds_enabled = true;
	public int ds_update_interval = 60000;
	public boolean tomcat_ds_enabled = true;
	public boolean weblogic_ds_enabled = false;
	public String weblogic_server_name = null;
	public boolean hikari_pool_enabled = true;
	public boolean dbcp_pool_enabled = true;

	// stack dumps / debug
	public boolean active_stack_enabled = false;
	public int active_stack_second = 10;
	public boolean async_stack_enabled = false;
	public String async_thread_prefix = "";
	/**
	 * Filled by apply from async_thread_prefix; a key of this name in the file has no effect,
	 * because the reflective loop handles only boolean, int and String fields.
	 */
	public String[] async_thread_prefix_set = new String[0];
	public Set<String> async_thread_ignore_method = new HashSet<String>();
	public int trace_active_callstack_depth = 50;
	public boolean debug_cpu_enabled = false;

	// tracing / profile
	public boolean trace_auto_transaction_enabled = false;
	public boolean trace_auto_transaction_backstack_enabled = false;
	public boolean profile_method_resource_enabled = false;
	public boolean profile_httpc_resource_enabled = false;
	public boolean trace_background_socket_enabled = false;
	public int mtrace_rate = 30;
	public String _trace_mtrace_caller_key = "X-ValvaDex-MTrace-Caller";
	public String _trace_mtrace_callee_key = "X-ValvaDex-MTrace-Callee";
	public boolean trace_httpc_normalize_enabled = true;
	public boolean trace_httpc_trim_enabled = true;
	public String trace_httpc_normalize_urls = null;
	public boolean _has_transaction_name_key = false;
	public String trace_transaction_name_key = null;
	public String trace_transaction_name_header_key = null;
	public boolean bsm_enabled = false;
	public int trace_error_callstack_depth = 50;
	public boolean error_snap_enabled = true;
	public boolean stat_enabled = true;
	public boolean profile_enabled = true;
	public int profile_basetime = 500;
	public int profile_step_max_count = 1024;
	public int profile_step_normal_count = 800;
	public int profile_step_heavy_count = 1000;
	public int profile_step_heavy_time = 100;
	public boolean profile_dbc_close = false;
	public boolean trace_dbc_leak_enabled = true;
	public boolean trace_dbc_leak_fullstack_enabled = false;
	public int cache_pstmt_size = 1000;
	public int text_reset = 0;
	public int plugin_reload_interval = 5000;
	public int boot_redefine_size = 100;

	// throttle
	public boolean throttle_enabled = false;
	public int throttle_limit = 1000;
	public String throttle_passing_url = null;
	public String throttle_passing_url_prefix = null;
	public String throttle_blocking_url = null;
	public String throttle_blocking_ip = null;
	public boolean throttle_blocked_forward_ok = false;
	public String throttle_blocked_forward = null;
	public String throttle_blocked_message = "The request was blocked.";
	public boolean throttle_rejected_forward_ok = false;
	public String throttle_rejected_forward = null;
	public String throttle_rejected_message = "The server is busy. Please try again later.";

	// hooks (ASM), read when AgentTransformer builds its list; see getHookSignature
	public boolean _hook_serivce_enabled = true;
	public boolean _hook_methods_enabled = true;
	public boolean _hook_future = false;
	public boolean _hook_runnable = false;
	public String hook_httpservlet_classes = "";
	public String hook_dbpool_classes = "";
	public String hook_future_classes = "";
	public String hook_runnable_classes = "";
	public String hook_trace_helper_patterns = "";
	public String hook_trace_helper_start_patterns = "";
	public String hook_trace_helper_end_patterns = "";
	public String hook_service_patterns = "";
	public String hook_method_patterns = "";
	public String hook_httpc_patterns = "";
	public String hook_jdbc_pstmt_classes = "";
	public String hook_jdbc_stmt_classes = "";
	public String hook_jdbc_rs_classes = "";
	public String hook_connection_open_classes = "";
	/**
	 * Set by apply from the key of the same name, with '.' turned into '/'.
	 */
	public String[] hook_future_prefix = new String[0];
	public String[] hook_runnable_prefix = new String[0];

	// users / http headers
	public int _trace_user_using_type = 1;
	public boolean _user_header_ticket_enabled = false;
	public String user_header_ticket = "";
	public int trace_user_cookie_limit = 2048;
	public boolean profile_http_header_enabled = false;
	public String profile_http_header_url_prefix = null;
	public boolean profile_http_parameter_enabled = false;
	public String profile_http_parameter_url_prefix = null;
	public String http_remote_ip_header_key = "";
	public boolean profile_method_position_enabled = false;
	public boolean profile_httpc_position_enabled = false;

	// the collector's host; loopback unless set
	private String valvadex_server_host = InetAddress.getLoopbackAddress().getHostAddress();

	/**
	 * Never loaded, so its fields keep their initializer values; apply falls back to them for any
	 * absent key, which is how a key removed from the file returns to its default instead of
	 * keeping the last loaded value.
	 */
	private static final Configure DEFAULT = new Configure();

	private static final Set<String> staticContents = new HashSet<String>(Arrays.asList("js", "css", "htm", "html",
			"gif", "png", "jpg", "jpeg", "bmp", "ico", "svg", "woff", "woff2", "ttf", "eot", "map"));

	/**
	 * The merged table of the last load; it is replaced whole and never edited, so getBoolean and
	 * getInt read either the old table or the new one.
	 */
	private Properties property = new Properties();
	/**
	 * -1 never equals a real modification time or length (a missing file reports 0), so the first
	 * reload always loads.
	 */
	private long last_modified = -1;
	private long last_length = -1;
	/**
	 * Set once by the first reload; waitForInit blocks on it.
	 */
	private boolean inited = false;

	/**
	 * Private: getInstance and the DEFAULT field are the only creators.
	 */
	private Configure() {
	}

	/**
	 * Loads the file and the system properties when the file has changed (or on the first call),
	 * then runs the observers. An unchanged file does nothing.
	 */
	public synchronized void reload() {
		// valvadex.home is read on every call, so changing that property points later checks at
		// another file.
		File file = new File(System.getProperty("valvadex.home", "."), CONF_FILE);
		// A missing file reports 0 for both, so after one load without a file nothing reloads
		// until the file appears; changed system properties alone are not picked up either.
		if (file.lastModified() == last_modified && file.length() == last_length)
			return;
		// Recorded before reading, so a file that fails to load is not retried until it changes
		// again.
		last_modified = file.lastModified();
		last_length = file.length();

		Properties p = new Properties();
		// An absent or unreadable file leaves p empty, and only system properties and defaults
		// apply.
		if (file.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				p.load(in);
			} catch (Throwable t) {
				// The error is logged, and any keys parsed before it stay in p.
				Logger.println("WA102", "Configure " + file, t);
			} finally {
				FileUtil.close(in);
			}
		}
		Properties sys = System.getProperties();
		// Copied after the file, so a system property replaces a file value of the same key; all
		// other system properties land in the table too but are read only if a key matches.
		for (String key : sys.stringPropertyNames()) {
			p.setProperty(key, sys.getProperty(key));
		}
		// Swapped in before apply, because apply reads through getValue, getBoolean and getInt,
		// which all look at this field.
		property = p;
		apply();
		Logger.println("WA102", "Configure loaded " + file.getAbsolutePath());

		// notifyAll needs the monitor that this synchronized method holds; waiters in waitForInit
		// are woken only on the first load.
		if (inited == false) {
			inited = true;
			notifyAll();
		}
		// Runs on every applied load, after every field holds its new value.
		ConfObserver.run();
	}

	private void apply() {
		// plain settings: every public boolean, int or String field whose name has no '_' in front
		for (Field f : Configure.class.getFields()) {
			String name = f.getName();
			if (Modifier.isStatic(f.getModifiers()) || name.startsWith("_"))
				continue;
			try {
				Class<?> type = f.getType();
				// Fields of other types (String[] and Set) are left to the code after the loop.
				if (type == boolean.class) {
					// Example: no enabled key keeps DEFAULT's true; "TRUE " gives true; "yes"
					// gives false.
					f.setBoolean(this, getBoolean(name, f.getBoolean(DEFAULT)));
				} else if (type == int.class) {
					f.setInt(this, getInt(name, f.getInt(DEFAULT)));
				} else if (type == String.class) {
					// A default of null stays null when the key is missing, as for
					// weblogic_server_name.
					f.set(this, getValue(name, (String) f.get(DEFAULT)));
				}
			} catch (IllegalAccessException e) {
			}
		}
		// Private, so the reflective loop never reaches it; the loopback address stays when the
		// key is absent.
		valvadex_server_host = getValue("valvadex_server_host", DEFAULT.valvadex_server_host);

		// mini_enabled turns off SQL and HTTP-call tracing, as AgentBoot does after boot
		transaction_enabled = enabled && transaction_enabled;
		// Example: enabled=false forces all three off, whatever their own keys say.
		sql_enabled = enabled && sql_enabled && !mini_enabled;
		httpc_enabled = enabled && httpc_enabled && !mini_enabled;

		// Must run after the loop has set async_thread_prefix; "pool-, worker" gives ["pool-",
		// "worker"].
		async_thread_prefix_set = split(async_thread_prefix, ",", false);
		// The key is read directly because the field is a Set, which the loop skips.
		async_thread_ignore_method = new HashSet<String>(Arrays.asList(split(
				getValue("async_thread_ignore_method", "park,sleep,wait"), ",", false)));
		// ',' and ';' both separate, and '.' becomes '/' to match internal class names:
		// "java.util.concurrent.;com.x" gives ["java/util/concurrent/", "com/x"].
		hook_future_prefix = split(getValue("hook_future_prefix", ""), ",;", true);
		hook_runnable_prefix = split(getValue("hook_runnable_prefix", ""), ",;", true);

		// derived
		_counter_interval = getInt("counter_interval", DEFAULT._counter_interval);
		// Depends on the loop having set the four switches first; false only when all four are
		// off.
		_ds_enabled = tomcat_ds_enabled || weblogic_ds_enabled || hikari_pool_enabled || dbcp_pool_enabled;
		// header names, never empty
		String caller = getValue("trace_mtrace_caller_key", "");
		String callee = getValue("trace_mtrace_callee_key", "");
		// Example: trace_mtrace_caller_key set to spaces trims to "", and the default header name
		// is kept.
		_trace_mtrace_caller_key = caller.length() > 0 ? caller : DEFAULT._trace_mtrace_caller_key;
		_trace_mtrace_callee_key = callee.length() > 0 ? callee : DEFAULT._trace_mtrace_callee_key;
		// True when either key is non-empty; both were set by the loop above.
		_has_transaction_name_key = notEmpty(trace_transaction_name_key) || notEmpty(trace_transaction_name_header_key);
		_hook_serivce_enabled = getBoolean("hook_serivce_enabled", DEFAULT._hook_serivce_enabled);
		_hook_methods_enabled = getBoolean("hook_methods_enabled", DEFAULT._hook_methods_enabled);
		// Uses hook_future_prefix from the split above, so this line must stay after it.
		_hook_future = notEmpty(hook_future_classes) || hook_future_prefix.length > 0;
		_hook_runnable = notEmpty(hook_runnable_classes) || hook_runnable_prefix.length > 0;
		_trace_user_using_type = getInt("trace_user_using_type", DEFAULT._trace_user_using_type);
		_user_header_ticket_enabled = notEmpty(user_header_ticket);
	}

	/**
	 * Blocks until the first load has finished.
	 */
	public synchronized void waitForInit() {
		// The loop guards against spurious wakeups; an interrupt is swallowed and waiting goes on,
		// so only the first load ends it.
		while (inited == false) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	private String getValue(String key, String def) {
		String v = property.getProperty(key);
		// Values are trimmed; a key that is present but empty returns "" rather than def.
		return v == null ? def : v.trim();
	}

	/**
	 * Reads the merged setting, not the field (AgentBoot turns the field off during boot).
	 */
	public boolean getBoolean(String key, boolean def) {
		String v = property.getProperty(key);
		// Only "true" in any case counts as true: "yes", "1" or "" give false, while a missing key
		// gives def.
		return v == null ? def : "true".equalsIgnoreCase(v.trim());
	}

	public int getInt(String key, int def) {
		String v = property.getProperty(key);
		if (v == null)
			return def;
		try {
			// Example: " 3000 " gives 3000; "3s", or a number past the int range, throws and falls
			// back to def.
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Changes when a setting read by the ASM constructors changes, so AgentTransformer rebuilds
	 * its list only then.
	 */
	public int getHookSignature() {
		// Joins every hook_ string, both prefix arrays, and mini_enabled plus the two pool
		// switches; the last three are appended without separators, e.g. "falsetruetrue".
		String s = hook_httpservlet_classes + "|" + hook_dbpool_classes + "|" + hook_future_classes + "|"
				+ hook_runnable_classes + "|" + hook_trace_helper_patterns + "|" + hook_trace_helper_start_patterns + "|"
				+ hook_trace_helper_end_patterns + "|" + hook_service_patterns + "|"
				+ hook_method_patterns + "|" + hook_httpc_patterns + "|" + hook_jdbc_pstmt_classes + "|"
				+ hook_jdbc_stmt_classes + "|" + hook_jdbc_rs_classes + "|" + hook_connection_open_classes + "|" + Arrays.toString(hook_future_prefix) + "|"
				+ Arrays.toString(hook_runnable_prefix) + "|" + mini_enabled + hikari_pool_enabled + dbcp_pool_enabled;
		// Equal settings give equal hashes, so an unchanged configuration yields the same value on
		// every reload.
		return s.hashCode();
	}

	/**
	 * ext is the text after the last '.' of the service name, e.g. "js".
	 */
	public boolean isStaticContents(String ext) {
		// Exact, case-sensitive lookup: "PNG" or ".png" is not found.
		return staticContents.contains(ext);
	}

	public String getValvadexServerHost() {
		return valvadex_server_host;
	}

	private static boolean notEmpty(String s) {
		return s != null && s.length() > 0;
	}

	// trimmed tokens without empty ones; class prefixes are turned into the '/' form
	private static String[] split(String s, String delim, boolean slash) {
		// null gives an empty array, so callers can test length without a null check.
		if (s == null)
			return new String[0];
		StringTokenizer nizer = new StringTokenizer(s, delim);
		// Sized for all tokens, then cut to n, because blank tokens are dropped: "a, ,b" counts 3
		// and keeps 2.
		String[] out = new String[nizer.countTokens()];
		int n = 0;
		while (nizer.hasMoreTokens()) {
			String w = nizer.nextToken().trim();
			if (w.length() > 0)
				out[n++] = slash ? w.replace('.', '/') : w;
		}
		return Arrays.copyOf(out, n);
	}
}
