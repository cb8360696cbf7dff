/*
 * Wraps a driver JDBC Connection so the agent can flag connections that are never closed and
 * connections released with uncommitted updates, while every Connection call still goes to the
 * wrapped connection. The constructor stamps the thread's TraceContext with this connection's
 * identity hash and registers a LeakableObject carrying the service hash and captured profile
 * steps. Statement creation clears a commit/rollback flag, commit and rollback set it, and
 * setAutoCommit keeps a local autocommit copy. close() closes the leak record and, if the context
 * shows an update on this same connection with autocommit off and no commit or rollback since,
 * queues a NOT_COMMITED_RELEASE error. When isDb2 is set, the plain createStatement,
 * prepareStatement(sql) and prepareCall(sql) return Wr* wrappers instead of the driver objects.
 */
package valvadex.agent.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.error.CONNECTION_NOT_CLOSE;
import valvadex.agent.error.NOT_COMMITED_RELEASE;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.AsyncRunner;
import valvadex.agent.util.ErrorData;
import valvadex.agent.util.LeakableObject;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.TimedRun;

public class DetectConnection implements Connection {

    /**
     * Leak record built in the constructor and closed on every close() call; it is final, so each
     * instance has exactly one.
     */
    private final LeakableObject object;
    /**
     * Driver connection that every method forwards to; this wrapper keeps no connection state of
     * its own beyond the tracking flags.
     */
    private Connection inner;
    /**
     * Service hash taken from the trace context at construction, or 0 when there was none; it goes
     * into both the leak record and the not-committed error.
     */
    private int service;
    /**
     * Profile steps captured at construction for error reports; null when no trace context
     * existed.
     */
    private Step[] steps;
    /**
     * Identity hash of the wrapped connection, copied into ctx.jdbc_identity so close() can tell
     * whether the context's tracked connection is this one.
     */
    private int identity;
    /**
     * Local closed flag: only the first close() reaches the profiling and reporting steps, while
     * the inner close and leak-record close run on every call.
     */
    private boolean isClosed = false;
    /**
     * True after a commit or rollback and reset by each statement-creation method, so close()
     * reports only when work followed the last commit or rollback.
     */
    private boolean jdbc_commit_rollback;
    /**
     * Local copy of the autocommit mode; it starts from inner.getAutoCommit() and stays false if
     * that call throws, which leaves close() able to report.
     */
    private boolean jdbc_autocommit;
    /**
     * Passed unchanged to the leak record and to the not-committed error.
     */
    private int dbc;
    private boolean isDb2;

    public DetectConnection(Connection inner, int dbc, boolean isDb2) {
        this.inner = inner;
        this.dbc = dbc;
        try {
            // A failure here is swallowed, so construction never fails on the autocommit query.
            jdbc_autocommit = inner.getAutoCommit();
        } catch (SQLException e) {
        }
        // identityHashCode ignores any equals/hashCode override in the driver, so two wrappers of
        // the same driver object share an identity.
        identity = System.identityHashCode(inner);

        // Off a traced thread ctx is null: service stays 0, steps stay null and the context is not
        // touched.
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            this.service = ctx.service_hash;
            // Claims the context for this connection; a second connection opened in the same
            // context overwrites jdbc_identity, so closing the first one no longer matches and
            // does not report.
            ctx.jdbc_updated = false;
            ctx.jdbc_identity = identity;
            steps = TraceContextManager.getTxProfile(5);
        }
        this.isDb2 = isDb2;

