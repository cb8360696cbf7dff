/*
 * Callable-statement wrapper returned by DetectConnection.prepareCall(sql) on DB2 connections. It
 * hands the driver statement and its SQL to WrPreparedStatement, which supplies the
 * prepared-statement methods, index-keyed setters and execution, and keeps its own
 * CallableStatement-typed reference for the methods that exist only on CallableStatement. Every
 * method declared here passes its arguments unchanged to that driver statement and returns its
 * result unchanged: output-parameter registration, getters by index or by name, and setters keyed
 * by parameter name. Exceptions from the driver propagate to the caller as they are.
 */
package valvadex.agent.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Not abstract yet declares no PreparedStatement or Statement methods, so those are inherited from
 * WrPreparedStatement.
 */
public class WrCallableStatement extends WrPreparedStatement implements CallableStatement {
    /**
     * The same driver object passed to super, held with its CallableStatement type so the
     * callable-only calls below need no cast; package-private, so other classes in this package
     * can reach it.
     */
    CallableStatement inner;

    public WrCallableStatement(CallableStatement inner, String sql) {
        // super runs before this.inner is assigned, so superclass constructor code sees this field
        // as null until the constructor returns.
        super(inner, sql);
        this.inner = inner;
    }

    /**
     * getObject reads an output parameter after execution; the map overloads pass the caller's
     * type map for user-defined types straight to the driver instead of the connection's.
     */
    public final Object getObject(String parameterName) throws SQLException {
        return this.inner.getObject(parameterName);
    }

