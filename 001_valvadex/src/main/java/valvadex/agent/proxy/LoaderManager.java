package valvadex.agent.proxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import valvadex.agent.Logger;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

/**
 * Class loaders for the extension jars. Sigar gets one loader per folder beside the agent jar,
 * because its native library binds to one loader. Lagom and Play 2 get one loader per application
 * loader, defining their classes from the jars packed in the agent jar under xtra/. The agent's
 * own java.sql classes get one loader.
 */
public class LoaderManager {
	private static final ClassLoader AGENT = LoaderManager.class.getClassLoader();
	private static final Object NONE = new Object();

	private static Map<String, ClassLoader> sigarLoaders = new HashMap<String, ClassLoader>();
	// application loader ==> WeakReference of our loader, or NONE when the jar is missing
	private static Map<ClassLoader, Object> lagomLoaders = new WeakHashMap<ClassLoader, Object>();
	private static Map<ClassLoader, Object> play2Loaders = new WeakHashMap<ClassLoader, Object>();
	// jar entry ==> class name ==> bytes (null when the jar is missing)
	private static Map<String, Map<String, byte[]>> xtraJars = new HashMap<String, Map<String, byte[]>>();

	/**
	 * A loader over every *.jar in the folder beside the agent jar, or null when there is none.
	 */
	public static synchronized ClassLoader getSigarLoader(String folder) {
		if (sigarLoaders.containsKey(folder))
			return sigarLoaders.get(folder);
		ClassLoader loader = null;
		try {
			File dir = new File(new File(JarUtil.getThisJarName(LoaderManager.class)).getParent(), folder);
			File[] files = dir.listFiles();
			ArrayList<URL> urls = new ArrayList<URL>();
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].getName().endsWith(".jar"))
					urls.add(files[i].toURI().toURL());
			}
			if (urls.size() > 0)
				loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), AGENT);
		} catch (Throwable t) {
			Logger.println("WA166", "fail to make loader " + folder, t);
		}
		sigarLoaders.put(folder, loader);
		return loader;
	}

	private static IJdbcTrace jdbcTrace;

	/**
	 * TraceSQL's java.sql part. Its classes are defined again over the system loader: on Java 9
	 * and later the boot class path the agent runs on does not see java.sql. null on failure.
	 */
	public static synchronized IJdbcTrace getJdbcTrace() {
		if (jdbcTrace != null)
			return jdbcTrace;
		String[] names = { "valvadex.agent.jdbc.JdbcTrace", "valvadex.agent.jdbc.DetectConnection",
				"valvadex.agent.jdbc.WrStatement", "valvadex.agent.jdbc.WrPreparedStatement",
				"valvadex.agent.jdbc.WrCallableStatement", "valvadex.agent.trace.JdbcUrls",
				"valvadex.agent.error.NOT_COMMITED_RELEASE" };
		try {
			Map<String, byte[]> classes = new HashMap<String, byte[]>();
			for (int i = 0; i < names.length; i++)
				classes.put(names[i], readEntry(names[i].replace('.', '/') + ".class"));
			ClassLoader loader = new XtraLoader(classes, ClassLoader.getSystemClassLoader());
			jdbcTrace = (IJdbcTrace) Class.forName(names[0], true, loader).newInstance();
		} catch (Throwable t) {
			Logger.println("WA169", "fail to load jdbc classes", t);
		}
		return jdbcTrace;
	}

	public static ClassLoader getLagomLoader(ClassLoader parent) {
		return getXtraLoader(lagomLoaders, "xtra/valvadex.lagom.jar", parent);
	}

	public static ClassLoader getPlay2Loader(ClassLoader parent) {
		return getXtraLoader(play2Loaders, "xtra/valvadex.play2.jar", parent);
	}

	private static synchronized ClassLoader getXtraLoader(Map<ClassLoader, Object> table, String jar, ClassLoader parent) {
		if (parent == null)
			return null;
		Object o = table.get(parent);
		if (o == NONE)
			return null;
		// the value is weak, or it would pin the key through the loader's parent
		ClassLoader loader = o == null ? null : ((WeakReference<ClassLoader>) o).get();
		if (loader != null)
			return loader;
		Map<String, byte[]> classes = readJar(jar);
		if (classes == null) {
			table.put(parent, NONE);
			return null;
		}
		loader = new XtraLoader(classes, parent);
		table.put(parent, new WeakReference<ClassLoader>(loader));
		return loader;
	}

	private static Map<String, byte[]> readJar(String entry) {
		if (xtraJars.containsKey(entry))
			return xtraJars.get(entry);
		Map<String, byte[]> classes = null;
		try {
			byte[] jar = readEntry(entry);
			if (jar != null) {
				classes = new HashMap<String, byte[]>();
				JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
				for (JarEntry e = in.getNextJarEntry(); e != null; e = in.getNextJarEntry()) {
					String n = e.getName();
					if (n.endsWith(".class"))
						classes.put(n.substring(0, n.length() - 6).replace('/', '.'), FileUtil.readAll(in));
				}
			}
		} catch (Throwable t) {
			Logger.println("WA167", "fail to read " + entry, t);
			classes = null;
		}
		xtraJars.put(entry, classes);
		return classes;
	}

	/**
	 * The entry of the agent jar, or else the resource of the agent's loader (e.g. when not run
	 * from the jar); null when neither has it.
	 */
	private static byte[] readEntry(String entry) throws IOException {
		JarFile jf = null;
		try {
			jf = new JarFile(JarUtil.getThisJarName(LoaderManager.class));
			JarEntry je = jf.getJarEntry(entry);
			if (je != null)
				return FileUtil.readAll(jf.getInputStream(je));
		} catch (Throwable t) {
		} finally {
			FileUtil.close(jf);
		}
		InputStream in = LoaderManager.class.getResourceAsStream("/" + entry);
		try {
			return in == null ? null : FileUtil.readAll(in);
		} finally {
			FileUtil.close(in);
		}
	}

	/**
	 * Defines the extension classes itself. Other agent classes come from the agent's loader, so
	 * they are the ones the agent uses; the rest (Lagom, Play) from the application loader.
	 */
	static class XtraLoader extends ClassLoader {
		private Map<String, byte[]> classes;

		XtraLoader(Map<String, byte[]> classes, ClassLoader parent) {
			super(parent);
			this.classes = classes;
		}

		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] b = classes.get(name);
				if (b != null)
					c = defineClass(name, b, 0, b.length);
				else if (name.startsWith("valvadex."))
					c = Class.forName(name, false, AGENT);
				else
					return super.loadClass(name, resolve);
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}
}
