/*
 * Picks the connection-pool classes to instrument and wraps their class visitors with
 * ConnectionPoolCV. The target set starts from the configured hook_dbpool_classes, the constructor
 * adds the Hikari and DBCP pool classes when their flags are on, and reserved hands the same set
 * to the ReservedSet.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ConnectionPoolASM implements IASM, Opcodes {
	public HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_dbpool_classes);

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(target);
	}

	public ConnectionPoolASM() {
		Configure conf = Configure.getInstance();

		if (conf.hikari_pool_enabled)
			target.add("com/zaxxer/hikari/pool/HikariPool");

		if (conf.dbcp_pool_enabled) {
			target.add("org/apache/commons/dbcp/BasicDataSource");
			target.add("org/apache/commons/dbcp2/BasicDataSource");
		}
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Matching uses exact slash-separated internal names, so a subclass of a listed pool is
		// not wrapped.
		if (target.contains(className))
			return new ConnectionPoolCV(cv, className);

		return cv;
	}
}
