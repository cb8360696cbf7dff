/*
 * Connects the agent's JDBC hooks to java.sql. getURL gives 0 for anything that is not a
 * Statement. open wraps a connection in DetectConnection when leak tracing is on or the URL turns
 * out to be Db2, and never wraps a connection that is already a DetectConnection.
 */
package valvadex.agent.jdbc;

import java.sql.Connection;
import java.sql.Statement;

import valvadex.agent.Configure;
import valvadex.agent.proxy.IJdbcTrace;
import valvadex.agent.trace.JdbcUrls;
import valvadex.lang.ref.BOOLEAN;

/**
 * Defined by LoaderManager's JDBC loader, which sees java.sql.
 */
public class JdbcTrace implements IJdbcTrace {

	public int getURL(Object stmt) {
		return stmt instanceof Statement ? JdbcUrls.getURL((Statement) stmt) : 0;
	}

	public Connection open(Connection conn) {
		BOOLEAN isDb2 = new BOOLEAN();
		int dbc = JdbcUrls.getURLHash(conn, isDb2);
		if (conn instanceof DetectConnection == false
				&& (Configure.getInstance().trace_dbc_leak_enabled || isDb2.value))
			return new DetectConnection(conn, dbc, isDb2.value);
		return conn;
	}

	public void reset() {
		JdbcUrls.reset();
	}
}
