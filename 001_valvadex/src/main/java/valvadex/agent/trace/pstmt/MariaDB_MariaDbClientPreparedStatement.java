/*
 * Returns the SQL text of an org.mariadb.jdbc.MariaDbClientPreparedStatement, read from its
 * private sqlQuery field by reflection.
 */
package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class MariaDB_MariaDbClientPreparedStatement extends Accessor {
	public String name() {
		return "org.mariadb.jdbc.MariaDbClientPreparedStatement";
	}

	protected String get(Object o) throws Exception {
		Field f = o.getClass().getDeclaredField("sqlQuery");
		f.setAccessible(true);
		return (String) f.get(o);
	}
}
