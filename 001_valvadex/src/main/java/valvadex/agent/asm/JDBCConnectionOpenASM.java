/*
 * Decides which classes open JDBC connections and rewrites their getConnection and connect
 * methods. transform hooks a class when its name is in target or when its own interface list names
 * DataSource or Driver. OpenCV then picks the instance methods with the exact connection
 * descriptors. OpenMV calls dbcOpenStart on entry and passes every returned connection through
 * dbcOpenEnd. It also adds a catch-all handler that reports the Throwable before rethrowing it.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Connection opens: getConnection of classes that directly implement javax.sql.DataSource and
 * connect of java.sql.Driver implementations, plus hook_connection_open_classes and pools whose
 * getConnection sits in a class that does not name the interface itself. The returned connection
 * goes through TraceSQL.dbcOpenEnd, which may wrap it in DetectConnection.
 */
public class JDBCConnectionOpenASM implements IASM, Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	private static final String DATASOURCE = "javax/sql/DataSource";
	private static final String DRIVER = "java/sql/Driver";

	/**
	 * Starts from hook_connection_open_classes; the built-in pool names added by the constructor
	 * merge into the same set, so duplicates collapse.
	 */
	public HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_connection_open_classes);

	public JDBCConnectionOpenASM() {
		target.add("org/apache/tomcat/jdbc/pool/DataSourceProxy");
		target.add("com/mchange/v2/c3p0/impl/AbstractPoolBackedDataSource");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
		// ReservedSet.include checks only a loaded class's direct interfaces, so a class that
		// inherits DataSource from a superclass is found only through target.
		classSet.addInterface(DATASOURCE);
		classSet.addInterface(DRIVER);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		boolean hook = target.contains(className);
		String[] itf = classDesc.interfaces;
		// classDesc.interfaces may be null, which the loop guard covers; the loop does not stop at
		// the first hit, but the outcome is the same.
		for (int i = 0; itf != null && i < itf.length; i++) {
			if (DATASOURCE.equals(itf[i]) || DRIVER.equals(itf[i]))
				hook = true;
		}
		if (hook == false)
			return cv;
		Logger.println("WA101", "jdbc open: " + className);
		return new OpenCV(cv);
	}

	static class OpenCV extends ClassVisitor {
		OpenCV(ClassVisitor cv) {
			super(IASM.API, cv);
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// Static methods are skipped because OpenMV loads slot 0 as the receiver.
			if ((access & ACC_STATIC) != 0)
				return mv;
			// Both DataSource.getConnection overloads, matched on the full descriptor.
			if ("getConnection".equals(name) && (desc.equals("()Ljava/sql/Connection;")
					|| desc.equals("(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;")))
				return new OpenMV(access, desc, mv);
			// Driver.connect(url, props); any other method of a hooked class passes through
			// unchanged.
			if ("connect".equals(name) && desc.equals("(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;"))
				return new OpenMV(access, desc, mv);
			return mv;
		}
	}

	/**
	 * <pre>
	 * Object stat = TraceSQL.dbcOpenStart(this);
	 * try {
	 * 	return TraceSQL.dbcOpenEnd(conn, stat);
	 * } catch (Throwable t) {
	 * 	TraceSQL.dbcOpenEnd(stat, t);
	 * 	throw t;
	 * }
	 * </pre>
	 */
	static class OpenMV extends LocalVariablesSorter {
		/**
		 * Start of the range the catch-all handler covers; it is placed after stat is stored, so
		 * the handler can always load it.
		 */
		private Label startFinally = new Label();
		/**
		 * Slot returned by newLocal, so it cannot clash with the method's own locals, which
		 * LocalVariablesSorter renumbers.
		 */
		private int statIdx;

		OpenMV(int access, String desc, MethodVisitor mv) {
			super(IASM.API, access, desc, mv);
		}

		public void visitCode() {
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenStart", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
			// Stored through mv, not this visitor, so the slot index from newLocal is written as
			// is instead of being remapped a second time.
			statIdx = newLocal(Type.getType(Object.class));
			mv.visitVarInsn(ASTORE, statIdx);
			mv.visitLabel(startFinally);
		}

		public void visitInsn(int opcode) {
			// The returned connection is already on the stack; pushing stat gives (Connection,
			// Object), and dbcOpenEnd's result replaces the original, so the caller gets whatever
			// dbcOpenEnd returns.
			if (opcode == ARETURN) {
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenEnd",
						"(Ljava/sql/Connection;Ljava/lang/Object;)Ljava/sql/Connection;", false);
			}
			mv.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			// The handler label also ends the covered range, so it spans from startFinally to the
			// end of the original code; a null type catches every Throwable.
			Label endFinally = new Label();
			mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
			mv.visitLabel(endFinally);
			// [t] -> [t, stat, t]
			mv.visitInsn(DUP);
			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitInsn(SWAP);
			// dbcOpenEnd(stat, t) consumes the top two values, leaving the original t for ATHROW,
			// so the caller sees the same exception.
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "dbcOpenEnd", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", false);
			mv.visitInsn(ATHROW);
			// Raises the limits by four stack slots and one local to cover the inserted code.
			mv.visitMaxs(maxStack + 4, maxLocals + 1);
		}
	}
}