        // With full-stack tracing each connection gets its own CONNECTION_NOT_CLOSE object and a
        // true flag; otherwise all connections share the single instance with a false flag.
        if (conf.trace_dbc_leak_fullstack_enabled) {
            object = new LeakableObject(new CONNECTION_NOT_CLOSE("connection leak detected"), dbc, this.service,
                    DateUtil.now(), steps, true);
        } else {
            object = new LeakableObject(CONNECTION_NOT_CLOSE.instance, dbc, this.service, DateUtil.now(), steps, false);
        }

    }

    public final void setReadOnly(boolean readOnly) throws SQLException {
        this.inner.setReadOnly(readOnly);
    }

    /**
     * Static, so one TimedRun gates the not-committed report across every DetectConnection
     * instance, not per connection.
     */
    private static TimedRun tm = new TimedRun();
    /**
     * Instance field initializers run before the constructor body, so the constructor can read
     * conf even though it is declared after it.
     */
    private Configure conf = Configure.getInstance();

    /**
     * All work sits inside a catch of Throwable, so an exception from the driver close, the leak
     * record or the reporting never reaches the caller; if inner.close() throws, object.close()
     * and the flag update are skipped.
     */
    public final void close() throws SQLException {
        try {
            this.inner.close();
            object.close();
            if (this.isClosed)
                return;
            this.isClosed = true;
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx == null)
                return;

            // The message text is registered under its hash so the hash stored in the profile step
            // can be resolved back to "Close Connection".
            if (conf.profile_dbc_close) {
                MessageStep p = new MessageStep();
                p.start_time = ctx.getElapsedTime();
                p.hash = HashUtil.hash("Close Connection");
                DataTextAgent.MESSAGE.add(p.hash, "Close Connection");
                ctx.profile.add(p);
            }
            // Example: setAutoCommit(false), a statement marks ctx.jdbc_updated, then close() with
            // no commit: all four tests pass and an error is queued; a commit in between sets
            // jdbc_commit_rollback and nothing is queued.
            if (ctx.jdbc_updated && jdbc_autocommit == false && jdbc_commit_rollback == false
                    && ctx.jdbc_identity == identity) {
                // The error is handed to AsyncRunner only when the shared TimedRun check with
                // 60000 passes, so bursts of such closes are not each reported.
                if (tm.isOk(60000))
                    AsyncRunner.getInstance()
                            .add(new ErrorData(NOT_COMMITED_RELEASE.instance, dbc, service, steps, false));

            }

            // Cleared even when nothing was reported, so a later connection in the same context
            // starts from no update and identity 0.
            ctx.jdbc_updated = false;
            ctx.jdbc_identity = 0;
        } catch (Throwable t) {
        }
    }

    public final boolean isReadOnly() throws SQLException {
        return this.inner.isReadOnly();
    }

    public final Statement createStatement() throws SQLException {
        // Each statement-creating method resets the commit/rollback flag, marking that new work
        // may follow the last commit or rollback.
        this.jdbc_commit_rollback = false;
        // Only this no-argument overload wraps for DB2; the overloads with result-set options
        // return the driver statement.
        if (isDb2) {
            return new WrStatement(this.inner.createStatement());
        } else {
            return this.inner.createStatement();
        }
    }

    public final Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.createStatement(resultSetType, resultSetConcurrency);
    }

    public final Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public final PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareStatement(sql, autoGeneratedKeys);
    }

    public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public final PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                                    int resultSetHoldability) throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public final PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareStatement(sql, columnIndexes);
    }

    public final PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareStatement(sql, columnNames);
    }

    public final PreparedStatement prepareStatement(String sql) throws SQLException {
        this.jdbc_commit_rollback = false;
        if (isDb2) {
            // The SQL text is handed to the wrapper along with the driver statement.
            return new WrPreparedStatement(this.inner.prepareStatement(sql), sql);
        } else {
            return this.inner.prepareStatement(sql);
        }
    }

    public final CallableStatement prepareCall(String sql) throws SQLException {
        this.jdbc_commit_rollback = false;
        if (isDb2) {
            // Of the prepareCall overloads only this one returns a WrCallableStatement on DB2.
            return new WrCallableStatement(this.inner.prepareCall(sql), sql);
        } else {
            return this.inner.prepareCall(sql);
        }
    }

    public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public final CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                               int resultSetHoldability) throws SQLException {
        this.jdbc_commit_rollback = false;
        return this.inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public final String nativeSQL(String sql) throws SQLException {
        return this.inner.nativeSQL(sql);
    }

    public final void setAutoCommit(boolean auto) throws SQLException {
        // The local copy is updated only after the driver call succeeds, so a failed setAutoCommit
        // leaves it unchanged.
        this.inner.setAutoCommit(auto);
        this.jdbc_autocommit = auto;
    }

    public final boolean getAutoCommit() throws SQLException {
        // Reads the driver's mode, not the local copy that close() relies on.
        return this.inner.getAutoCommit();
    }

    public final void commit() throws SQLException {
        // The driver commit runs first; the flag and counter change only if it returns normally
        // and only on a traced thread.
        this.inner.commit();
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            // Counts one commit per unit of work: commit, commit with no statement between adds 1
            // to ctx.jdbc_commit, not 2.
            if (this.jdbc_commit_rollback == false) {
                this.jdbc_commit_rollback = true;
                ctx.jdbc_commit++;
            }
        }
    }

    public final void rollback(Savepoint savepoint) throws SQLException {
        this.inner.rollback(savepoint);
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            // Rollback sets the flag, suppressing the close-time report, but does not touch the
            // commit counter.
            this.jdbc_commit_rollback = true;

        }
    }

    public final void rollback() throws SQLException {
        this.inner.rollback();
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx != null) {
            this.jdbc_commit_rollback = true;

        }
    }

    public final boolean isClosed() throws SQLException {
        // Asks the driver rather than reading the local isClosed flag, which only records whether
        // close() ran here.
        return this.inner.isClosed();
    }

    public final DatabaseMetaData getMetaData() throws SQLException {
        return this.inner.getMetaData();
    }

    public final void setCatalog(String catalog) throws SQLException {
        this.inner.setCatalog(catalog);
    }

    public final String getCatalog() throws SQLException {
        return this.inner.getCatalog();
    }

    public final void setTransactionIsolation(int level) throws SQLException {
        this.inner.setTransactionIsolation(level);
    }

    public final int getTransactionIsolation() throws SQLException {
        return this.inner.getTransactionIsolation();
    }

    public final SQLWarning getWarnings() throws SQLException {
        return this.inner.getWarnings();
    }

    public final void clearWarnings() throws SQLException {
        this.inner.clearWarnings();
    }

    public final Map getTypeMap() throws SQLException {
        return this.inner.getTypeMap();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrap checks go to the driver connection only, never to this wrapper's own type.
        return this.inner.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return this.inner.isWrapperFor(iface);
    }

    public void setTypeMap(Map<String, Class<?>> typeMap) throws SQLException {
        this.inner.setTypeMap(typeMap);
    }

    public final void setHoldability(int holdability) throws SQLException {
        this.inner.setHoldability(holdability);
    }

    public final int getHoldability() throws SQLException {
        return this.inner.getHoldability();
    }

    public final Savepoint setSavepoint() throws SQLException {
        // Savepoint creation and release leave the tracking flags alone; only rollback(savepoint)
        // sets them.
        return this.inner.setSavepoint();
    }

    public final Savepoint setSavepoint(String name) throws SQLException {
        return this.inner.setSavepoint(name);
    }

    public final void releaseSavepoint(Savepoint savepoint) throws SQLException {
        this.inner.releaseSavepoint(savepoint);
    }

    public final Clob createClob() throws SQLException {
        return this.inner.createClob();
    }

    public final Blob createBlob() throws SQLException {
        return this.inner.createBlob();
    }

    public final NClob createNClob() throws SQLException {
        return this.inner.createNClob();
    }

    public final SQLXML createSQLXML() throws SQLException {
        return this.inner.createSQLXML();
    }

    public final boolean isValid(int timeout) throws SQLException {
        return this.inner.isValid(timeout);
    }

    public final void setClientInfo(Properties properties) throws SQLClientInfoException {
        this.inner.setClientInfo(properties);
    }

    public final void setClientInfo(String name, String value) throws SQLClientInfoException {
        this.inner.setClientInfo(name, value);
    }

    public final Properties getClientInfo() throws SQLException {
        return this.inner.getClientInfo();
    }

    public final String getClientInfo(String name) throws SQLException {
        return this.inner.getClientInfo(name);
    }

    public final Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return this.inner.createArrayOf(typeName, elements);
    }

    public final Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return this.inner.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException {
        this.inner.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return this.inner.getSchema();
    }

    public void abort(Executor executor) throws SQLException {
        // Abort goes straight to the driver and skips close(), so the leak record is not closed
        // and no close-time check runs.
        this.inner.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        this.inner.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return this.inner.getNetworkTimeout();
    }

    @Override
    public String toString() {
        // Returns the driver connection's text, so logs show the underlying connection rather than
        // the wrapper.
        return this.inner.toString();
    }
}
