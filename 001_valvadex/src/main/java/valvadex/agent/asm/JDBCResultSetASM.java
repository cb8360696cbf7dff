/*
 * Hooks driver ResultSet classes so that row fetching and closing are reported to TraceSQL.
 * transform wraps each class whose slash-form name is in target with ResultSetCV. ResultSetCV
 * sends the instance methods next()Z and close()V to NextMV and CloseMV. NextMV passes every
 * boolean that next returns through TraceSQL.next together with this. CloseMV calls
 * TraceSQL.rsclose(this) before the original body runs.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Driver ResultSet classes (hook_jdbc_rs_classes plus the drivers below): next() and close()
 * report to TraceSQL, which counts the rows fetched for the SQL that made the result set.
 */
public class JDBCResultSetASM implements IASM, Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');

	/**
	 * Matching is by exact name, so a subclass of a listed driver class is not hooked unless it is
	 * named too.
	 */
	public HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_jdbc_rs_classes);

	public JDBCResultSetASM() {
		target.add("com/mysql/jdbc/ResultSetImpl");
		target.add("com/mysql/cj/jdbc/result/ResultSetImpl");
		target.add("org/mariadb/jdbc/internal/com/read/resultset/SelectResultSet");
		target.add("org/postgresql/jdbc/PgResultSet");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerResultSet");
		target.add("org/h2/jdbc/JdbcResultSet");
		target.add("cubrid/jdbc/driver/CUBRIDResultSet");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className)) {
			Logger.println("WA101", "jdbc rs: " + className);
			return new ResultSetCV(cv);
		}
		return cv;
	}

	static class ResultSetCV extends ClassVisitor {
		ResultSetCV(ClassVisitor cv) {
			super(IASM.API, cv);
		}

		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// Static methods have no receiver to pass, so they are never rewritten.
			if ((access & ACC_STATIC) != 0)
				return mv;
			if ("next".equals(name) && "()Z".equals(desc))
				return new NextMV(mv);
			if ("close".equals(name) && "()V".equals(desc))
				return new CloseMV(mv);
			return mv;
		}
	}

	// return TraceSQL.next(result, this)
	static class NextMV extends MethodVisitor {
		NextMV(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		public void visitInsn(int opcode) {
			// Every IRETURN in next is rewritten, so each exit path, early returns included, is
			// reported.
			if (opcode == IRETURN) {
				// The result of next is on the stack as an int; pushing this gives (Z, Object),
				// and the caller receives the boolean TraceSQL.next returns instead of the
				// original.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "next", "(ZLjava/lang/Object;)Z", false);
			}
			mv.visitInsn(opcode);
		}
	}

	// TraceSQL.rsclose(this) at entry
	static class CloseMV extends MethodVisitor {
		CloseMV(MethodVisitor mv) {
			super(IASM.API, mv);
		}

		public void visitCode() {
			// Inserted before the original body, so the call happens even if close later throws,
			// and again on each repeated close.
			mv.visitCode();
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "rsclose", "(Ljava/lang/Object;)V", false);
		}
	}
}
