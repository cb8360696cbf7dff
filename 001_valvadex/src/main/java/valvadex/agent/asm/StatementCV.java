/*
 * Wraps method visitors of a JDBC Statement class so its result-set, update-count and
 * single-String execute methods call into the tracing code. ASM calls visit before any
 * visitMethod, so owner is already set when the wrappers are built.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.jdbc.GetResultSet;
import valvadex.agent.asm.jdbc.StExecute;
import valvadex.agent.asm.jdbc.StExecuteBatch;
import valvadex.agent.asm.jdbc.StExecuteQuery;
import valvadex.agent.asm.jdbc.StExecuteUpdate;
import valvadex.agent.asm.jdbc.UpdateCountMV;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 *
 * 
 * jdbc Statement의 실행 메소드를 후킹한다.
 * 
 */
class StatementCV extends ClassVisitor implements Opcodes {

	private String owner;

	public StatementCV(ClassVisitor cv) {
		super(IASM.API, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		// Internal name of the class being rewritten, handed to each wrapper as its owner.
		this.owner = name;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

		if ("getResultSet".equals(name) && desc.equals("()Ljava/sql/ResultSet;")) {
			return new GetResultSet(access, desc, mv, owner, name);
		} else if ("getUpdateCount".equals(name) && "()I".equals(desc)) {
			return new UpdateCountMV(mv);

		} else if (desc.startsWith("(Ljava/lang/String;)")) {
			// The prefix includes the closing parenthesis, so only methods whose sole parameter is
			// a String match: execute(String) is wrapped, execute(String, int) is not.
			if (name.equals("execute"))
				return new StExecute(access, desc, mv, owner, name);
			else if (name.equals("executeUpdate"))
				return new StExecuteUpdate(access, desc, mv, owner, name);
			else if (name.equals("executeQuery"))
				return new StExecuteQuery(access, desc, mv, owner, name);
			else if (name.equals("executeBatch"))
				return new StExecuteBatch(access, desc, mv, owner, name);
		}
		// Any other method, including a String-only method whose name is not listed above, keeps
		// the unmodified visitor.
		return mv;
	}
}
