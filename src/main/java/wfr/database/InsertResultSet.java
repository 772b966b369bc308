/*
 * Wraps a JDBC ResultSet so callers see exactly one row, namely the row the wrapped set is already
 * on. The first call to next returns true and every later call returns false, and neither call
 * touches the wrapped cursor. Almost every other method passes straight through to the wrapped
 * set, so column reads, updates, cursor moves, metadata and warnings all act on it directly. The
 * wrapper's only state is the wrapped reference and a one-way flag read by next. The wrapped set
 * must therefore already sit on a valid row before any value is read through the wrapper.
 */
package wfr.database;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Implements every ResultSet method. Apart from next, close, unwrap and isWrapperFor, each one
 * hands its arguments unchanged to rs and returns rs's result, so any SQLException from the
 * wrapped set reaches the caller as it is.
 */
public class InsertResultSet implements ResultSet {

    /**
     * The wrapped result set is assigned once, in the constructor, and nothing in this class
     * reassigns it. If it is null, every forwarding method throws NullPointerException, but next
     * still answers from its flag alone.
     */
    private ResultSet rs;

    /**
     * Starts false and is only ever set to true, by next. No cursor method resets it, so an
     * instance reports its single row at most once in its lifetime.
     */
    private boolean end = false;

    /**
     * The wrapped set resolves the column label, so its driver's rules for matching labels apply
     * here unchanged.
     */
    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return rs.getTimestamp(columnLabel);
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        return rs.getBlob(columnIndex);
    }

    /**
     * The wrapped set uses the Calendar to build the date when the column carries no time zone of
     * its own. A null Calendar leaves that choice to the driver's default.
     */
    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return rs.getDate(columnIndex, cal);
    }

    /**
     * Like every update method here, this writes into the wrapped set's current row, or its insert
     * row if moveToInsertRow came first. Nothing reaches the database until updateRow or insertRow
     * is called.
     */
    @Override
    public void updateRef(int columnIndex, Ref value) throws SQLException {
        rs.updateRef(columnIndex, value);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel)
            throws SQLException {
        return (rs.getBigDecimal(columnLabel));
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return (rs.getBoolean(columnIndex));
    }

    /**
     * Returns the wrapped cursor from the insert row to the row it was on before moveToInsertRow.
     * The next flag is unchanged, so this does not make another row visible.
     */
    @Override
    public void moveToCurrentRow() throws SQLException {
        rs.moveToCurrentRow();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp value) throws SQLException {
        rs.updateTimestamp(columnLabel, value);
    }

    /**
     * The returned stream reads the wrapped set's current column. Because every getter here hits
     * the same rs, read the stream fully before calling any other getter, or its data may be gone.
     */
    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return (rs.getBinaryStream(columnIndex));
    }

    /**
     * The metadata describes the wrapped set's columns. For example, a column count of 3 means
     * indexes 1 to 3 are valid for the index-based getters and updaters.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return rs.getMetaData();
    }

    @Override
    public void updateTime(String columnLabel, Time value) throws SQLException {
        rs.updateTime(columnLabel, value);
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal)
            throws SQLException {
        return (rs.getDate(columnLabel, cal));
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return (rs.getDouble(columnLabel));
    }

    /**
     * Moves the wrapped cursor and so changes which row the getters read, but leaves the next flag
     * alone. For example, absolute(2) followed by next gives true the first time, and the getters
     * then read row 2.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        return rs.absolute(row);
    }

    /**
     * scaleOrLength is passed through as given. Its meaning, digits after the point for decimals
     * or length for streams, depends on the value's type in the wrapped driver.
     */
    @Override
    public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException {
        rs.updateObject(columnIndex, value, scaleOrLength);

    }

    @Override
    public void updateObject(String columnLabel, Object value) throws SQLException {
        rs.updateObject(columnLabel, value);

    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return rs.getTimestamp(columnLabel, cal);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return (rs.getObject(columnLabel));
    }

    @Override
    public void refreshRow() throws SQLException {
        rs.refreshRow();
    }

    /**
     * A SQL NULL comes back as 0, so only a following wasNull call tells it apart from a stored
     * zero.
     */
    @Override
    public int getInt(int columnIndex) throws SQLException {
        return (rs.getInt(columnIndex));
    }

    /**
     * Reports on the last getter call made on the wrapped set. Since every getter here forwards to
     * it, this matches the last getter called through the wrapper. For example, getInt returning 0
     * for a NULL column is followed by true here.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return (rs.wasNull());
    }

    /**
     * This is only the wrapped set's fetch hint. It has no effect on the wrapper's next, which
     * never fetches.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        return (rs.getFetchDirection());
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader value, int length) throws SQLException {
        rs.updateCharacterStream(columnLabel, value, length);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return (rs.getDate(columnIndex));
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return (rs.getBoolean(columnLabel));
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return (rs.getLong(columnIndex));
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return rs.getTime(columnIndex, cal);
    }

    @Override
    public void updateDate(int columnIndex, Date value) throws SQLException {
        rs.updateDate(columnIndex, value);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        return (rs.getURL(columnIndex));
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream value, int length) throws SQLException {
        rs.updateBinaryStream(columnIndex, value, length);
    }

    @Override
    public void updateTime(int columnIndex, Time value) throws SQLException {
        rs.updateTime(columnIndex, value);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream value, int length) throws SQLException {
        rs.updateAsciiStream(columnIndex, value, length);

    }

    /**
     * Answers from the wrapped cursor, not from the next flag. It can be true before next has been
     * called here, and after next has returned false.
     */
    @Override
    public boolean isLast() throws SQLException {
        return (rs.isLast());
    }

    @Override
    public void clearWarnings() throws SQLException {
        rs.clearWarnings();
    }

    /**
     * Returns the wrapped cursor's row number. For example, if rs sits on row 3, this gives 3
     * whether or not next has been called on the wrapper.
     */
    @Override
    public int getRow() throws SQLException {
        return (rs.getRow());
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return (rs.getObject(columnIndex));
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return (rs.getShort(columnLabel));
    }

    @Override
    public void updateShort(int columnIndex, short value) throws SQLException {
        rs.updateShort(columnIndex, value);
    }

    /**
     * Returns the statement that produced the wrapped set. The wrapper itself is not tied to any
     * statement.
     */
    @Override
    public Statement getStatement() throws SQLException {
        return (rs.getStatement());
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return (rs.rowUpdated());
    }

    /**
     * Moves the wrapped cursor to its first row. On a forward-only wrapped set this throws
     * SQLException, and in every case the next flag stays as it is.
     */
    @Override
    public boolean first() throws SQLException {
        return (rs.first());
    }

    /**
     * Starts the wrapped set's insert sequence: call this, then the update methods, then
     * insertRow, then moveToCurrentRow. Getters on the insert row read values set by updates, not
     * stored data.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        rs.moveToInsertRow();
    }

    @Override
    public void afterLast() throws SQLException {
        rs.afterLast();
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return (rs.getAsciiStream(columnLabel));
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException {
        rs.updateTimestamp(columnIndex, value);
    }

    @Override
    public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException {
        rs.updateObject(columnLabel, value, scaleOrLength);

    }

    @Override
    public void updateArray(String columnLabel, Array value) throws SQLException {
        rs.updateArray(columnLabel, value);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return (rs.getTimestamp(columnIndex));
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return (rs.getArray(columnLabel));
    }

    /**
     * Moves the wrapped cursor to its last row. The getters then read that row, whatever next has
     * already returned.
     */
    @Override
    public boolean last() throws SQLException {
        return (rs.last());
    }

    @Override
    public void deleteRow() throws SQLException {
        rs.deleteRow();
    }

    @Override
    public void updateFloat(String columnLabel, float value) throws SQLException {
        rs.updateFloat(columnLabel, value);
    }

    /**
     * Sends the insert row built by the update calls to the database. It must run while the
     * wrapped cursor is on the insert row, or the wrapped set throws SQLException.
     */
    @Override
    public void insertRow() throws SQLException {
        rs.insertRow();
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return (rs.getRef(columnIndex));
    }

    /**
     * The returned index is 1-based, as the index-based getters and updaters here expect.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return (rs.findColumn(columnLabel));
    }

    @Override
    public void updateDouble(String columnLabel, double value) throws SQLException {
        rs.updateDouble(columnLabel, value);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return (rs.getFloat(columnIndex));
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return (rs.getFloat(columnLabel));
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return (rs.getInt(columnLabel));
    }

    @Override
    public void updateDouble(int columnIndex, double value) throws SQLException {
        rs.updateDouble(columnIndex, value);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {
        rs.updateBigDecimal(columnIndex, value);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] value) throws SQLException {
        rs.updateBytes(columnLabel, value);
    }

    /**
     * Moves the wrapped cursor by an offset from its current row. For example, relative(-1) from
     * row 3 lands on row 2, and relative(0) stays where it is.
     */
    @Override
    public boolean relative(int row) throws SQLException {
        return (rs.relative(row));
    }

    @Override
    public boolean isFirst() throws SQLException {
        return (rs.isFirst());
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return (rs.getBytes(columnIndex));
    }

    @Override
    public void updateBoolean(String columnLabel, boolean value) throws SQLException {
        rs.updateBoolean(columnLabel, value);
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        return (rs.getString(columnIndex));
    }

    /**
     * Leaves the wrapped set with no current row, so getters through the wrapper then throw. The
     * wrapper's next never moves rs forward again.
     */
    @Override
    public void beforeFirst() throws SQLException {
        rs.beforeFirst();
    }

    /**
     * Writes pending column updates of the current row to the database. If the wrapped cursor
     * moves before this call, those updates are dropped by the wrapped set.
     */
    @Override
    public void updateRow() throws SQLException {
        rs.updateRow();
    }

    @Override
    public void updateObject(int columnIndex, Object value) throws SQLException {
        rs.updateObject(columnIndex, value);
    }

    @Override
    public void updateByte(int columnIndex, byte value) throws SQLException {
        rs.updateByte(columnIndex, value);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader value, int length) throws SQLException {
        rs.updateCharacterStream(columnIndex, value, length);
    }

    /**
     * Returns the wrapped set's warning chain. clearWarnings above empties the same chain.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return (rs.getWarnings());
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return (rs.getByte(columnIndex));
    }

    /**
     * The wrapped set's concurrency decides whether the update, insert and delete methods here
     * succeed. A read-only set makes them throw SQLException.
     */
    @Override
    public int getConcurrency() throws SQLException {
        return (rs.getConcurrency());
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        return (rs.getBigDecimal(columnIndex, scale));
    }

    /**
     * Takes the set whose current row the wrapper will expose. Position it on a row before reading
     * values through the wrapper.
     */
    public InsertResultSet(ResultSet resultSet) {
        // Only the reference is stored, so cursor moves or updates made on resultSet elsewhere
        // show through this wrapper at once.
        this.rs = resultSet;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return (rs.rowDeleted());
    }

    @Override
    public void updateClob(String columnLabel, Clob value) throws SQLException {
        rs.updateClob(columnLabel, value);
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return (rs.getCharacterStream(columnLabel));
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return (rs.getLong(columnLabel));
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> typeMap) throws SQLException {
        return (rs.getObject(columnIndex, typeMap));
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> typeMap) throws SQLException {
        return (rs.getObject(columnLabel, typeMap));
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        rs.updateNull(columnLabel);
    }

    /**
     * The wrapped set's type decides whether scrolling works. On a forward-only set, first, last,
     * absolute, relative and previous throw SQLException.
     */
    @Override
    public int getType() throws SQLException {
        return (rs.getType());
    }

    @Override
    public void updateFloat(int columnIndex, float value) throws SQLException {
        rs.updateFloat(columnIndex, value);
    }

    // Reports exactly one row, without advancing the wrapped result set.
    @Override
    public boolean next() throws SQLException {
        // Once the single row has been reported, every later call ends here. For example, the
        // calls give true, then false, then false.
        if (end) {
            return false;
        }
        // The flag is set before returning true, so the second call already sees it and returns
        // false.
        end = true;
        return true;
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return (rs.getBlob(columnLabel));
    }

    @Override
    public void updateClob(int columnIndex, Clob value) throws SQLException {
        rs.updateClob(columnIndex, value);
    }

    @Override
    public void updateInt(int columnIndex, int value) throws SQLException {
        rs.updateInt(columnIndex, value);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return (rs.getBigDecimal(columnIndex));
    }

    @Override
    public void updateBlob(String columnLabel, Blob value) throws SQLException {
        rs.updateBlob(columnLabel, value);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException {
        rs.updateBigDecimal(columnLabel, value);
    }

    /**
     * Drops pending updates to the wrapped set's current row. After updateRow has run, there is
     * nothing left to drop.
     */
    @Override
    public void cancelRowUpdates() throws SQLException {
        rs.cancelRowUpdates();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream value, int length) throws SQLException {
        rs.updateBinaryStream(columnLabel, value, length);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return rs.getTimestamp(columnIndex, cal);
    }

    @Override
    public void updateBlob(int columnIndex, Blob value) throws SQLException {
        rs.updateBlob(columnIndex, value);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return (rs.getByte(columnLabel));
    }

    @Override
    public void updateArray(int columnIndex, Array value) throws SQLException {
        rs.updateArray(columnIndex, value);
    }

    /**
     * Reflects the wrapped cursor only. After next here has returned false, this can still be
     * false while rs sits on a row.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        return (rs.isAfterLast());
    }

    @Override
    public void updateLong(int columnIndex, long value) throws SQLException {
        rs.updateLong(columnIndex, value);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return (rs.getFetchSize());
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return (rs.getUnicodeStream(columnIndex));
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return (rs.getTime(columnLabel, cal));
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return (rs.getBytes(columnLabel));
    }

    /**
     * Passed to the wrapped set as a hint. The wrapper's own next ignores fetch direction.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        rs.setFetchDirection(direction);
    }

    @Override
    public void updateByte(String columnLabel, byte value) throws SQLException {
        rs.updateByte(columnLabel, value);
    }

    @Override
    public String getCursorName() throws SQLException {
        return (rs.getCursorName());
    }

    /**
     * Moves the wrapped cursor back one row and returns false if that passes before the first row.
     * It does not undo the next flag.
     */
    @Override
    public boolean previous() throws SQLException {
        return (rs.previous());
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return (rs.getCharacterStream(columnIndex));
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return (rs.getRef(columnLabel));
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream value, int length) throws SQLException {
        rs.updateAsciiStream(columnLabel, value, length);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return (rs.getDouble(columnIndex));
    }

    @Override
    public void updateDate(String columnLabel, Date value) throws SQLException {
        rs.updateDate(columnLabel, value);
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        rs.updateNull(columnIndex);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] value) throws SQLException {
        rs.updateBytes(columnIndex, value);
    }

    /**
     * Checks the wrapped cursor. If this is true, there is no current row, and getters through the
     * wrapper throw even though next here returns true.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        return (rs.isBeforeFirst());
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return (rs.getClob(columnLabel));
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        return (rs.getString(columnLabel));
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return (rs.getShort(columnIndex));
    }

    @Override
    public void updateLong(String columnLabel, long value) throws SQLException {
        rs.updateLong(columnLabel, value);
    }

    /**
     * Asks the wrapped set whether its current row was inserted. Whether this can detect inserts
     * depends on the wrapped set.
     */
    @Override
    public boolean rowInserted() throws SQLException {
        return (rs.rowInserted());
    }

    @Override
    public void updateRef(String columnLabel, Ref value) throws SQLException {
        rs.updateRef(columnLabel, value);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return (rs.getArray(columnIndex));
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return (rs.getBinaryStream(columnLabel));
    }

    @Override
    public void updateInt(String columnLabel, int value) throws SQLException {
        rs.updateInt(columnLabel, value);
    }

    @Override
    public void updateString(int columnIndex, String value) throws SQLException {
        rs.updateString(columnIndex, value);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean value) throws SQLException {
        rs.updateBoolean(columnIndex, value);
    }

    @Override
    public void updateString(String columnLabel, String value) throws SQLException {
        rs.updateString(columnLabel, value);
    }

    @Override
    public void updateShort(String columnLabel, short value) throws SQLException {
        rs.updateShort(columnLabel, value);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return (rs.getClob(columnIndex));
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return (rs.getURL(columnLabel));
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return (rs.getUnicodeStream(columnLabel));
    }

    /**
     * Hint for the wrapped set's row fetching. Zero lets the driver choose.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        rs.setFetchSize(rows);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale)
            throws SQLException {
        return (rs.getBigDecimal(columnLabel, scale));
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return (rs.getTime(columnLabel));
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return (rs.getDate(columnLabel));
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return (rs.getAsciiStream(columnIndex));
    }

    // Leaves the wrapped result set open.
    @Override
    public void close() throws SQLException {

    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return (rs.getTime(columnIndex));
    }

    /**
     * The wrapped driver converts the column to the requested class. A conversion it does not
     * support throws SQLException.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return rs.getObject(columnIndex, type);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return rs.getObject(columnLabel, type);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        return rs.getRowId(columnIndex);
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return rs.getRowId(columnLabel);
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        rs.updateRowId(columnIndex, x);
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        rs.updateRowId(columnLabel, x);
    }

    @Override
    public int getHoldability() throws SQLException {
        return rs.getHoldability();
    }

    /**
     * Answers for the wrapped set. Calling close on the wrapper does not change the result.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }

    /**
     * Writes a national character string into the wrapped set's current or insert row, pending
     * updateRow or insertRow.
     */
    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        rs.updateNString(columnIndex, nString);
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        rs.updateNString(columnLabel, nString);
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        rs.updateNClob(columnIndex, nClob);
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        rs.updateNClob(columnLabel, nClob);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return rs.getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return rs.getNClob(columnLabel);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return rs.getSQLXML(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return rs.getSQLXML(columnLabel);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        rs.updateSQLXML(columnIndex, xmlObject);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        rs.updateSQLXML(columnLabel, xmlObject);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return rs.getNString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return rs.getNString(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return rs.getNCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return rs.getNCharacterStream(columnLabel);
    }

    /**
     * length is a long count of characters to read from the Reader, passed through unchanged.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnIndex, x, length);
    }

    /**
     * With no length, the wrapped set reads the Reader to its end.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        rs.updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        rs.updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        rs.updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        rs.updateCharacterStream(columnIndex, x);
    }

    /**
     * Reads length bytes from inputStream into a blob column. The stream has to stay open until
     * the row is written.
     */
    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        rs.updateBlob(columnIndex, inputStream, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        rs.updateBlob(columnIndex, inputStream);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        rs.updateClob(columnIndex, reader, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        rs.updateClob(columnIndex, reader);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        rs.updateNClob(columnIndex, reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        rs.updateNClob(columnIndex, reader);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        rs.updateNCharacterStream(columnLabel, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        rs.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        rs.updateAsciiStream(columnLabel, x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        rs.updateBinaryStream(columnLabel, x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        rs.updateCharacterStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        rs.updateCharacterStream(columnLabel, x);
    }

    /**
     * Same as the index form above, with the column chosen by label through the wrapped set's
     * lookup.
     */
    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        rs.updateBlob(columnLabel, inputStream, length);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        rs.updateBlob(columnLabel, inputStream);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        rs.updateClob(columnLabel, reader, length);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        rs.updateClob(columnLabel, reader);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        rs.updateNClob(columnLabel, reader, length);
    }

    /**
     * Reads the Reader to its end into an NClob column of the row selected by label.
     */
    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        rs.updateNClob(columnLabel, reader);
    }

    /**
     * Casts this wrapper itself and never reaches rs. unwrap(ResultSet.class) returns the wrapper,
     * not the wrapped set, and an interface the wrapper does not implement makes Class.cast throw
     * ClassCastException.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.cast(this);
    }

    /**
     * True only for types this wrapper is, such as ResultSet or InsertResultSet. It says nothing
     * about what the wrapped set implements.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
