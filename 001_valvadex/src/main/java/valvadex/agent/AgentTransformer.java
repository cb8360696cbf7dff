/*
 * Rewrites classes as they load by passing them through a chain of bytecode rewriters. transform
 * first filters: it skips null names, the agent's own and proxy packages, and other boot classes,
 * and it defers a fixed set of JDK classes to an async runner. It then applies a direct patch,
 * reads the class header into a ClassDesc, and lets each rewriter in turn wrap a fresh writer.
 * reload builds the rewriter list from configuration, and a config observer calls it again when
 * the hook signature changes.
 */
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.asm.ConnectionPoolASM;
import valvadex.agent.asm.FileOpenASM;
import valvadex.agent.asm.FutureTaskASM;
import valvadex.agent.asm.HttpLagomASM;
import valvadex.agent.asm.HttpServiceASM;
import valvadex.agent.asm.HttpcASM;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.JDBCConnectionOpenASM;
import valvadex.agent.asm.JDBCPreparedStatementASM;
import valvadex.agent.asm.JDBCResultSetASM;
import valvadex.agent.asm.JDBCStatementASM;
import valvadex.agent.asm.JspServletASM;
import valvadex.agent.asm.MethodASM;
import valvadex.agent.asm.RunnableTaskASM;
import valvadex.agent.asm.ServiceASM;
import valvadex.agent.asm.SocketASM;
import valvadex.agent.asm.SpringExceptionHandlerASM;
import valvadex.agent.asm.TraceHelperASM;
import valvadex.agent.asm.TraceHelperEndASM;
import valvadex.agent.asm.TraceHelperStartASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.conf.ConfObserver;
import valvadex.org.objectweb.asm.AnnotationVisitor;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;

public class AgentTransformer implements ClassFileTransformer {

	/**
	 * Holds the loader of the class being transformed on this thread while transform runs; the
	 * finally block clears it on every exit path.
	 */
	public static ThreadLocal<ClassLoader> hookingCtx = new ThreadLocal<ClassLoader>();
	private static AgentTransformer instance;

	public static synchronized AgentTransformer getInstance() {
		if (instance == null) {
			instance = new AgentTransformer();
		}
		return instance;
	}

	public List<IASM> asms = new ArrayList();
	private int hook_signature;

	private AgentTransformer() {
		final Configure conf = Configure.getInstance();
		reload();
		hook_signature = conf.getHookSignature();
		// Rebuilds the chain only when the hook signature value changes, so other configuration
		// edits leave the current rewriters in place.
		ConfObserver.add("AgentTransformer", new Runnable() {
			public void run() {
				if (conf.getHookSignature() != hook_signature) {
					reload();
				}
				hook_signature = conf.getHookSignature();
			}
		});
	}

	/**
	 * Fills a separate list and swaps it in with one assignment, so the live list is never
	 * appended to in place. With mini mode on, only the two service rewriters are installed.
	 */
	public void reload() {
		List temp = new ArrayList();
		temp.add(new HttpServiceASM());
		temp.add(new ServiceASM());
		if (conf.mini_enabled == false) {
			temp.add(new HttpLagomASM());
			temp.add(new JDBCPreparedStatementASM());
			temp.add(new JDBCStatementASM());
			temp.add(new JDBCResultSetASM());
			temp.add(new JDBCConnectionOpenASM());
			temp.add(new MethodASM());
			temp.add(new HttpcASM());
			temp.add(new SocketASM());
			temp.add(new JspServletASM());
			temp.add(new TraceHelperASM());
			temp.add(new TraceHelperStartASM());
			temp.add(new TraceHelperEndASM());
			temp.add(new FileOpenASM());
			temp.add(new SpringExceptionHandlerASM());
			temp.add(new FutureTaskASM());
			temp.add(new RunnableTaskASM());
			temp.add(new ConnectionPoolASM());

		}
		asms = temp;
	}

	// boot classes that are handed to the async runner instead of being transformed inline
	private static IntSet asynchook = new IntSet();
	static {
		// Keys are String hash codes of internal names, so lookups compare hashes rather than the
		// names themselves.
		asynchook.put("sun/net/www/protocol/http/HttpURLConnection".hashCode());
		asynchook.put("sun/net/www/http/HttpClient".hashCode());
		asynchook.put("java/net/Socket".hashCode());
		asynchook.put("java/io/FileInputStream".hashCode());
		asynchook.put("java/io/FileOutputStream".hashCode());
	}

