package valvadex.agent.trace.pstmt;

import java.lang.reflect.Field;

public class MySql_JDBC42PreparedStatement extends Accessor {
	public String name() {
		return "com.mysql.jdbc.JDBC42PreparedStatement";
	}

	// the SQL is kept in originalSql of com.mysql.jdbc.PreparedStatement, two levels up
	protected String get(Object o) throws Exception {
		Class c = Class.forName("com.mysql.jdbc.PreparedStatement", false, o.getClass().getClassLoader());
		Field f = c.getDeclaredField("originalSql");
		f.setAccessible(true);
		return (String) f.get(o);
	}
}
