package valvadex.agent.proxy;

import java.sql.Connection;

/**
 * The part of TraceSQL that uses java.sql. On Java 9 and later java.sql is not visible from the
 * boot class path the agent runs on, so the implementation comes from LoaderManager.getJdbcTrace.
 */
public interface IJdbcTrace {

	// URL hash of the connection of a java.sql.Statement, 0 for anything else
	public int getURL(Object stmt);

	// the opened connection, wrapped in DetectConnection when leaks are traced (always on Db2)
	public Connection open(Connection conn);

	public void reset();
}
