/*
 * The JDBC work hooked services run against an in-memory H2 database: a prepared select with two
 * bound values, an update and a failing statement; an update on a connection closed without
 * commit; a connection never closed; and one opened and closed through a DataSource.
 */
package app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Services hooked by JdbcTraceTest (hook_service_patterns); outside valvadex.*, which the agent
 * never transforms.
 */
public class JdbcService {
	/**
	 * DB_CLOSE_DELAY=-1 keeps H2's in-memory database alive after its last connection closes, so
	 * t8 lasts between calls.
	 */
	public static final String URL = "jdbc:h2:mem:t8;DB_CLOSE_DELAY=-1";
	public static final String SELECT = "select name from t8 where id > ? and name <> ?";
	public static final String UPDATE = "update t8 set name = 'c' where id = 1";
	public static final String BAD = "select * from no_such_table";

	public static void sql() throws Exception {
		Connection c = DriverManager.getConnection(URL);
		PreparedStatement ps = c.prepareStatement(SELECT);
		ps.setInt(1, 0);
		ps.setString(2, "x");
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			;
		Statement st = c.createStatement();
		st.executeUpdate(UPDATE);
		try {
			st.execute(BAD);
			// Reached only if BAD succeeds. The catch below takes only SQLException, so this one
			// escapes.
			throw new IllegalStateException();
		} catch (SQLException e) {
		}
		c.close();
	}

	public static void uncommitted() throws Exception {
		Connection c = DriverManager.getConnection(URL);
		c.setAutoCommit(false);
		c.commit();
		c.createStatement().executeUpdate(UPDATE);
		c.close();
	}

	public static void leak() throws Exception {
		DriverManager.getConnection(URL);
	}

	public static void open(DataSource ds) {
		try {
			ds.getConnection().close();
		} catch (SQLException e) {
		}
	}
}
