/*
 * Maps a JDBC Connection to an int hash of its database URL and caches that hash per connection
 * identity hash in a linked map capped at 2000 entries. On a miss it reads the URL from the
 * connection metadata, registers the URL text under the hash with DataTextAgent, and stores the
 * pair. The ResultSet and Statement overloads first reach the connection, and every overload
 * returns 0 on any failure.
 */
package valvadex.agent.trace;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import valvadex.agent.data.DataTextAgent;
import valvadex.lang.ref.BOOLEAN;
import valvadex.lang.value.TextValue;
import valvadex.util.HashUtil;
import valvadex.util.IntIntLinkedMap;

public class JdbcUrls {

	// connection identity hash -> JDBC URL hash cache
	static IntIntLinkedMap table = new IntIntLinkedMap(1001, 1.0f).setMax(2000);

	public static int getURL(ResultSet rs) {
		try {
			return getURLHash(rs.getStatement().getConnection());
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURL(Statement stmt) {
		try {
			return getURLHash(stmt.getConnection());
		} catch (Throwable e) {
			return 0;
		}
	}

	public static int getURL(Statement stmt, TextValue conName) {
		try {
			Connection con = stmt.getConnection();
			conName.value = con.getClass().getName();
			return getURLHash(con);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Shared placeholder flag for the one-argument overload, whose DB2 result is not returned to
	 * its caller.
	 */
	private static BOOLEAN dummy = new BOOLEAN();

	public static int getURLHash(Connection con) {
		return getURLHash(con, dummy);
	}

	public static int getURLHash(Connection con, BOOLEAN isDB2) {
		if (con == null) {
			return 0;
		}
		int con_hash = System.identityHashCode(con);
		int dbc_hash = table.get(con_hash);
		// A cached value of 0 counts as a miss, so the lookup continues to the metadata query.
		if (dbc_hash != 0) {
			return dbc_hash;
		}
		try {
			String url = con.getMetaData().getURL();
			// A null URL hashes the text "jdbc" and leaves the isDB2 flag unchanged.
			if (url == null)
				url = "jdbc";
			else
				isDB2.value = url.indexOf("db2") >= 0;
			dbc_hash = HashUtil.hash(url);
			DataTextAgent.DBC.add(dbc_hash, url);
			DataTextAgent.addMethod(dbc_hash, url);
			DataTextAgent.ERROR.add(dbc_hash, url);
			table.put(con_hash, dbc_hash);
			return dbc_hash;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static void reset() {
		table.clear();
	}
}
