package valvadex.agent;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valvadex.agent.asm.ReservedSet;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.util.FileUtil;

/**
 * Whole replacement classes. Each .class file under ${valvadex.home}/patch (subdirectories too)
 * replaces the class it declares, before the ASM chain runs. The table is filled once at boot and
 * only read afterwards.
 */
public class DirectPatch {
	private static Map<String, byte[]> patches = new HashMap<String, byte[]>();

	public static void prepare() {
		load(new File(System.getProperty("valvadex.home", "."), "patch"));
	}

	private static void load(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				load(files[i]);
			} else if (files[i].getName().endsWith(".class")) {
				byte[] b = FileUtil.readAll(files[i]);
				try {
					patches.put(new ClassReader(b).getClassName(), b);
				} catch (Throwable t) {
					Logger.println("WA110", "direct patch fail " + files[i], t);
				}
			}
		}
	}

	public static void log() {
		Iterator<String> it = patches.keySet().iterator();
		while (it.hasNext()) {
			Logger.println("WA109", "direct patch " + it.next());
		}
	}

	public static byte[] patch(String className, byte[] classfile) {
		byte[] b = patches.get(className);
		return b == null ? classfile : b;
	}

	public static boolean hasPatch() {
		return patches.size() > 0;
	}

	/**
	 * For agentmain: the patched classes that are already loaded get redefined.
	 */
	public static void reserved(ReservedSet set) {
		set.addClass(patches.keySet());
	}
}
