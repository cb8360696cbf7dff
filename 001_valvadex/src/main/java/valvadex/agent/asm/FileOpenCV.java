/*
 * Hooks two constructors of the java.io file streams, matched by class name and exact descriptor;
 * every other method and constructor passes through unchanged.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The constructors every other stream constructor ends in: FileInputStream(File) and
 * FileOutputStream(File, boolean). At entry they pass the File to TraceHttpc.openReadFile or
 * openWriteFile.
 */
class FileOpenCV extends ClassVisitor implements Opcodes {
	/**
	 * Internal name with '/' separators, as INVOKESTATIC needs for its owner.
	 */
	private static final String TRACEHTTPC = TraceHttpc.class.getName().replace('.', '/');

	public String className;

	public FileOpenCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// mv is null when a later visitor drops the method, and then there is nothing to wrap.
		if (mv == null || !"<init>".equals(name))
			return mv;
		if ("java/io/FileInputStream".equals(className) && "(Ljava/io/File;)V".equals(desc))
			return new FileOpenMV(mv, "openReadFile");
		if ("java/io/FileOutputStream".equals(className) && "(Ljava/io/File;Z)V".equals(desc))
			return new FileOpenMV(mv, "openWriteFile");
		return mv;
	}

	static class FileOpenMV extends MethodVisitor {
		private String method;

		FileOpenMV(MethodVisitor mv, String method) {
			super(IASM.API, mv);
			this.method = method;
		}

		public void visitCode() {
			mv.visitCode();
			// Slot 1 is the File argument, since slot 0 is this; it is read before the superclass
			// constructor call, which the verifier allows because this is not touched.
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, method, "(Ljava/lang/Object;)V", false);
		}
	}
}
