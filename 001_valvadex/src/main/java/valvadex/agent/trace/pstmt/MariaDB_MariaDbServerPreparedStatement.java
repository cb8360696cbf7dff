/*
 * Returns the SQL text of an org.mariadb.jdbc.MariaDbServerPreparedStatement, read from its
 * private sql field by reflection.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class MariaDB_MariaDbServerPreparedStatement extends Accessor {
	public String name() {
		return "org.mariadb.jdbc.MariaDbServerPreparedStatement";
	}

	protected String get(Object o) throws Exception {
		Field f = o.getClass().getDeclaredField("sql");
		f.setAccessible(true);
		return (String) f.get(o);
	}
}
