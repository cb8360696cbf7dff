package valvadex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

/**
 * Agent log. Lines go to ${valvadex.home}/logs/valvadex-<pid>.log, which update(oname) renames to
 * valvadex-<oname>.log once the object name is known. Until valvadex.home is set, when the file
 * cannot be opened, or under valvadex.disabled (the command line tools), lines go to the console.
 */
public class Logger {
	private static FileLog log;

	public static void println(String id, String msg) {
		print(id, msg, null, false);
	}

	public static void println(String id, String msg, Throwable t) {
		print(id, msg, t, false);
	}

	public static void println(String id, Throwable t) {
		print(id, String.valueOf(t), t, false);
	}

	/**
	 * console=true prints the line on the console as well.
	 */
	public static void println(String msg, boolean console) {
		print(null, msg, null, console);
	}

	public static void info(String msg) {
		print("INFO", msg, null, false);
	}

	public static synchronized void update(String oname) {
		FileLog f = open();
		if (f != null)
			f.rename("valvadex-" + oname.replaceAll("[^A-Za-z0-9._-]", "_") + ".log");
	}

	private static synchronized void print(String id, String msg, Throwable t, boolean console) {
		StringBuilder sb = new StringBuilder(DateUtil.timestamp());
		if (id != null)
			sb.append(" [").append(id).append(']');
		sb.append(' ').append(msg);
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append(System.getProperty("line.separator")).append(sw.toString().trim());
		}
		FileLog f = open();
		if ((f != null && f.println(sb.toString())) == false || console)
			System.out.println(sb.toString());
	}

	private static FileLog open() {
		if (log == null && System.getProperty("valvadex.home") != null
				&& "true".equals(System.getProperty("valvadex.disabled")) == false) {
			FileLog f = new FileLog("valvadex-" + SysJMX.getProcessPID() + ".log");
			if (f.out != null)
				log = f;
		}
		return log;
	}

	/**
	 * A log file under ${valvadex.home}/logs, opened for append.
	 */
	public static class FileLog {
		private File file;
		private PrintWriter out;

		public FileLog(String name) {
			file = new File(new File(System.getProperty("valvadex.home", "."), "logs"), name);
			open();
		}

		private void open() {
			try {
				file.getParentFile().mkdirs();
				out = new PrintWriter(new FileWriter(file, true));
			} catch (Exception e) {
				out = null;
			}
		}

		/**
		 * false when the file is not open.
		 */
		public synchronized boolean println(String line) {
			if (out == null)
				return false;
			out.println(line);
			out.flush();
			return true;
		}

		/**
		 * Moves the file to the new name in the same directory. If a file of that name exists
		 * already, the log goes on there and the old file stays.
		 */
		public synchronized void rename(String name) {
			File to = new File(file.getParentFile(), name);
			if (to.equals(file))
				return;
			close();
			if (to.exists() == false)
				file.renameTo(to);
			file = to;
			open();
		}

		public synchronized void close() {
			if (out != null)
				out.close();
			out = null;
		}
	}
}
