/*
 * Builds the ISigar metrics source. When sigar_enabled is set, create copies the lib1 entries of
 * the agent's own jar into a lib1 folder beside that jar. It then instantiates the Sigar class
 * through LoaderManager's loader for that folder. A disabled setting, a null loader or any
 * Throwable yields the dummy.
 */
package valvadex.agent.proxy;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.NETSTAT;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.StopWatch;

public class SigarFactory {
	private static final String SIGAR = "valvadex.xtra.sigar.SigarMain";

	/**
	 * Fallback on every failure path; its single VmCpu is built once and returned by every cpu
	 * call.
	 */
	public final static ISigar dummy = new ISigar() {
		VmCpu vc = new VmCpu();

		public VmCpu cpu() {
			return vc;
		}

		public float mem() {
			return 0;
		}

		public float swap() {
			return 0;
		}

		public float disk(String drive) {
			return 0;
		}

		public float cpuProc(int pid) {
			return 0;
		}

		@Override
		public NETSTAT netstat() {
			return null;
		}

		@Override
		public int procfd() {
			return 0;
		}
	};

	public static ISigar create() {
		if (!Configure.getInstance().sigar_enabled)
			return dummy;

		try {
			// Extraction errors are caught and only logged inside deployLib1, so create still goes
			// on to ask for the loader.
			deployLib1("lib1");
			ClassLoader loader = LoaderManager.getSigarLoader("lib1");
			if (loader == null) {
				return dummy;
			}
			Class<?> c = Class.forName(SIGAR, true, loader);
			return (ISigar) c.newInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.println("WA162", "fail to create", e);
			return dummy;
		}
	}

	private static void deployLib1(String libname) {
		StopWatch sw = new StopWatch();
		String thisJarPath = JarUtil.getThisJarName(SigarFactory.class);
		String location = new File(thisJarPath).getParent();
		File base = new File(location, libname);
		// Extraction is skipped only when an earlier one finished and left its marker.
		if (new File(base, "lib1.done").exists()) {
			Logger.println("WA163", "[" + libname + "] is alread installed before");
			return;
		}
		base.mkdirs();
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(thisJarPath);
			Enumeration<JarEntry> en = jarFile.entries();
			while (en.hasMoreElements()) {
				JarEntry ent = en.nextElement();
				if (ent.getName().startsWith(libname) && ent.isDirectory() == false) {
					// Entries are flattened: only the text after the last slash is kept, so
					// lib1/x/a.so is saved as a.so directly in base.
					String justFileName = ent.getName().substring(ent.getName().lastIndexOf("/") + 1);
					InputStream input = null;
					try {
						input = jarFile.getInputStream(ent);
						byte[] b = FileUtil.readAll(input);
						FileUtil.save(new File(base, justFileName), b);
					} finally {
						FileUtil.close(input);
					}
				}
			}
			// Written last, so the marker exists only if every entry was saved; a run that failed
			// midway repeats its extraction next time.
			FileUtil.save(new File(base, "lib1.done"), new byte[0]);
		} catch (Exception e) {
			Logger.println("WA164", e);
		} finally {
			FileUtil.close(jarFile);
		}
		Logger.println("WA165", "[" + libname + "] is just installed " + sw.getTime() + " ms");

	}
}