	private Configure conf = Configure.getInstance();
	private Logger.FileLog bciOut;

	public byte[] transform(ClassLoader loader, final String className, Class classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		try {
			hookingCtx.set(loader);
			if (className == null) {
				return null;
			}

			if (classBeingRedefined == null) {
				// First loads of these classes are queued to AsyncRunner and null is returned,
				// which leaves the loaded bytes as they are. Redefinitions skip this branch.
				if (asynchook.contains(className.hashCode())) {
					AsyncRunner.getInstance().add(loader, className, classfileBuffer);
					return null;
				}
				// Any other first load by the bootstrap loader (null) is left unchanged.
				if (loader == null) {
					return null;
				}
			}
			if (ignoreInstrument(className, loader == null)) {
				return null;
			}

			// The patched bytes replace the input, so every later read works from them.
			classfileBuffer = DirectPatch.patch(className, classfileBuffer);

			final ClassDesc classDesc = new ClassDesc();

			ClassReader cr = new ClassReader(classfileBuffer);
			// A read-only first pass that copies header fields, and the concatenated annotation
			// descriptors, into classDesc, which each rewriter then receives.
			ClassVisitor cv0 = new ClassVisitor(IASM.API) {
				public void visit(int version, int access, String name, String signature, String superName,
						String[] interfaces) {
					super.visit(version, access, name, signature, superName, interfaces);
					classDesc.version = version;
					classDesc.access = access;
					classDesc.name = name;
					classDesc.superName = superName;
					classDesc.interfaces = interfaces;
				}

				public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
					classDesc.anotation += desc;
					return super.visitAnnotation(desc, visible);
				}
			};
			cr.accept(cv0, 0);
			classDesc.classBeingRedefined = classBeingRedefined;
			// Interfaces get null back, meaning no transformation.
			if (AsmUtil.isInterface(cr.getAccess())) {
				return null;
			}

			ClassWriter cw = getClassWriter(classDesc);
			ClassVisitor cv = cw;
			// Reading the field once keeps a single chain for the whole loop, even if reload swaps
			// the list meanwhile.
			List<IASM> workAsms = asms;
			// each ASM that wraps the writer rewrites the class once, feeding its output to the next
			for (int i = 0, max = workAsms.size(); i < max; i++) {
				cv = workAsms.get(i).transform(cv, className, classDesc);
				// A rewriter that returns the writer unchanged is skipped. Otherwise the current
				// bytes are re-read with expanded frames, and a new writer is made so the next
				// rewriter starts from this output.
				if (cv != cw) {
					cr = new ClassReader(classfileBuffer);
					cr.accept(cv, ClassReader.EXPAND_FRAMES);
					classfileBuffer = cw.toByteArray();

					cv = cw = getClassWriter(classDesc);

				}
			}
			return classfileBuffer;

		} catch (Throwable t) {
			// Any failure is logged and null is returned, so the JVM keeps the class bytes it was
			// given.
			Logger.println("WA101", "Transformer " + className, t);
			t.printStackTrace();
			return null;
		} finally {
			hookingCtx.set(null);
		}
	}

	/**
	 * Returns true for the agent's own classes, reflection and proxy packages, org/hyperic
	 * classes, and boot classes outside asynchook. Example: java/lang/String with isBoot true is
	 * not in the set and is ignored, while java/net/Socket is not ignored.
	 */
	public boolean ignoreInstrument(String className, boolean isBoot) {
		if (className.startsWith("valvadex/")) {
			return true;
		}

		if (className.startsWith("sun/reflect/")) {
			return true;
		}
		if (className.startsWith("com/sun/proxy/")) {
			return true;
		}

		if (className.startsWith("org/hyperic/")) {
			return true;
		}

		if (isBoot == true && !asynchook.contains(className.hashCode())) {
			return true;
		}
		return false;
	}

	private ClassWriter getClassWriter(ClassDesc classDesc) {
		ClassWriter cw;
		// Class versions up to 1.6 get only max-stack computation. Newer versions also have frames
		// recomputed, because those class files require stack map frames.
		switch (classDesc.version) {
		case 45:
		case Opcodes.V1_2:
		case Opcodes.V1_3:
		case Opcodes.V1_4:
		case Opcodes.V1_5:
		case Opcodes.V1_6:
		case Opcodes.V1_1:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			break;
		}
		return cw;
	}

	private void dump(String className, byte[] bytes) {
		String fname = "/tmp/" + className.replace('/', '_');
		FileUtil.save(fname, bytes);

	}

}
