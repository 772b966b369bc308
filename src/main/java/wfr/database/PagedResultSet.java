/*
 * Wraps a forward-only, read-only JDBC result set over a prepared query and hands its rows out in
 * pages of a fixed size. open() runs the query through openResultSet. next() counts the rows of
 * the current page and returns false at the page boundary. nextPage() resets that count and
 * advances the page offset, optionally running the query again and skipping the rows of earlier
 * pages. Most other ResultSet methods forward straight to the current inner result set. A map
 * given to ignoreInserted hides matching rows, a timer can cancel a slow query, and
 * deserialization runs the query again at the saved page.
 */
package wfr.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

/**
 *
 * ResultSet that can return results using pages of a fixed size.
 * Do not store large amount of objects in memory as only a handful are actually available.
 *
 */
public class PagedResultSet implements java.sql.ResultSet, Serializable {

    /**
     * Shared logger; in this class only the timeout task writes to it, when cancelling the
     * statement fails.
     */
    private static Logger logger = Logger.getLogger(PagedResultSet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Opens a new resultset for every new page
     */
    public boolean openCursorOnNewPage = false;
    /**
     * Max number of pages to be returned, 0 for no limit
     */
    public int maxPages = 0;
    /**
     * Supplies the Connection for every statement this object prepares; it is serialized with the
     * object so that readObject can run the query again.
     */
    private DBConnection con;
    /**
     * Query text and parameters are kept so the same query can be executed again on a new page and
     * after deserialization.
     */
    private String SQL;
    /**
     * Bound in list order by Functions.setParams; a null list is replaced by an empty one on the
     * first open.
     */
    private List<?> params;
    /**
     * Statement and cursor are transient: they are not serialized, and readObject rebuilds them by
     * reopening at the saved offset.
     */
    private transient PreparedStatement st;
    /**
     * Pagination page size, -1 for no paging
     */
    private int size;
    /**
     * Milliseconds before the running query is cancelled, passed to Timer.schedule; zero or a
     * negative value means no timer is started.
     */
    private int timeout;
    /**
     * Row cap set on the statement, or -1 for none; it applies to the whole query, not to a single
     * page.
     */
    private int maxrows;
    /**
     * Inner cursor that almost every override forwards to; it is null before open(), after
     * close(), and in reopen mode after a page has ended.
     */
    private transient ResultSet rs;
    /**
     * Rows handed out on the current page; openResultSet and nextPage reset it to 0, and next()
     * stops once it reaches size.
     */
    private int inc;
    /**
     * Set when the inner cursor runs out or close() is called; once set, nextPage returns false.
     */
    private boolean end;
    /**
     * Zero-based index of the current page; it is serialized so that readObject reopens at the
     * same page.
     */
    private int offset;
    /**
     * Column label to value map of a row to hide from next(); ignoreInserted sets it at most once.
     */
    private Map<String, Object> inserted;

    /**
     * Like the other plain overrides below, this only forwards to rs, so it needs open() to have
     * run and the cursor to still be held; while rs is null the call throws NullPointerException.
     */
    @Override
    public java.sql.Timestamp getTimestamp(String s, Calendar calendar) throws java.sql.SQLException {
        return rs.getTimestamp(s, calendar);
    }

    @Override
    public double getDouble(int i) throws java.sql.SQLException {
        return rs.getDouble(i);
    }

    @Override
    public boolean relative(int i) throws java.sql.SQLException {
        return rs.relative(i);
    }

    @Override
    public void updateBlob(int i, Blob blob) throws java.sql.SQLException {
        rs.updateBlob(i, blob);
    }

    @Override
    public Clob getClob(String s) throws java.sql.SQLException {
        return rs.getClob(s);
    }

    @Override
    public void updateTime(String s, java.sql.Time time) throws java.sql.SQLException {
        rs.updateTime(s, time);
    }

    @Override
    public void updateArray(String s, Array array) throws java.sql.SQLException {
        rs.updateArray(s, array);
    }

    @Override
    public void updateClob(int i, Clob clob) throws java.sql.SQLException {
        rs.updateClob(i, clob);
    }

    /**
     * Same value as the public field; the setter and getter exist alongside direct field access.
     */
    public boolean isOpenCursorOnNewPage() {
        return openCursorOnNewPage;
    }

    @Override
    public ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return rs.getMetaData();
    }

