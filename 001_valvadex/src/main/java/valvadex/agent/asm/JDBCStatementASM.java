/*
 * Lists driver Statement classes by exact slash-form name, from hook_jdbc_stmt_classes plus
 * built-in entries. Each listed class is wrapped with StatementCV when it is transformed. reserved
 * hands the same set to ReservedSet, so selection at load time and at attach time agree.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Driver Statement classes: hook_jdbc_stmt_classes plus the drivers below.
 */
public class JDBCStatementASM implements IASM, Opcodes {
	/**
	 * Exact names only: a driver subclass not in this set keeps its original bytecode.
	 */
	public HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_jdbc_stmt_classes);

	public JDBCStatementASM() {
		target.add("com/mysql/jdbc/StatementImpl");
		target.add("com/mysql/cj/jdbc/StatementImpl");
		target.add("org/mariadb/jdbc/MariaDbStatement");
		target.add("org/mariadb/jdbc/Statement");
		target.add("org/postgresql/jdbc/PgStatement");
		target.add("oracle/jdbc/driver/OracleStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerStatement");
		target.add("org/h2/jdbc/JdbcStatement");
		target.add("cubrid/jdbc/driver/CUBRIDStatement");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className)) {
			// Logged under WA101 like the other JDBC hooks, once for each transformed class.
			Logger.println("WA101", "jdbc stmt: " + className);
			return new StatementCV(cv);
		}
		return cv;
	}
}
