package valvadex.agent.asm;

import java.util.HashSet;
import java.util.Set;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.Pair;

/**
 * Driver PreparedStatement classes: hook_jdbc_pstmt_classes plus the drivers below. All of them
 * take the SQL as a String constructor argument (CUBRID's UStatement is found by PsInitMV4Pre).
 */
public class JDBCPreparedStatementASM implements IASM, Opcodes {
	/**
	 * Hooked subclasses of a hooked class: they use the parent's __wtap__ field.
	 */
	public static Set<String> noField = new HashSet<String>();
	/**
	 * Constructors (owner, desc) whose first String is not the SQL.
	 */
	public static Set<Pair<String, String>> ignoreInit = new HashSet<Pair<String, String>>();
	static {
		noField.add("com/mysql/jdbc/ServerPreparedStatement");
		noField.add("com/mysql/cj/jdbc/ServerPreparedStatement");
		// (conn, catalog): the super call of ServerPreparedStatement
		ignoreInit.add(new Pair<String, String>("com/mysql/jdbc/PreparedStatement",
				"(Lcom/mysql/jdbc/MySQLConnection;Ljava/lang/String;)V"));
		ignoreInit.add(new Pair<String, String>("com/mysql/cj/jdbc/ClientPreparedStatement",
				"(Lcom/mysql/cj/jdbc/JdbcConnection;Ljava/lang/String;)V"));
	}

	public HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_jdbc_pstmt_classes);

	public JDBCPreparedStatementASM() {
		target.add("com/mysql/jdbc/PreparedStatement");
		target.add("com/mysql/jdbc/ServerPreparedStatement");
		target.add("com/mysql/cj/jdbc/ClientPreparedStatement");
		target.add("com/mysql/cj/jdbc/ServerPreparedStatement");
		target.add("org/mariadb/jdbc/MariaDbClientPreparedStatement");
		target.add("org/mariadb/jdbc/MariaDbServerPreparedStatement");
		target.add("org/mariadb/jdbc/ClientSidePreparedStatement");
		target.add("org/mariadb/jdbc/ServerSidePreparedStatement");
		target.add("org/mariadb/jdbc/ClientPreparedStatement");
		target.add("org/mariadb/jdbc/ServerPreparedStatement");
		target.add("org/postgresql/jdbc/PgPreparedStatement");
		target.add("oracle/jdbc/driver/OraclePreparedStatement");
		target.add("com/microsoft/sqlserver/jdbc/SQLServerPreparedStatement");
		target.add("org/h2/jdbc/JdbcPreparedStatement");
		target.add("cubrid/jdbc/driver/CUBRIDPreparedStatement");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (target.contains(className)) {
			Logger.println("WA101", "jdbc pstmt: " + className);
			return new PreparedStatementCV(cv, null);
		}
		return cv;
	}
}