    public final Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        return this.inner.getObject(parameterIndex, map);
    }

    public final Object getObject(int parameterIndex) throws SQLException {
        return this.inner.getObject(parameterIndex);
    }

    public final Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        return this.inner.getObject(parameterName, map);
    }

    /**
     * Getters by name and by index come in pairs and reach the same driver method family; the
     * index form uses JDBC's 1-based parameter numbering.
     */
    public final boolean getBoolean(String parameterName) throws SQLException {
        return this.inner.getBoolean(parameterName);
    }

    public final boolean getBoolean(int parameterIndex) throws SQLException {
        return this.inner.getBoolean(parameterIndex);
    }

    /**
     * Primitive getters return the driver's default for an SQL NULL output, so wasNull() must be
     * called right after to tell NULL from a real zero or false.
     */
    public final byte getByte(int parameterIndex) throws SQLException {
        return this.inner.getByte(parameterIndex);
    }

    public final byte getByte(String parameterName) throws SQLException {
        return this.inner.getByte(parameterName);
    }

    public final short getShort(String parameterName) throws SQLException {
        return this.inner.getShort(parameterName);
    }

    public final short getShort(int parameterIndex) throws SQLException {
        return this.inner.getShort(parameterIndex);
    }

    public final int getInt(int parameterIndex) throws SQLException {
        return this.inner.getInt(parameterIndex);
    }

    public final int getInt(String parameterName) throws SQLException {
        return this.inner.getInt(parameterName);
    }

    public final long getLong(String parameterName) throws SQLException {
        return this.inner.getLong(parameterName);
    }

    public final long getLong(int parameterIndex) throws SQLException {
        return this.inner.getLong(parameterIndex);
    }

    public final float getFloat(int parameterIndex) throws SQLException {
        return this.inner.getFloat(parameterIndex);
    }

    public final float getFloat(String parameterName) throws SQLException {
        return this.inner.getFloat(parameterName);
    }

    public final double getDouble(String parameterName) throws SQLException {
        return this.inner.getDouble(parameterName);
    }

    public final double getDouble(int parameterIndex) throws SQLException {
        return this.inner.getDouble(parameterIndex);
    }

    /**
     * The byte array is whatever the driver returns; no copy is made here.
     */
    public final byte[] getBytes(int parameterIndex) throws SQLException {
        return this.inner.getBytes(parameterIndex);
    }

    public final byte[] getBytes(String parameterName) throws SQLException {
        return this.inner.getBytes(parameterName);
    }

    public final Array getArray(String parameterName) throws SQLException {
        return this.inner.getArray(parameterName);
    }

    public final Array getArray(int parameterIndex) throws SQLException {
        return this.inner.getArray(parameterIndex);
    }

    /**
     * URL and Array getters go through with no conversion, so driver support and errors for these
     * types surface unchanged.
     */
    public final URL getURL(String parameterName) throws SQLException {
        return this.inner.getURL(parameterName);
    }

    public final URL getURL(int parameterIndex) throws SQLException {
        return this.inner.getURL(parameterIndex);
    }

    /**
     * Name-keyed setters belong only to CallableStatement, so they are declared here; the
     * index-keyed ones come from the superclass.
     */
    public final void setBoolean(String parameterName, boolean x) throws SQLException {
        this.inner.setBoolean(parameterName, x);
    }

    public final void setByte(String parameterName, byte x) throws SQLException {
        this.inner.setByte(parameterName, x);
    }

    public final void setShort(String parameterName, short x) throws SQLException {
        this.inner.setShort(parameterName, x);
    }

    public final void setInt(String parameterName, int x) throws SQLException {
        this.inner.setInt(parameterName, x);
    }

    public final void setLong(String parameterName, long x) throws SQLException {
        this.inner.setLong(parameterName, x);
    }

    public final void setFloat(String parameterName, float x) throws SQLException {
        this.inner.setFloat(parameterName, x);
    }

    public final void setDouble(String parameterName, double x) throws SQLException {
        this.inner.setDouble(parameterName, x);
    }

    /**
     * Calendar overloads let the driver build the value in the caller's time zone; the overloads
     * without one use the driver's default.
     */
    public final void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        this.inner.setTimestamp(parameterName, x);
    }

    public final void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        this.inner.setTimestamp(parameterName, x, cal);
    }

    /**
     * Ref and String getters by name and by index, forwarded like the rest with no caching in this
     * wrapper.
     */
    public final Ref getRef(String parameterName) throws SQLException {
        return this.inner.getRef(parameterName);
    }

    public final Ref getRef(int parameterIndex) throws SQLException {
        return this.inner.getRef(parameterIndex);
    }

    public final String getString(String parameterName) throws SQLException {
        return this.inner.getString(parameterName);
    }

    public final String getString(int parameterIndex) throws SQLException {
        return this.inner.getString(parameterIndex);
    }

    /**
     * The URL value is passed on as is.
     */
    public final void setURL(String parameterName, URL val) throws SQLException {
        this.inner.setURL(parameterName, val);
    }

    public final void setTime(String parameterName, Time x) throws SQLException {
        this.inner.setTime(parameterName, x);
    }

    public final void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        this.inner.setTime(parameterName, x, cal);
    }

    /**
     * Each Time and Date getter, with or without a Calendar, reads from the driver on every call.
     */
    public final Time getTime(int parameterIndex) throws SQLException {
        return this.inner.getTime(parameterIndex);
    }

    public final Time getTime(String parameterName) throws SQLException {
        return this.inner.getTime(parameterName);
    }

    public final Time getTime(String parameterName, Calendar cal) throws SQLException {
        return this.inner.getTime(parameterName, cal);
    }

    public final Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        return this.inner.getTime(parameterIndex, cal);
    }

    public final Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        return this.inner.getDate(parameterIndex, cal);
    }

    public final Date getDate(String parameterName) throws SQLException {
        return this.inner.getDate(parameterName);
    }

    public final Date getDate(String parameterName, Calendar cal) throws SQLException {
        return this.inner.getDate(parameterName, cal);
    }

    public final Date getDate(int parameterIndex) throws SQLException {
        return this.inner.getDate(parameterIndex);
    }

    /**
     * Output parameters must be registered before the statement is executed, or the later getters
     * have nothing to read; these calls only record the SQL type, scale or type name with the
     * driver.
     */
    public final void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        this.inner.registerOutParameter(parameterIndex, sqlType, scale);
    }

    public final void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        this.inner.registerOutParameter(parameterName, sqlType);
    }

    public final void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        this.inner.registerOutParameter(parameterName, sqlType, scale);
    }

    /**
     * The typeName overloads name a user-defined or REF type as the driver expects it.
     */
    public final void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        this.inner.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    public final void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        this.inner.registerOutParameter(parameterIndex, sqlType);
    }

    public final void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        this.inner.registerOutParameter(parameterName, sqlType, typeName);
    }

    /**
     * Refers to the last output parameter read through any getter on this object, since all
     * getters read from the same driver statement.
     */
    public final boolean wasNull() throws SQLException {
        return this.inner.wasNull();
    }

    public final BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return this.inner.getBigDecimal(parameterIndex);
    }

    /**
     * The scale overload is forwarded as is; rounding to that scale is left to the driver.
     */
    public final BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        return this.inner.getBigDecimal(parameterIndex, scale);
    }

    public final BigDecimal getBigDecimal(String parameterName) throws SQLException {
        return this.inner.getBigDecimal(parameterName);
    }

    /**
     * Timestamp getters mirror the Time and Date ones: a Calendar lets the driver interpret the
     * stored value in that zone.
     */
    public final Timestamp getTimestamp(String parameterName) throws SQLException {
        return this.inner.getTimestamp(parameterName);
    }

    public final Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return this.inner.getTimestamp(parameterIndex);
    }

    public final Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        return this.inner.getTimestamp(parameterIndex, cal);
    }

    public final Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        return this.inner.getTimestamp(parameterName, cal);
    }

    /**
     * Blob and Clob results are driver objects; reading them after the statement or connection is
     * closed depends on the driver.
     */
    public final Blob getBlob(String parameterName) throws SQLException {
        return this.inner.getBlob(parameterName);
    }

    public final Blob getBlob(int parameterIndex) throws SQLException {
        return this.inner.getBlob(parameterIndex);
    }

    public final Clob getClob(String parameterName) throws SQLException {
        return this.inner.getClob(parameterName);
    }

    public final Clob getClob(int parameterIndex) throws SQLException {
        return this.inner.getClob(parameterIndex);
    }

    /**
     * Name-keyed null setters; the typeName form names a user-defined or REF type for the null
     * value.
     */
    public final void setNull(String parameterName, int sqlType) throws SQLException {
        this.inner.setNull(parameterName, sqlType);
    }

    public final void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        this.inner.setNull(parameterName, sqlType, typeName);
    }

    /**
     * BigDecimal, String and byte-array values go to the driver with no conversion.
     */
    public final void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        this.inner.setBigDecimal(parameterName, x);
    }

    public final void setString(String parameterName, String x) throws SQLException {
        this.inner.setString(parameterName, x);
    }

    public final void setBytes(String parameterName, byte[] x) throws SQLException {
        this.inner.setBytes(parameterName, x);
    }

    /**
     * Date setters with a Calendar let the driver store the date in the caller's time zone.
     */
    public final void setDate(String parameterName, Date x) throws SQLException {
        this.inner.setDate(parameterName, x);
    }

    public final void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        this.inner.setDate(parameterName, x, cal);
    }

    /**
     * Stream setters exist with int length, long length and no length; each goes to the matching
     * driver overload, and the stream is read by the driver, not here.
     */
    public final void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        this.inner.setAsciiStream(parameterName, x, length);
    }

    public final void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        this.inner.setAsciiStream(parameterName, x);
    }

    public final void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        this.inner.setAsciiStream(parameterName, x, length);
    }


    /**
     * Binary streams follow the same three-way overload pattern as the ASCII streams.
     */
    public final void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        this.inner.setBinaryStream(parameterName, x, length);
    }

    public final void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        this.inner.setBinaryStream(parameterName, x);
    }

    public final void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        this.inner.setBinaryStream(parameterName, x, length);
    }

    /**
     * The scale in the four-argument form applies to numeric or decimal target types and is
     * interpreted by the driver.
     */
    public final void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        this.inner.setObject(parameterName, x, targetSqlType, scale);
    }

    public final void setObject(String parameterName, Object x) throws SQLException {
        this.inner.setObject(parameterName, x);
    }

    public final void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        this.inner.setObject(parameterName, x, targetSqlType);
    }

    /**
     * Character-stream setters pass the Reader through; the int, long and no-length variants reach
     * separate driver methods.
     */
    public final void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        this.inner.setCharacterStream(parameterName, reader, length);
    }

    public final void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        this.inner.setCharacterStream(parameterName, reader);
    }

    public final void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        this.inner.setCharacterStream(parameterName, reader, length);
    }

    /**
     * RowId values go both ways unchanged, by index and by name.
     */
    public final RowId getRowId(int parameterIndex) throws SQLException {
        return this.inner.getRowId(parameterIndex);
    }

    public final RowId getRowId(String parameterName) throws SQLException {
        return this.inner.getRowId(parameterName);
    }

    public final void setRowId(String parameterName, RowId x) throws SQLException {
        this.inner.setRowId(parameterName, x);
    }

    /**
     * National-character setters pass text and Readers through for NCHAR-type parameters.
     */
    public final void setNString(String parameterName, String value) throws SQLException {
        this.inner.setNString(parameterName, value);
    }

    public final void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        this.inner.setNCharacterStream(parameterName, value, length);
    }

    public final void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        this.inner.setNCharacterStream(parameterName, value);
    }

    /**
     * The Reader forms of setNClob and setClob leave it to the driver to build the large object
     * from the stream.
     */
    public final void setNClob(String parameterName, Reader reader) throws SQLException {
        this.inner.setNClob(parameterName, reader);
    }

    public final void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        this.inner.setNClob(parameterName, reader, length);
    }

    public final void setNClob(String parameterName, NClob value) throws SQLException {
        this.inner.setNClob(parameterName, value);
    }

    public final void setClob(String parameterName, Reader reader) throws SQLException {
        this.inner.setClob(parameterName, reader);
    }

    public final void setClob(String parameterName, Clob x) throws SQLException {
        this.inner.setClob(parameterName, x);
    }

    public final void setClob(String parameterName, Reader reader, long length) throws SQLException {
        this.inner.setClob(parameterName, reader, length);
    }

    /**
     * setBlob with an InputStream, with or without a length, lets the driver read the bytes
     * itself.
     */
    public final void setBlob(String parameterName, Blob x) throws SQLException {
        this.inner.setBlob(parameterName, x);
    }

    public final void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        this.inner.setBlob(parameterName, inputStream);
    }

    public final void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        this.inner.setBlob(parameterName, inputStream, length);
    }

    /**
     * NClob getters return the driver's object, by name or by index.
     */
    public final NClob getNClob(String parameterName) throws SQLException {
        return this.inner.getNClob(parameterName);
    }

    public final NClob getNClob(int parameterIndex) throws SQLException {
        return this.inner.getNClob(parameterIndex);
    }

    /**
     * SQLXML values are forwarded in both directions.
     */
    public final void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        this.inner.setSQLXML(parameterName, xmlObject);
    }

    public final SQLXML getSQLXML(int parameterIndex) throws SQLException {
        return this.inner.getSQLXML(parameterIndex);
    }

    public final SQLXML getSQLXML(String parameterName) throws SQLException {
        return this.inner.getSQLXML(parameterName);
    }

    /**
     * NString and character-stream getters by index and by name; the Readers come from the driver.
     */
    public final String getNString(String parameterName) throws SQLException {
        return this.inner.getNString(parameterName);
    }

    public final String getNString(int parameterIndex) throws SQLException {
        return this.inner.getNString(parameterIndex);
    }

    public final Reader getNCharacterStream(int parameterIndex) throws SQLException {
        return this.inner.getNCharacterStream(parameterIndex);
    }

    public final Reader getNCharacterStream(String parameterName) throws SQLException {
        return this.inner.getNCharacterStream(parameterName);
    }

    public final Reader getCharacterStream(int parameterIndex) throws SQLException {
        return this.inner.getCharacterStream(parameterIndex);
    }

    public final Reader getCharacterStream(String parameterName) throws SQLException {
        return this.inner.getCharacterStream(parameterName);
    }

    /**
     * The two typed getObject methods are the only methods in this class not declared final, so a
     * subclass could override them.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        return this.inner.getObject(parameterIndex, type);
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return this.inner.getObject(parameterName, type);
    }
}
