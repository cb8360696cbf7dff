package valvadex.agent.asm;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.AgentTransformer;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;

/**
 * Frames need the common super class of two types. They are looked up in the class files of the
 * loader being hooked (AgentTransformer.hookingCtx), never the agent's, and nothing is loaded on
 * the way. Interfaces and types that cannot be read give java/lang/Object.
 */
public class ValvaDexClassWriter extends ClassWriter {
	private static final String OBJECT = "java/lang/Object";

	public ValvaDexClassWriter(int flags) {
		super(flags);
	}

	protected String getCommonSuperClass(String type1, String type2) {
		ClassLoader loader = AgentTransformer.hookingCtx.get();
		try {
			List<String> supers1 = getSupers(loader, type1);
			List<String> supers2 = getSupers(loader, type2);
			if (supers1 != null && supers2 != null) {
				for (int i = 0; i < supers1.size(); i++) {
					if (supers2.contains(supers1.get(i)))
						return supers1.get(i);
				}
			}
		} catch (Throwable t) {
		}
		return OBJECT;
	}

	/**
	 * The type and its super classes up to java/lang/Object, or null for an interface or a class
	 * file that is not found.
	 */
	private static List<String> getSupers(ClassLoader loader, String type) throws IOException {
		List<String> list = new ArrayList<String>();
		while (type != null) {
			String res = type + ".class";
			InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(res) : loader.getResourceAsStream(res);
			if (in == null)
				return null;
			ClassReader cr;
			try {
				cr = new ClassReader(in);
			} finally {
				in.close();
			}
			if (AsmUtil.isInterface(cr.getAccess()))
				return null;
			list.add(type);
			type = cr.getSuperName();
		}
		return list;
	}
}