    @Override
    public void updateDate(String s, Date date) throws java.sql.SQLException {
        rs.updateDate(s, date);
    }

    @Override
    public void updateObject(int i, Object obj, int j) throws java.sql.SQLException {
        rs.updateObject(i, obj, j);
    }

    @Override
    public byte[] getBytes(String s) throws java.sql.SQLException {
        return rs.getBytes(s);
    }

    @Override
    public int getRow() throws SQLException {
        // Reports the inner cursor's position in the whole query, not within the page. After a
        // reopen, the rows skipped for earlier pages are counted too.
        return rs.getRow();
    }

    @Override
    public InputStream getAsciiStream(String s) throws java.sql.SQLException {
        return rs.getAsciiStream(s);
    }

    @Override
    public void updateInt(int i, int j) throws java.sql.SQLException {
        rs.updateInt(i, j);
    }

    @Override
    public Array getArray(String s) throws java.sql.SQLException {
        return rs.getArray(s);
    }

    @Override
    public void updateNull(String s) throws SQLException {
        rs.updateNull(s);
    }

    @Override
    public void updateDate(int i, Date date) throws SQLException {
        rs.updateDate(i, date);
    }

    /**
     * Read by next() at each page end and by nextPage(), so a change takes effect from the next
     * page boundary.
     */
    public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
        this.openCursorOnNewPage = openCursorOnNewPage;
    }

    @Override
    public int getConcurrency() throws SQLException {
        return rs.getConcurrency();
    }

    @Override
    public void updateDouble(String s, double d) throws SQLException {
        rs.updateDouble(s, d);
    }

    /**
     * Zero disables the limit; nextPage compares against it each time it advances.
     */
    public void setMaxPages(int maxPages) {
        this.maxPages = maxPages;
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Returns the inner PreparedStatement, which in reopen mode is closed and replaced at
        // every page boundary.
        return rs.getStatement();
    }

    @Override
    public Object getObject(int i) throws SQLException {
        return rs.getObject(i);
    }

    /**
     * Cursor moves forwarded like this one bypass the page counter inc and the hidden-row filter.
     * JDBC drivers reject them with SQLException on the forward-only statement that openResultSet
     * prepares.
     */
    @Override
    public boolean previous() throws SQLException {
        return rs.previous();
    }

    @Override
    public byte getByte(String s) throws SQLException {
        return rs.getByte(s);
    }

    @Override
    public void updateFloat(String s, float f) throws SQLException {
        rs.updateFloat(s, f);
    }

    @Override
    public float getFloat(int i) throws SQLException {
        return rs.getFloat(i);
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        rs.cancelRowUpdates();
    }

    @Override
    public int getType() throws SQLException {
        return rs.getType();
    }

    @Override
    public Object getObject(String s, Map<String, Class<?>> classMap) throws SQLException {
        return rs.getObject(s, classMap);
    }

    @Override
    public void updateNull(int i) throws SQLException {
        rs.updateNull(i);
    }

    @Override
    public boolean last() throws SQLException {
        return rs.last();
    }

    @Override
    public BigDecimal getBigDecimal(int i) throws SQLException {
        return rs.getBigDecimal(i);
    }

    @Override
    public void updateRef(int i, Ref ref) throws SQLException {
        rs.updateRef(i, ref);
    }

    @Override
    public Timestamp getTimestamp(int i) throws SQLException {
        return rs.getTimestamp(i);
    }

    @Override
    public void updateTimestamp(String s, Timestamp timestamp) throws SQLException {
        rs.updateTimestamp(s, timestamp);
    }

    @Override
    public void updateClob(String s, Clob clob) throws SQLException {
        rs.updateClob(s, clob);
    }

    @Override
    public void updateInt(String s, int i) throws SQLException {
        rs.updateInt(s, i);
    }

    @Override
    public void setFetchDirection(int i) throws SQLException {
        rs.setFetchDirection(i);
    }

    @Override
    public Reader getCharacterStream(String s) throws SQLException {
        return rs.getCharacterStream(s);
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        rs.moveToCurrentRow();
    }

    @Override
    public void updateCharacterStream(int i, Reader reader, int j) throws SQLException {
        rs.updateCharacterStream(i, reader, j);
    }

    @Override
    public boolean wasNull() throws SQLException {
        return rs.wasNull();
    }

    @Override
    public void updateRef(String s, Ref ref) throws SQLException {
        rs.updateRef(s, ref);
    }

    @Override
    public void updateObject(String s, Object obj) throws SQLException {
        rs.updateObject(s, obj);
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return rs.isAfterLast();
    }

    /**
     * Only the first non-null map is kept; later calls are ignored once one is stored, and passing
     * null keeps filtering off. The map is held by reference, so later changes the caller makes to
     * it change which rows next() hides.
     */
    public void ignoreInserted(Map<String, Object> ins) {
        if (inserted == null) {
            inserted = ins;
        }
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return rs.getWarnings();
    }

    @Override
    public boolean absolute(int i) throws SQLException {
        return rs.absolute(i);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return rs.getFetchSize();
    }

    private void openResultSet(int page) throws SQLException {
        Timer timer = null;
        try {
            // The empty list is stored back into the field, so setParams always receives a list,
            // both here and on later reopens.
            if (params == null) {
                params = Collections.EMPTY_LIST;
            }
            // Forward-only and read-only, so reaching page n means reading from the first row
            // again; the loop below does the skipping. In the normal flow, next() has already
            // closed and nulled the previous statement and cursor when the page ran out.
            st = con.getConnection().prepareStatement(SQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Asks the driver to fetch size rows at a time; with size -1 the driver default is
            // kept.
            if (size != -1) {
                st.setFetchSize(size);
            }
            // The cap covers all pages together: with maxrows 50 and size 20, page 0 and page 1
            // hold 20 rows each and page 2 holds 10.
            if (maxrows != -1) {
                st.setMaxRows(maxrows);
            }

            Functions.setParams(st, params);
            // The task cancels st if it fires while executeQuery is still blocked. The timer is
            // cancelled right after the query returns, so only execution is bounded, not the later
            // fetching of rows.
            if (timeout > 0) {
                timer = new Timer();
                PagedResultSetTask ts = new PagedResultSetTask();
                timer.schedule(ts, this.timeout);
            }
            rs = st.executeQuery();
            if (timeout > 0) {
                timer.cancel();
            }
            // Skips page * size raw rows: for page 2 with size 20 that is 40 calls to rs.next().
            // If fewer rows exist, the loop stops early and the next call to next() returns false.
            // The skip counts raw rows, without the canShow filter that next() applies.
            if (size != -1) {
                // skip the rows of the previous pages
                for (int i = 0; i < page * size; i++) {
                    if (!rs.next()) {
                        break;
                    }
                }
            }
            // A freshly opened page starts with no rows handed out.
            inc = 0;
        } catch (Exception e) {
            // st is still null here if preparing failed on the first open.
            if (st != null) {
                st.close();
            }
            st = null;

            // SQLExceptions pass through unchanged; any other exception, for example a runtime
            // failure while binding parameters, becomes the cause of a new SQLException so callers
            // see a single exception type.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }

            SQLException se = new SQLException();
            se.initCause(e);
            throw se;
        }
    }

    @Override
    public void refreshRow() throws SQLException {
        rs.refreshRow();
    }

    @Override
    public Date getDate(int i) throws SQLException {
        return rs.getDate(i);
    }

    @Override
    public java.sql.Time getTime(String s) throws SQLException {
        return rs.getTime(s);
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        rs.moveToInsertRow();
    }

    @Override
    public void updateLong(String s, long l) throws SQLException {
        rs.updateLong(s, l);
    }

    @Override
    public void updateShort(String s, short s1) throws SQLException {
        rs.updateShort(s, s1);
    }

    @Override
    public java.sql.Time getTime(int i, Calendar calendar) throws SQLException {
        return rs.getTime(i, calendar);
    }

    @Override
    public void updateBigDecimal(int i, BigDecimal bigdecimal) throws SQLException {
        rs.updateBigDecimal(i, bigdecimal);
    }

    @Override
    public void updateRow() throws SQLException {
        rs.updateRow();
    }

    @Override
    public Date getDate(String s, Calendar calendar) throws SQLException {
        return rs.getDate(s, calendar);
    }

    @Override
    public Blob getBlob(int i) throws SQLException {
        return rs.getBlob(i);
    }

    @Override
    public long getLong(String s) throws SQLException {
        return rs.getLong(s);
    }

    @Override
    public java.sql.Time getTime(int i) throws SQLException {
        return rs.getTime(i);
    }

    @Override
    public BigDecimal getBigDecimal(String s) throws SQLException {
        return rs.getBigDecimal(s);
    }

    @Override
    public void deleteRow() throws SQLException {
        rs.deleteRow();
    }

    @Override
    public void updateString(int i, String s) throws SQLException {
        rs.updateString(i, s);
    }

    @Override
    public void setFetchSize(int i) throws SQLException {
        rs.setFetchSize(i);
    }

    @Override
    public void updateArray(int i, Array array) throws SQLException {
        rs.updateArray(i, array);
    }

    @Override
    public void updateDouble(int i, double d) throws SQLException {
        rs.updateDouble(i, d);
    }

    @Override
    public Date getDate(int i, Calendar calendar) throws SQLException {
        return rs.getDate(i, calendar);
    }

    @Override
    public Date getDate(String s) throws SQLException {
        return rs.getDate(s);
    }

    @Override
    public void updateBoolean(String s, boolean flag) throws SQLException {
        rs.updateBoolean(s, flag);
    }

    @Override
    public float getFloat(String s) throws SQLException {
        return rs.getFloat(s);
    }

    @Override
    public void updateObject(String s, Object obj, int i) throws SQLException {
        rs.updateObject(s, obj, i);
    }

    @Override
    public void updateBigDecimal(String s, BigDecimal bigdecimal) throws SQLException {
        rs.updateBigDecimal(s, bigdecimal);
    }

    @Override
    public void afterLast() throws SQLException {
        rs.afterLast();
    }

    @Override
    public void updateBoolean(int i, boolean flag) throws SQLException {
        rs.updateBoolean(i, flag);
    }

    @Override
    public String getString(int i) throws SQLException {
        return rs.getString(i);
    }

    @Override
    public byte getByte(int i) throws SQLException {
        return rs.getByte(i);
    }

    @Override
    public URL getURL(int i) throws SQLException {
        return rs.getURL(i);
    }

    @Override
    public void updateByte(String s, byte b) throws SQLException {
        rs.updateByte(s, b);
    }

    @Override
    public void updateBytes(int i, byte[] bytes) throws SQLException {
        rs.updateBytes(i, bytes);
    }

    @Override
    public BigDecimal getBigDecimal(int i, int j) throws SQLException {
        return rs.getBigDecimal(i, j);
    }

    /**
     * Forwards to the one-argument getBigDecimal, so j is not passed on.
     */
    @Override
    public BigDecimal getBigDecimal(String s, int j) throws SQLException {
        return rs.getBigDecimal(s);
    }

    @Override
    public String getString(String s) throws SQLException {
        return rs.getString(s);
    }

    @Override
    public void updateString(String s, String s1) throws SQLException {
        rs.updateString(s, s1);
    }

    @Override
    public void updateCharacterStream(String s, Reader reader, int i) throws SQLException {
        rs.updateCharacterStream(s, reader, i);
    }

    @Override
    public boolean first() throws SQLException {
        return rs.first();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return rs.getFetchDirection();
    }

    @Override
    public void updateByte(int i, byte b) throws SQLException {
        rs.updateByte(i, b);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int i, Calendar calendar) throws SQLException {
        return rs.getTimestamp(i, calendar);
    }

    /**
     * Default deserialization restores con, SQL, params, size, offset, the flags and the inserted
     * map. Reopening at offset then skips offset * size rows. inc restarts at 0, so the whole
     * saved page is handed out again even if part of it had been read before serialization.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException, Exception {
        in.defaultReadObject();
        openResultSet(offset);
    }

    @Override
    public void updateBinaryStream(String s, InputStream inputstream, int i) throws SQLException {
        rs.updateBinaryStream(s, inputstream, i);
    }

    @Override
    public InputStream getBinaryStream(int i) throws SQLException {
        return rs.getBinaryStream(i);
    }

    @Override
    public URL getURL(String s) throws SQLException {
        return rs.getURL(s);
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return rs.rowInserted();
    }

    @Override
    public void updateAsciiStream(int i, InputStream inputstream, int j) throws SQLException {
        rs.updateAsciiStream(i, inputstream, j);
    }

    @Override
    public void updateBytes(String s, byte[] bytes) throws SQLException {
        rs.updateBytes(s, bytes);
    }

    @Override
    public void clearWarnings() throws SQLException {
        rs.clearWarnings();
    }

    @Override
    public boolean isLast() throws SQLException {
        return rs.isLast();
    }

    @Override
    public void updateTime(int i, java.sql.Time time) throws SQLException {
        rs.updateTime(i, time);
    }

    @Override
    public void updateTimestamp(int i, java.sql.Timestamp timestamp) throws SQLException {
        rs.updateTimestamp(i, timestamp);
    }

    @Override
    public InputStream getUnicodeStream(int i) throws SQLException {
        return rs.getUnicodeStream(i);
    }

    @Override
    public void updateBinaryStream(int i, InputStream inputstream, int j) throws SQLException {
        rs.updateBinaryStream(i, inputstream, j);
    }

    @Override
    public String getCursorName() throws SQLException {
        return rs.getCursorName();
    }

    @Override
    public boolean getBoolean(String s) throws SQLException {
        return rs.getBoolean(s);
    }

    @Override
    public Ref getRef(String s) throws SQLException {
        return rs.getRef(s);
    }

    @Override
    public void updateBlob(String s, Blob blob) throws SQLException {
        rs.updateBlob(s, blob);
    }

    /**
     * Returns false once end is set. When the last page was exactly full, end is still false, so
     * this returns true and the following next() returns false at once. Without reopen mode the
     * same cursor simply continues after the last row of the previous page, and only inc and
     * offset change.
     */
    public boolean nextPage() throws SQLException {
        if (end) {
            return false;
        }
        inc = 0;
        offset++;
        // offset + 1 is the one-based page number. With maxPages 3, offsets 0, 1 and 2 are
        // allowed, and the call that moves to offset 3 closes the set and throws.
        if ((this.maxPages > 0) && (offset + 1 > this.maxPages)) {
            close();
            // close() runs first, so end is set and the cursor is released before the caller sees
            // the exception; the message embeds the configured maxPages.
            throw new SQLException(a.a("") + this.maxPages + a.a(""));
        }
        if (openCursorOnNewPage) {
            // Runs the query again and skips offset * size rows; next() has already released the
            // previous cursor at the page end.
            openResultSet(offset);
        }
        return true;
    }

    @Override
    public void insertRow() throws SQLException {
        rs.insertRow();
    }

    @Override
    public int getInt(int i) throws SQLException {
        return rs.getInt(i);
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return rs.isBeforeFirst();
    }

    @Override
    public Array getArray(int i) throws SQLException {
        return rs.getArray(i);
    }

    @Override
    public void updateShort(int i, short s) throws SQLException {
        rs.updateShort(i, s);
    }

    /**
     * Hides the current row when it matches all the values of the ignored inserted row
     */
    private boolean canShow() throws SQLException {
        // With no map every row is shown. With a map, the row is hidden unless some column
        // differs: inserted {ID:"7", NAME:"x"} hides a row reading ID "7" and NAME "x", but shows
        // one with NAME "y".
        boolean pass = true;

        if (inserted != null) {
            Object keys[] = inserted.keySet().toArray();
            // Starts from hidden and flips to shown at the first mismatch, so an empty map leaves
            // pass false and every row is hidden.
            pass = false;
            for (int i = 0; i < keys.length; i++) {
                // Each key is cast to String and used as a column label; the column is read as a
                // string before it is compared with the stored value.
                if (!Functions.objectEquals(rs.getString((String) keys[i]), inserted.get(keys[i]))) {
                    pass = true;
                    break;
                }
            }
        }

        return pass;
    }

    @Override
    public Timestamp getTimestamp(String s) throws SQLException {
        return rs.getTimestamp(s);
    }

    @Override
    public void updateLong(int i, long l) throws SQLException {
        rs.updateLong(i, l);
    }

    @Override
    public Reader getCharacterStream(int i) throws SQLException {
        return rs.getCharacterStream(i);
    }

    @Override
    public int findColumn(String s) throws SQLException {
        return rs.findColumn(s);
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return rs.rowDeleted();
    }

    @Override
    public Blob getBlob(String s) throws SQLException {
        return rs.getBlob(s);
    }

    @Override
    public void updateFloat(int i, float f) throws SQLException {
        rs.updateFloat(i, f);
    }

    @Override
    public double getDouble(String s) throws SQLException {
        return rs.getDouble(s);
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return rs.rowUpdated();
    }

    @Override
    public void updateObject(int i, Object obj) throws SQLException {
        rs.updateObject(i, obj);
    }

    @Override
    public void updateAsciiStream(String s, InputStream inputstream, int i) throws SQLException {
        rs.updateAsciiStream(s, inputstream, i);
    }

    @Override
    public boolean isFirst() throws SQLException {
        return rs.isFirst();
    }

    @Override
    public InputStream getUnicodeStream(String s) throws SQLException {
        return rs.getUnicodeStream(s);
    }

    @Override
    public short getShort(int i) throws SQLException {
        return rs.getShort(i);
    }

    @Override
    public boolean next() throws SQLException {
        // rs is null before open(), after close(), and in reopen mode between a page's end and the
        // next nextPage(); the result is false rather than an exception.
        if (rs == null) {
            return false;
        }

        // This local shadows the field. The field is set only when the inner cursor is exhausted,
        // not when a page merely fills.
        boolean end;

        // A full page returns false without touching rs, so the first row of the next page stays
        // unread. With size 20, the 21st call sees inc 20 and stops; size -1 turns paging off.
        if (size != -1 && inc >= size) {
            end = false;
        } else {
            // Hidden rows are skipped inside one call and do not count toward inc, so a page still
            // holds up to size visible rows.
            end = rs.next();
            while (end && !canShow()) {
                end = rs.next();
            }
            if (end) {
                inc++;
            } else {
                // The inner cursor ran out, so there is no further page and nextPage will return
                // false.
                this.end = true;
            }
        }

        // In reopen mode the statement and cursor are released at every page end, both on a full
        // page and on exhaustion; nextPage opens fresh ones.
        if (!end && openCursorOnNewPage) {
            DBConnection.close(st);
            DBConnection.close(rs);
            rs = null;
            st = null;
        }

        return end;
    }

    @Override
    public Object getObject(int i, Map<String, Class<?>> classMap) throws SQLException {
        return rs.getObject(i, classMap);
    }

    @Override
    public InputStream getBinaryStream(String s) throws SQLException {
        return rs.getBinaryStream(s);
    }

    @Override
    public Ref getRef(int i) throws SQLException {
        return rs.getRef(i);
    }

    /**
     * Only stores the configuration; no statement is prepared until open(). size -1 disables
     * paging, a timeout of zero or less disables cancelling, and maxrows -1 leaves the row count
     * uncapped.
     */
    public PagedResultSet(String SQL, List<?> params, DBConnection con, int size, int timeout, int maxrows)
            throws Exception {
        end = false;
        offset = 0;
        this.size = size;
        this.con = con;
        this.SQL = SQL;
        this.params = params;
        this.timeout = timeout;
        this.maxrows = maxrows;
    }

    @Override
    public void beforeFirst() throws SQLException {
        rs.beforeFirst();
    }

    @Override
    public long getLong(int i) throws SQLException {
        return rs.getLong(i);
    }

    @Override
    public Object getObject(String s) throws SQLException {
        return rs.getObject(s);
    }

    @Override
    public int getInt(String s) throws SQLException {
        return rs.getInt(s);
    }

    @Override
    public java.sql.Time getTime(String s, Calendar calendar) throws SQLException {
        return rs.getTime(s, calendar);
    }

    @Override
    public InputStream getAsciiStream(int i) throws SQLException {
        return rs.getAsciiStream(i);
    }

    @Override
    public Clob getClob(int i) throws SQLException {
        return rs.getClob(i);
    }

    /**
     * Must be called before next() can return rows; it starts at page 0 regardless of offset.
     */
    public void open() throws SQLException {
        openResultSet(0);
    }

    /**
     * Setting end makes nextPage return false, and nulling rs makes next() return false and
     * isClosed() true. The DBConnection itself is left as it is.
     */
    public void close() throws SQLException {
        end = true;
        DBConnection.close(st);
        DBConnection.close(rs);
        st = null;
        rs = null;
    }

    @Override
    public byte[] getBytes(int i) throws SQLException {
        return rs.getBytes(i);
    }

    @Override
    public boolean getBoolean(int i) throws SQLException {
        return rs.getBoolean(i);
    }

    public int getMaxPages() {
        return maxPages;
    }

    @Override
    public short getShort(String s) throws SQLException {
        return rs.getShort(s);
    }

    /**
     * Cancels the running statement once the query timeout expires
     */
    private class PagedResultSetTask extends TimerTask {

        /**
         * Runs on the Timer's own thread and reads st from the enclosing instance when it fires.
         * Failures are logged rather than thrown, because nothing on that thread would catch them.
         * When the driver supports cancelling, the blocked executeQuery then fails and
         * openResultSet's catch closes the statement.
         */
        @Override
        public void run() {
            try {
                st.cancel();
            } catch (Exception e) {
                logger.error("", "", e);
            }
        }
    }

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
     * True whenever no cursor is held, which includes the gap between pages in reopen mode, not
     * only after close().
     */
    @Override
    public boolean isClosed() throws SQLException {
        return rs == null || rs.isClosed();
    }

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

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        rs.updateNCharacterStream(columnIndex, x, length);
    }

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

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        rs.updateNClob(columnLabel, reader);
    }

    /**
     * Unwraps only to types this object itself implements, never to the inner driver result set;
     * any other interface makes Class.cast throw ClassCastException.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.cast(this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Matches unwrap: true exactly for the interfaces and classes that unwrap can cast this
        // object to.
        return iface.isInstance(this);
    }
}
