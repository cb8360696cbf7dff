/*
 * Finds the SQL text of a prepared statement object by choosing an Accessor keyed by the object's
 * exact runtime class name, so subclasses of the four registered classes get null. Results are
 * cached under System.identityHashCode, and the cache's maximum size follows cache_pstmt_size.
 */
package valvadex.agent.trace.pstmt;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class ReflectPstmtProxy {

	private static IntKeyLinkedMap<String> sqlMap = new IntKeyLinkedMap<String>(1001, 0.9f);
	private static StringKeyLinkedMap<Accessor> handler = new StringKeyLinkedMap<Accessor>(107, 1.0f);
	static {
		add(new MySql_JDBC42PreparedStatement());
		add(new MariaDB_MariaDbClientPreparedStatement());
		add(new MariaDB_MariaDbServerPreparedStatement());
		add(new Oracle_T4CPreparedStatement());

		// Re-applies the cache limit whenever configuration changes; the direct call below sets it
		// at class load.
		ConfObserver.add("ReflectPstmtProxy", new Runnable() {
			public void run() {
				sqlMap.setMax(Configure.getInstance().cache_pstmt_size);
			}
		});
		sqlMap.setMax(Configure.getInstance().cache_pstmt_size);
	}

	private static void add(Accessor accessor) {
		handler.put(accessor.name(), accessor);
	}

	public static String getSql(Object o) {
		Accessor acc = handler.get(o.getClass().getName());
		if (acc == null)
			return null;
		int id = System.identityHashCode(o);
		String sql = sqlMap.get(id);
		if (sql != null) {
			return sql;
		}

		sql = acc.getSql(o);
		// A null result is not cached, so an accessor is asked again on each call; once disabled
		// it answers null at once.
		if (sql != null)
			sqlMap.put(id, sql);
		return sql;
	}

}
