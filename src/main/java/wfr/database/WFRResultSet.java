/*
 * Presents a query result as one scrollable, updatable ResultSet that is fetched page by page.
 * open() builds a PagedResultSet over the SQL and params, copies its first page into a
 * CachedRowSetImpl2, and keeps that page in cache. next() fetches later pages lazily and appends
 * them, so moves can return to pages already read. The field rs is the current page's row set and
 * page is its index in cache; almost every getter and updater simply delegates to rs. Update
 * methods first record a column's value before its first change in old. Each successful move
 * copies the row into savepoint so that cancelRowUpdates can write it back.
 */
package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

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
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.WFRMetaData;
import wfr.util.Logger;

public class WFRResultSet implements ResultSet, java.io.Serializable
{
	private static final long serialVersionUID = -8421101952607299374L;

	public int getFetchDirection() throws SQLException
	{
		return rs.getFetchDirection();
	}

	public long getLong(String columnLabel) throws SQLException
	{
		return (rs.getLong(columnLabel));
	}

	public void updateLong(int columnIndex, long value) throws SQLException
	{
		// The old value is recorded before rs is changed because updateDataObject reads the
		// current cell from rs; in the reverse order the new value would be recorded as the old
		// one.
		updateDataObject(columnIndex, Long.valueOf(value));
		rs.updateLong(columnIndex, value);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		// Resolving the label to an index routes the call through the index overload, so BLOB
		// columns are read through their Blob.
		return (getBinaryStream(rs.findColumn(columnLabel)));
	}

	public String getOldString(String columnLabel)
	{
		// old is a case-insensitive TreeMap, so any casing of the label finds the entry; no entry
		// and a recorded null both give the empty result below.
		Object o = old.get(columnLabel);

		if (o == null)
		{
			return "";
		}
		if (o instanceof Date)
		{
			/**
			 * @todo use formatter
			 */
			return new SimpleDateFormat("").format(new java.util.Date(((Date) o).getTime()));
		}
		else
		{
			return o.toString();
		}
	}

	public void updateDouble(String columnLabel, double value) throws SQLException
	{
		updateDataObject(columnLabel, Double.valueOf(value));
		rs.updateDouble(columnLabel, value);
	}

	public void updateDouble(int columnIndex, double value) throws SQLException
	{
		updateDataObject(columnIndex, Double.valueOf(value));
		rs.updateDouble(columnIndex, value);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		return (rs.getBigDecimal(columnIndex));
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		return (rs.getBigDecimal(columnLabel));
	}

	public void updateFloat(int columnIndex, float val) throws SQLException
	{
		updateDataObject(columnIndex, Float.valueOf(val));
		rs.updateFloat(columnIndex, val);
	}

	public boolean rowDeleted() throws SQLException
	{
		return (rs.rowDeleted());
	}

	public void updateByte(String columnLabel, byte value) throws SQLException
	{
		updateDataObject(columnLabel, Byte.valueOf(value));
		rs.updateByte(columnLabel, value);
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		return (rs.getDate(columnIndex));
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		return (rs.getObject(columnLabel, map));
	}

	public void updateBytes(String columnLabel, byte[] arg2) throws SQLException
	{
		// Delegating to the index overload gives label-based calls the same BLOB conversion and
		// change tracking.
		updateBytes(rs.findColumn(columnLabel), arg2);
	}

	public String getSQL()
	{
		return SQL;
	}

	public List<Object> getParams()
	{
		return params;
	}

	public Clob getClob(String columnLabel) throws SQLException
	{
		return (rs.getClob(columnLabel));
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return (rs.getWarnings());
	}

	public Blob getBlob(int columnIndex) throws SQLException
	{
		return (rs.getBlob(columnIndex));
	}

	public void clearWarnings() throws SQLException
	{
		rs.clearWarnings();
	}

	private static Logger logger = Logger.getLogger(WFRResultSet.class);

	/**
	 * Slot i of savepoint receives column i + 1. An exception on one column is swallowed per
	 * column, so that slot keeps whatever it held before and the other columns are still copied.
	 */
	protected void storeRow() throws SQLException
	{
		// store current row to savepoint
		for (int i = 0; i < savepoint.length; i++)
		{
			try
			{
				savepoint[i] = rs.getObject(i + 1);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * The try surrounds the whole loop, so the first column that fails to update stops the
	 * write-back and leaves later columns as they are.
	 */
	protected void restoreRow() throws SQLException
	{
		// write the savepoint back into the current row
		try
		{
			for (int i = 0; i < savepoint.length; i++)
			{
				rs.updateObject(i + 1, savepoint[i]);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Discards the change record and, when the cursor is on a real row of a non-empty page, puts
	 * the snapshot back. The position checks use this class's isBeforeFirst and isAfterLast, which
	 * only apply to the first page and the last fully fetched page.
	 */
	public void cancelRowUpdates() throws SQLException
	{
		old.clear();
		if (!isBeforeFirst() && !isAfterLast() && rs.size() > 0)
		{
			restoreRow();
		}
	}

	public Array getArray(String columnLabel) throws SQLException
	{
		return (rs.getArray(columnLabel));
	}

	public DBConnection getConnection()
	{
		return con;
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		return (rs.getMetaData());
	}

	public void updateRef(String columnLabel, Ref arg2) throws SQLException
	{
		rs.updateRef(columnLabel, arg2);
	}

	public boolean wasNull() throws SQLException
	{
		return (rs.wasNull());
	}

	/**
	 * Acts only while an insert is in progress, so calling it twice, or without moveToInsertRow,
	 * does nothing.
	 */
	public void moveToCurrentRow() throws SQLException
	{
		if (insert)
		{
			ins = false;
			old.clear();
			rs.moveToCurrentRow();
			// The snapshot is retaken from the row the cursor returns to, replacing the blank
			// insert-row snapshot, so a later cancel restores that row.
			storeRow();
			insert = false;
		}
	}

	public boolean rowUpdated() throws SQLException
	{
		return (rs.rowUpdated());
	}

	public java.sql.Statement getStatement() throws SQLException
	{
		return (rs.getStatement());
	}

	public void updateBlob(String columnLabel, Blob arg2) throws SQLException
	{
		rs.updateBlob(columnLabel, arg2);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal val) throws SQLException
	{
		updateDataObject(columnIndex, val);
		rs.updateBigDecimal(columnIndex, val);
	}

	public void updateString(String columnLabel, String value) throws SQLException
	{
		updateDataObject(columnLabel, value);
		rs.updateString(columnLabel, value);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length)
			throws SQLException
	{
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	/**
	 * For BLOB columns the bytes are wrapped in a SerialBlob, and a null array becomes updateNull.
	 * Other column types take the array directly. Arrays reach objectEquals' plain equals, so a
	 * new array object counts as a change even with equal contents.
	 */
	public void updateBytes(int columnIndex, byte[] val) throws SQLException
	{
		updateDataObject(columnIndex, val);
		if (rs.getMetaData().getColumnType(columnIndex) == Types.BLOB)
		{
			if (val == null)
			{
				rs.updateNull(columnIndex);
			}
			else
			{
				rs.updateBlob(columnIndex, new javax.sql.rowset.serial.SerialBlob(val));
			}
		}
		else
		{
			rs.updateBytes(columnIndex, val);
		}
	}

	public void updateClob(String columnLabel, Clob arg2) throws SQLException
	{
		rs.updateClob(columnLabel, arg2);
	}

	public short getShort(int columnIndex) throws SQLException
	{
		return (rs.getShort(columnIndex));
	}

	public short getShort(String columnLabel) throws SQLException
	{
		return (rs.getShort(columnLabel));
	}

	/**
	 * The insert flag makes repeated calls harmless. The global row number is saved before moving,
	 * for getRowBeforeInsert. The insert row exists only on the current page's row set.
	 */
	public void moveToInsertRow() throws SQLException
	{
		if (!insert)
		{
			insert = true;
			lastBeforeInsert = getRow();
			ins = true;
			old.clear();
			rs.moveToInsertRow();
			// Every column starts as NULL before the snapshot, so a cancel on the insert row
			// restores all-NULL values.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
			{
				rs.updateNull(i);
			}
			storeRow();
		}
	}

	public String getCursorName() throws SQLException
	{
		return (rs.getCursorName());
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		/**
		 * @todo: Check if this implementation is okay
		 */
		return null;
	}

	public Object getObject(int columnIndex) throws SQLException
	{
		return (rs.getObject(columnIndex));
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		return (rs.getBoolean(columnIndex));
	}

	public void updateByte(int columnIndex, byte val) throws SQLException
	{
		updateDataObject(columnIndex, Byte.valueOf(val));
		rs.updateByte(columnIndex, val);
	}

	public void updateArray(String columnLabel, Array arg2) throws SQLException
	{
		rs.updateArray(columnLabel, arg2);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		return (rs.getTimestamp(columnIndex, cal));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		return (rs.getTimestamp(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		return (rs.getCharacterStream(columnLabel));
	}

	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException
	{
		// ToDo : Implement this methode
		return null;
	}

	public void updateBoolean(String columnLabel, boolean arg2) throws SQLException
	{
		updateDataObject(columnLabel, Boolean.valueOf(arg2));
		rs.updateBoolean(columnLabel, arg2);
	}

	public void updateNull(int columnIndex) throws SQLException
	{
		updateDataObject(columnIndex, (String) null);
		rs.updateNull(columnIndex);
	}

	/**
	 * Steps back within the current page. When the page has no earlier row, it moves to the
	 * previous page and repeats there. For example, on the first row of page 1, rs.previous()
	 * fails, page 0 is selected and put after its end, and the recursive call's rs.last() lands on
	 * page 0's final row and snapshots it. On page 0 the failure is returned as is.
	 */
	public boolean previous() throws SQLException
	{
		old.clear();
		boolean r = false;

		// These checks are on the page's own row set, not on this class's paged position checks.
		if (rs.isAfterLast())
		{
			r = rs.last();
		}
		else
		{
			if (!rs.isBeforeFirst())
			{
				r = rs.previous();
			}
			else
			{
				r = false;
			}
		}

		if (!r)
		{
			if (page() != 0)
			{
				goToPage(page() - 1);
				rs.afterLast();
				r = previous();
			}
		}
		else
		{
			storeRow();
		}
		return r;
	}

	public Object getOldObject(String columnLabel)
	{
		return old.get(columnLabel);
	}

	public float getFloat(String columnLabel) throws SQLException
	{
		return (rs.getFloat(columnLabel));
	}

	/**
	 * True only after the source has reported no further page, the cursor is on the last cached
	 * page, and it is past that page's end. Before the end is known this stays false, even past
	 * the last row read so far.
	 */
	public boolean isAfterLast() throws SQLException
	{
		return (end && page() == cache.size() - 1 && rs.isAfterLast());
	}

	public void setFetchDirection(int arg0) throws SQLException
	{
		rs.setFetchDirection(arg0);
	}

	public byte getByte(String columnLabel) throws SQLException
	{
		return (rs.getByte(columnLabel));
	}

	/**
	 * Index into cache of the page rs belongs to, zero-based.
	 */
	public int page()
	{
		return page;
	}

	public void updateObject(int columnIndex, Object b, int s) throws SQLException
	{
		updateDataObject(columnIndex, b);
		rs.updateObject(columnIndex, b, s);
	}

	public URL getURL(int columnIndex) throws SQLException
	{
		return (rs.getURL(columnIndex));
	}

	/**
	 * Records a column's value only when the new value differs from the current cell and the
	 * column has no entry yet. A second edit therefore keeps the value from before the first edit.
	 * Null versus non-null counts as a change. The key is the metadata column name, so
	 * changed(name) also sees index-based updates. Example: a cell holding Integer 5 and a new
	 * Integer 5 compare equal and nothing is stored. Double 5.0 gives BigDecimal "5.0", whose
	 * scale differs from "5", so the 5 is stored.
	 */
	private void updateDataObject(int ix, Object obj) throws SQLException
	{
		if ((rs.getObject(ix) != null && obj == null)
				|| (rs.getObject(ix) == null && obj != null)
				|| ((rs.getObject(ix) != null && obj != null) && !objectEquals(rs.getObject(ix),
						obj)))
		{
			if (!old.containsKey(getMetaData().getColumnName(ix)))
			{
				old.put(getMetaData().getColumnName(ix), rs.getObject(ix));
			}
		}
	}

	/**
	 * Same rule as the index overload, keyed by the label exactly as passed; the map's
	 * case-insensitive order merges labels that differ only in case.
	 */
	private void updateDataObject(String columnLabel, Object obj) throws SQLException
	{
		if ((rs.getObject(columnLabel) != null && obj == null)
				|| (rs.getObject(columnLabel) == null && obj != null)
				|| ((rs.getObject(columnLabel) != null && obj != null) && !objectEquals(
						rs.getObject(columnLabel), obj)))
		{
			if (!old.containsKey(columnLabel))
			{
				old.put(columnLabel, rs.getObject(columnLabel));
			}
		}
	}

	/**
	 * Numbers of any boxed type are compared through BigDecimal built from their toString, so
	 * Integer 7 equals Long 7, but 7 and 7.0 differ in scale and are unequal. Strings are compared
	 * after trimming, so "abc " equals "abc". Anything else falls back to equals.
	 */
	private boolean objectEquals(Object o1, Object o2)
	{
		if (isNumeric(o1) && isNumeric(o2))
		{
			BigDecimal bd1 = new BigDecimal(o1.toString());
			BigDecimal bd2 = new BigDecimal(o2.toString());
			return bd1.equals(bd2);
		}
		else
		{
			if (o1 instanceof String && o2 instanceof String)
			{
				return (o1.toString().trim().equals(o2.toString().trim()));
			}
			return o1.equals(o2);
		}

	}

	private boolean isNumeric(Object obj)
	{
		return (obj instanceof java.lang.Number);
	}

	public void refreshRow() throws SQLException
	{
		rs.refreshRow();
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		return (rs.getAsciiStream(columnIndex));
	}

	public boolean columnUpdated(String columnLabel) throws java.sql.SQLException
	{
		return (rs.columnUpdated(columnLabel));
	}

	public boolean columnUpdated(int columnIndex) throws java.sql.SQLException
	{
		return (rs.columnUpdated(columnIndex));
	}

	public void updateNull(String columnLabel) throws SQLException
	{
		updateDataObject(columnLabel, null);
		rs.updateNull(columnLabel);
	}

	/**
	 * Rewinds to page 0 without discarding fetched pages, so later next calls walk the cache
	 * before fetching more.
	 */
	public void beforeFirst() throws SQLException
	{
		goToPage(0);
		rs.beforeFirst();
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		return (rs.getFloat(columnIndex));
	}

	public Clob getClob(int columnIndex) throws SQLException
	{
		return (rs.getClob(columnIndex));
	}

	protected void ignoreInserted(Map<String, Object> occupied)
	{
		src.ignoreInserted(occupied);
	}

	public int getFetchSize() throws SQLException
	{
		return (rs.getFetchSize());
	}

	public String getString(int columnIndex) throws SQLException
	{
		return (rs.getString(columnIndex));
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		return (rs.getDate(columnLabel, cal));
	}

	public boolean getBoolean(String columnLabel) throws SQLException
	{
		return (rs.getBoolean(columnLabel));
	}

	public void updateBoolean(int columnIndex, boolean b) throws SQLException
	{
		updateDataObject(columnIndex, Boolean.valueOf(b));
		rs.updateBoolean(columnIndex, b);
	}

	public double getDouble(String columnLabel) throws SQLException
	{
		return (rs.getDouble(columnLabel));
	}

	/**
	 * Global row number recorded by the latest moveToInsertRow; -1 until the first one.
	 */
	public int getRowBeforeInsert()
	{
		return lastBeforeInsert;
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		rs.updateBinaryStream(columnLabel, x, length);
	}

	public Time getTime(String columnLabel) throws SQLException
	{
		return (rs.getTime(columnLabel));
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		return (rs.getTime(columnIndex));
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		rs.updateBinaryStream(columnIndex, x, length);
	}

	public void updateInt(String columnLabel, int value) throws SQLException
	{
		updateDataObject(columnLabel, Integer.valueOf(value));
		rs.updateInt(columnLabel, value);
	}

	protected DBConnection con;
	/**
	 * List<WFRMetaData>
	 */
	protected List<WFRMetaData> primaryKeys;

	protected List<Object> params;
	/**
	 * Source of all pages. It is created in open() and asked for each further page in next().
	 */
	protected PagedResultSet src;

	/**
	 * Only read in open(), where it is passed to the source, so it must be set before open() to
	 * take effect.
	 */
	public int maxPages = 0;

	public void updateLong(String columnLabel, long value) throws SQLException
	{
		updateDataObject(columnLabel, Long.valueOf(value));
		rs.updateLong(columnLabel, value);
	}

	public java.net.URL getURL(String columnLabel) throws SQLException
	{
		return (rs.getURL(columnLabel));
	}

	/**
	 * Only stores the query settings. No query runs until open().
	 */
	public WFRResultSet(String SQL, List<Object> params, DBConnection con, int size, int timeout,
			int maxrows, List<WFRMetaData> primaryKeys) throws Exception
	{
		this.primaryKeys = primaryKeys;
		this.params = params;
		this.size = size;
		this.SQL = SQL;
		this.originalSQL = SQL;
		this.con = con;
		this.timeout = timeout;
		this.maxrows = maxrows;
		// pooled connections keep a cursor open for each page
		if (con.isPooled())
		{
			setOpenCursorOnNewPage(true);
		}
	}

	/**
	 * The flag is forwarded when the source already exists, so it also affects a set that is
	 * already open.
	 */
	public void setOpenCursorOnNewPage(boolean open)
	{
		openCursorOnNewPage = open;
		if (src != null)
		{
			src.setOpenCursorOnNewPage(open);
		}
	}

	public boolean isOpenCursorOnNewPage()
	{
		return openCursorOnNewPage;
	}

	/**
	 * Only switches to a page already in cache and leaves the cursor within that page where it
	 * was; callers position it. An index past the cache leaves rs and page unchanged and returns
	 * false; nothing is fetched here.
	 */
	private boolean goToPage(int page)
	{
		if (page <= cache.size() - 1)
		{
			rs = cache.get(page);
			this.page = page;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Current page's row set; it is replaced whenever the cursor crosses a page boundary.
	 */
	protected CachedRowSetImpl2 rs;

	protected int maxrows;
	protected int timeout;
	protected String SQL;
	protected String originalSQL;
	/**
	 * Page size handed to the PagedResultSet.
	 */
	protected int size;
	/**
	 * Set once the source reports no further page; isLast and isAfterLast depend on it.
	 */
	protected boolean end;
	/**
	 * Fetched pages in order; a page's position in this list is its page number.
	 */
	protected List<CachedRowSetImpl2> cache;
	/**
	 * One slot per column, sized in open() from the column count.
	 */
	protected Object[] savepoint;
	protected boolean ins = false;

	/**
	 * Value of each changed column from before its first change since the last move, updateRow or
	 * cancel, keyed case-insensitively by column name.
	 */
	protected Map<String, Object> old;

	protected int lastBeforeInsert = -1;

	/**
	 * True between moveToInsertRow and moveToCurrentRow or deleteRow.
	 */
	protected boolean insert = false;

	protected int page = 0;

	/**
	 * Order matters: maxPages and the cursor flag must reach the source before src.open() runs.
	 * Then page 0 is copied into its own row set, and savepoint is sized from that page's column
	 * count. cache, old, rs and savepoint only exist after this call.
	 */
	public void open() throws Exception
	{
		cache = new ArrayList<CachedRowSetImpl2>();
		old = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		src = new PagedResultSet(SQL, params, con, size, timeout, maxrows);
		src.setMaxPages(maxPages);
		src.setOpenCursorOnNewPage(openCursorOnNewPage);
		src.open();
		// inject into new set
		rs = new CachedRowSetImpl2();
		rs.populate(src);

		cache.add(rs);
		end = false;
		savepoint = new Object[rs.getMetaData().getColumnCount()];
	}
	
	
/**
 * Copied into the source by open() and by setOpenCursorOnNewPage.
 */
public boolean openCursorOnNewPage = false;

	public int getConcurrency() throws SQLException
	{
		return (rs.getConcurrency());
	}

	public int findColumn(String columnLabel) throws SQLException
	{
		return (rs.findColumn(columnLabel));
	}

	public int getType() throws SQLException
	{
		return (rs.getType());
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		return (rs.getDouble(columnIndex));
	}

	public void updateShort(String columnLabel, short value) throws SQLException
	{
		updateDataObject(columnLabel, Short.valueOf(value));
		rs.updateShort(columnLabel, value);
	}

	/**
	 * Rows are numbered globally from 1 across pages. Asking for the current row returns true
	 * without a new snapshot, and rows of 0 or less rewind to before the first row and return
	 * false. If the row lies within the cached pages, the sizes are summed until they reach it:
	 * with pages of 10, 10 and 5 rows and row 15, the walk stops on page 1 with x = 20, r = 10,
	 * and ff = 10 - (20 - 15) = 5. Otherwise the set rewinds and steps forward row by row,
	 * fetching pages, and returns false if the result ends first.
	 */
	public boolean absolute(int row) throws SQLException
	{
		if (getRow() != row)
		{
			if (row > 0)
			{
				int p = 0, r = 0, x = 0;
				boolean b = false;

				for (int i = 0; i < cache.size(); i++)
				{
					{
						if ((x = (x + cache.get(i).size())) >= row)
						{
							b = true;
							r = cache.get(i).size();
							break;
						}
						p++;
					}
				}

				if (!b)
				{
					beforeFirst();
					for (int i = 1; i <= row; i++)
					{
						if (!next(false))
						{
							return false;
						}
					}
					storeRow();
					return true;
				}
				else
				{
					int ff = r - (x - row);
					goToPage(p);
					// Leaves a pending insert row before repositioning within the page.
					rs.moveToCurrentRow();
					rs.first();
					boolean r2 = rs.absolute(ff);
					if (r2)
					{
						storeRow();
					}
					return r2;
				}
			}
			else
			{
				beforeFirst();
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears the change record, goes to page 0 and reads its first row; the result is false when
	 * that page holds no rows.
	 */
	public boolean first() throws SQLException
	{
		old.clear();
		goToPage(0);
		rs.beforeFirst();
		boolean r = rs.next();
		if (r)
		{
			storeRow();
		}
		return r;
	}

	public Blob getBlob(String columnLabel) throws SQLException
	{
		return rs.getBlob(columnLabel);
	}

	/**
	 * If the current page holds just this one row and other pages exist, the whole page row set is
	 * taken out of cache and closed. The cursor then moves to the next page's first row when the
	 * page was page 0, and otherwise to the previous page's last row. In all other cases the row
	 * is deleted in the page, and the cursor steps back, or forward when it lands before the first
	 * row.
	 */
	public void deleteRow() throws SQLException
	{
		old.clear();
		if (rs.size() == 1 && cache.size() > 1)
		{
			ResultSet rs2 = rs;
			if (cache.get(0).equals(rs))
			{
				rs = cache.get(1);
				rs.first();
			}
			else
			{
				rs = cache.get(page() - 1);
				rs.last();
			}
			cache.remove(rs2);
			rs2.close();
			// Keeps page equal to the index of rs after the removal: deleting page 3 moves rs to
			// page 2; deleting page 0 lets the former page 1 slide to index 0.
			if (page > 0)
				page--;
		}
		else
		{
			rs.deleteRow();
			rs.previous();
			try
			{
				if (rs.isAfterLast())
				{
					rs.previous();
				}
				else if (rs.isBeforeFirst())
				{
					rs.next();
				}
			}
			catch (Exception e)
			{
			}
		}

		// The snapshot is taken from whatever row the cursor now rests on, and any pending insert
		// is ended.
		storeRow();
		insert = false;
	}

	public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException
	{
		updateDataObject(columnIndex, value);
		rs.updateTimestamp(columnIndex, value);
	}

	/**
	 * Adds the sizes of all pages before the current one to the position within it. With pages of
	 * 10 and 10 rows and the cursor on row 3 of page 1, the result is 10 + 3 = 13. It is 0 when
	 * the page's cursor is on no row.
	 */
	public int getRow() throws SQLException
	{
		int r = 0;
		if (rs.getRow() != 0)
		{
			for (int i = 0; i < cache.size() && !cache.get(i).equals(rs); i++)
			{
				r += cache.get(i).size();
			}
			r += rs.getRow();
		}
		else
		{
			r = 0;
		}
		return r;
	}

	/**
	 * Only the first page can hold the first row, so a page's own first row on any later page does
	 * not count.
	 */
	public boolean isFirst() throws SQLException
	{
		return (page() == 0 && rs.isFirst());
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		rs.updateCharacterStream(columnIndex, x, length);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		// ToDo : Implement this methode
		return null;
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		return (rs.getByte(columnIndex));
	}

	/**
	 * A java.util.Date whose class name fails the prefix test is replaced by a java.sql.Date with
	 * the same millisecond value, before tracking and storing. Both the change check and the row
	 * set therefore see the converted value.
	 */
	public void updateObject(String columnLabel, Object value) throws SQLException
	{
		if (value != null && value instanceof java.util.Date)
		{
			if (!value.getClass().getName().startsWith(a.a("")))
			{
				value = new Date(((java.util.Date) value).getTime());
			}
		}
		updateDataObject(columnLabel, value);
		rs.updateObject(columnLabel, value);
	}

	/**
	 * The public step snapshots the new row; the internal variant without a snapshot is used by
	 * absolute and last while they skip rows.
	 */
	public boolean next() throws SQLException
	{
		return next(true);
	}

	/**
	 * Tries the current page first; a page with no rows goes straight to the page logic. On the
	 * last cached page, the next page is fetched from the source. A non-empty page is appended and
	 * entered at its first row, an empty one is closed and false is returned, and when the source
	 * has no more pages end is set. On an earlier cached page the cursor moves to the next cached
	 * page's first row, and the recursive call skips a cached page with no rows.
	 */
	private boolean next(boolean updPos) throws SQLException
	{
		old.clear();

		boolean r = false;
		try
		{
			// Exceptions from stepping the page are swallowed and treated as the page's end, which
			// leads into the page logic below.
			if (rs.size() != 0)
				r = rs.next();
		}
		catch (Exception e)
		{
		}

		if (!r)
		{
			if (page() == cache.size() - 1)
			{
				if (src.nextPage())
				{
					// inject to new set
					CachedRowSetImpl2 rset = new CachedRowSetImpl2();
					rset.populate(src);

					if (rset.size() != 0)
					{
						cache.add(rset);
						rs = rset;
						r = rs.next();
						page++;
					}
					else
					{
						rset.close();
						r = false;
					}
				}
				else
				{
					end = true;
				}
			}
			else
			{
				if (goToPage(page() + 1))
				{
					if (rs.size() != 0)
					{
						rs.beforeFirst();
						r = rs.next();
					}
					else
					{
						r = next();
					}
				}
				else
				{
					r = false;
				}
			}
		}

		if (r && updPos)
			storeRow();

		return r;
	}

	public Date getDate(String columnLabel) throws SQLException
	{
		return (rs.getDate(columnLabel));
	}

	/**
	 * True only on page 0, so being before the first row of a later page does not count.
	 */
	public boolean isBeforeFirst() throws SQLException
	{
		return (page() == 0 && rs.isBeforeFirst());
	}

	/**
	 * BLOB columns are read through their Blob, and a NULL BLOB gives null; other types use the
	 * row set's own stream.
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		if (rs.getMetaData().getColumnType(columnIndex) == Types.BLOB)
		{
			Blob blob = rs.getBlob(columnIndex);
			if (blob == null)
			{
				return null;
			}
			return (blob.getBinaryStream());
		}
		return (rs.getBinaryStream(columnIndex));
	}

	/**
	 * Closes every cached page, then the source; a failure closing the source is logged, not
	 * thrown. Emptying cache afterwards makes isClosed report true.
	 */
	public void close() throws SQLException
	{
		old.clear();
		for (int i = 0; i < cache.size(); i++)
		{
			cache.get(i).close();
		}
		try
		{
			src.close();
		}
		catch (Exception e)
		{
			logger.error("", "", e);
		}
		cache.clear();
	}

	/**
	 * Like isAfterLast, this needs end, so it stays false on the final row until a fetch attempt
	 * has found no further page.
	 */
	public boolean isLast() throws SQLException
	{
		return (end && page() == cache.size() - 1 && rs.isLast());
	}

	public void updateTime(String columnLabel, Time value) throws SQLException
	{
		updateDataObject(columnLabel, value);
		rs.updateTime(columnLabel, value);
	}

	public String getString(String columnLabel) throws SQLException
	{
		return (rs.getString(columnLabel));
	}

	public void setFetchSize(int rows) throws SQLException
	{
		rs.setFetchSize(rows);
	}

	/**
	 * Builds a query from a pattern match on the trimmed SQL: group 1, then each primary key's
	 * real field with a separator between fields, a fixed piece, and group 3. Group 2 is left out.
	 * If the pattern does not match, the buffer stays empty and an empty string is returned.
	 */
	protected String getPrimaryKeysSQL()
	{
		Pattern p = Pattern.compile(a.a(""), 34);
		Matcher m = p.matcher(SQL.trim());
		StringBuffer sb = new StringBuffer();
		if (m.find())
		{
			sb.append(m.group(1));
			for (int x = 0; x < primaryKeys.size(); x++)
			{
				WFRMetaData mdata = primaryKeys.get(x);
				sb.append(mdata.getRealField());
				if (x != primaryKeys.size() - 1)
				{
					sb.append(a.a(""));
				}
			}
			sb.append(a.a(""));
			sb.append(m.group(3));
		}
		return sb.toString();
	}

	public void updateDate(int columnIndex, Date value) throws SQLException
	{
		updateDataObject(columnIndex, value);
		rs.updateDate(columnIndex, value);
	}

	public void updateDate(String columnLabel, Date value) throws SQLException
	{
		updateDataObject(columnLabel, value);
		rs.updateDate(columnLabel, value);
	}

	public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException
	{
		updateDataObject(columnLabel, value);
		rs.updateObject(columnLabel, value, scaleOrLength);
	}

	public void updateString(int columnIndex, String value) throws SQLException
	{
		updateDataObject(columnIndex, value);
		rs.updateString(columnIndex, value);
	}

	public void updateTimestamp(String columnLabel, Timestamp value) throws SQLException
	{
		updateDataObject(columnLabel, value);
		rs.updateTimestamp(columnLabel, value);
	}

	public long getLong(int columnIndex) throws SQLException
	{
		return rs.getLong(columnIndex);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		/**
		 * @todo: Check if this implementation is okay
		 */
		return null;
	}

	/**
	 * Every call throws, whatever the offset.
	 */
	public boolean relative(int rows) throws SQLException
	{
		throw new SQLException(a.a(""));
	}

	/**
	 * Unless everything is already fetched and the cursor is past the end, it goes to the last
	 * cached page and steps until next fails, which fetches all remaining pages. It then settles
	 * on the last row of the final page and snapshots it.
	 */
	public boolean last() throws SQLException
	{
		old.clear();
		if (!isAfterLast())
		{
			rs = cache.get(cache.size() - 1);
			rs.last();
			while (next(false))
			{
			}
		}

		boolean r = rs.last();
		if (r)
		{
			storeRow();
		}
		return r;
	}

	public Object getObject(String columnLabel) throws SQLException
	{
		return (rs.getObject(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		return (rs.getTimestamp(columnLabel, cal));
	}

	public boolean rowInserted() throws SQLException
	{
		return (rs.rowInserted());
	}

	public void updateInt(int columnIndex, int value) throws SQLException
	{
		updateDataObject(columnIndex, Integer.valueOf(value));
		rs.updateInt(columnIndex, value);
	}

	public void updateFloat(String columnLabel, float value) throws SQLException
	{
		updateDataObject(columnLabel, Float.valueOf(value));
		rs.updateFloat(columnLabel, value);
	}

	public int getInt(String columnLabel) throws SQLException
	{
		return (rs.getInt(columnLabel));
	}

	public void updateBigDecimal(String columnLabel, BigDecimal arg2) throws SQLException
	{
		updateDataObject(columnLabel, arg2);
		rs.updateBigDecimal(columnLabel, arg2);
	}

	public void setMaxPages(int maxPages)
	{
		this.maxPages = maxPages;
	}

	public int getMaxPages()
	{
		return maxPages;
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		return (rs.getAsciiStream(columnLabel));
	}

	public void updateTime(int columnIndex, Time value) throws SQLException
	{
		updateDataObject(columnIndex, value);
		rs.updateTime(columnIndex, value);
	}

	public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
	{
		return (rs.getObject(i, map));
	}

	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		rs.updateArray(columnIndex, x);
	}

	/**
	 * Goes through last(), so every remaining page is fetched first. On a result with no rows
	 * last() fails and the cursor is not moved.
	 */
	public void afterLast() throws SQLException
	{
		if (last())
		{
			rs.afterLast();
		}
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		return (rs.getTime(columnLabel, cal));
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		rs.updateRef(columnIndex, x);
	}

	public void updateShort(int columnIndex, short value) throws SQLException
	{
		updateDataObject(columnIndex, Short.valueOf(value));
		rs.updateShort(columnIndex, value);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		rs.updateClob(columnIndex, x);
	}

	/**
	 * True when any column has been recorded since the last move, updateRow or cancel.
	 */
	public boolean changed()
	{
		return !old.isEmpty();
	}

	/**
	 * Looks up the case-insensitive map, so the label's casing does not matter.
	 */
	public boolean changed(String col)
	{
		return old.containsKey(col);
	}

	public boolean hasOldValue(String col)
	{
		return old.containsKey(col);
	}

	/**
	 * Compares against the snapshot taken at the last move or updateRow, not against old, using
	 * the same equality rules. With "abc" in the snapshot, the value "abc  " gives false because
	 * strings are trimmed. findColumn throws for an unknown label.
	 */
	public boolean checkChanged(String col, Object value) throws SQLException
	{
		Object olvali = savepoint[rs.findColumn(col) - 1];
		if ((olvali != null && value == null) || (olvali == null && value != null)
				|| ((olvali != null && value != null) && !objectEquals(olvali, value)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		rs.updateAsciiStream(columnLabel, x, length);
	}

	public void updateObject(int columnIndex, Object value) throws SQLException
	{
		if (value != null && value instanceof java.util.Date)
		{
			if (!value.getClass().getName().startsWith(a.a("")))
			{
				value = new Date(((java.util.Date) value).getTime());
			}
		}
		updateDataObject(columnIndex, value);
		rs.updateObject(columnIndex, value);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		rs.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		rs.updateBlob(columnIndex, x);
	}

	public int getInt(int columnIndex) throws SQLException
	{
		return (rs.getInt(columnIndex));
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		return rs.getDate(columnIndex, cal);
	}

	/**
	 * Only inserts in the current page's row set; insert stays true until moveToCurrentRow or
	 * deleteRow.
	 */
	public void insertRow() throws SQLException
	{
		rs.insertRow();
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		return rs.getCharacterStream(columnIndex);
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		return (rs.getRef(columnIndex));
	}

	public Ref getRef(String columnLabel) throws SQLException
	{
		return (rs.getRef(columnLabel));
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		return rs.getTime(columnIndex, cal);
	}

	/**
	 * Makes the current values the new baseline: the change record is emptied and the row is
	 * snapshotted again, so a later cancelRowUpdates restores these values.
	 */
	public void updateRow() throws SQLException
	{
		old.clear();
		storeRow();
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{

		return (rs.getTimestamp(columnIndex));
	}

	/**
	 * BLOBs are read whole from position 1, and CLOB text is encoded with the platform default
	 * charset. Lengths are cast to int, so each must fit within an int.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException
	{

		int type = rs.getMetaData().getColumnType(columnIndex);
		if (type == Types.BLOB)
		{
			Blob blob = rs.getBlob(columnIndex);
			if (blob == null)
			{
				return null;
			}
			return (blob.getBytes(1, (int) blob.length()));
		}
		else if (type == Types.CLOB)
		{
			Clob clob = rs.getClob(columnIndex);
			if (clob == null)
			{
				return null;
			}
			return (clob.getSubString(1, (int) clob.length()).getBytes());
		}
		else
		{
			return (rs.getBytes(columnIndex));
		}

	}

	public byte[] getBytes(String columnLabel) throws SQLException
	{
		return (getBytes(rs.findColumn(columnLabel)));
	}

	public Array getArray(int columnIndex) throws SQLException
	{
		return (rs.getArray(columnIndex));
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		return rs.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		return rs.getObject(columnLabel, type);
	}

	public RowId getRowId(int columnIndex) throws SQLException
	{
		return rs.getRowId(columnIndex);
	}

	public RowId getRowId(String columnLabel) throws SQLException
	{
		return rs.getRowId(columnLabel);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		rs.updateRowId(columnIndex, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		rs.updateRowId(columnLabel, x);
	}

	public int getHoldability() throws SQLException
	{
		return rs.getHoldability();
	}

	/**
	 * True before open() and after close().
	 */
	public boolean isClosed() throws SQLException
	{
		return cache == null || cache.isEmpty();
	}

	public void updateNString(int columnIndex, String nString) throws SQLException
	{
		rs.updateNString(columnIndex, nString);
	}

	public void updateNString(String columnLabel, String nString) throws SQLException
	{
		rs.updateNString(columnLabel, nString);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException
	{
		rs.updateNClob(columnIndex, nClob);
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException
	{
		rs.updateNClob(columnLabel, nClob);
	}

	public NClob getNClob(int columnIndex) throws SQLException
	{
		return rs.getNClob(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException
	{
		return rs.getNClob(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		return rs.getSQLXML(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		return rs.getSQLXML(columnLabel);
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
	{
		rs.updateSQLXML(columnIndex, xmlObject);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
	{
		rs.updateSQLXML(columnLabel, xmlObject);
	}

	public String getNString(int columnIndex) throws SQLException
	{
		return rs.getNString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException
	{
		return rs.getNString(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		return rs.getNCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		return rs.getNCharacterStream(columnLabel);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		rs.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		rs.updateNCharacterStream(columnIndex, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		rs.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		rs.updateAsciiStream(columnIndex, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		rs.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		rs.updateBinaryStream(columnIndex, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		rs.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		rs.updateCharacterStream(columnIndex, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
	{
		rs.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
	{
		rs.updateBlob(columnIndex, inputStream);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		rs.updateClob(columnIndex, reader, length);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException
	{
		rs.updateClob(columnIndex, reader);
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		rs.updateNClob(columnIndex, reader, length);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException
	{
		rs.updateNClob(columnIndex, reader);
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		rs.updateNCharacterStream(columnLabel, x, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		rs.updateNCharacterStream(columnLabel, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		rs.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		rs.updateAsciiStream(columnLabel, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		rs.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		rs.updateBinaryStream(columnLabel, x);
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
	{
		rs.updateCharacterStream(columnLabel, x, length);
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
	{
		rs.updateCharacterStream(columnLabel, x);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
	{
		rs.updateBlob(columnLabel, inputStream, length);
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
	{
		rs.updateBlob(columnLabel, inputStream);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		rs.updateClob(columnLabel, reader, length);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException
	{
		rs.updateClob(columnLabel, reader);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		rs.updateNClob(columnLabel, reader, length);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException
	{
		rs.updateNClob(columnLabel, reader);
	}

	/**
	 * Only this object is considered: cast throws ClassCastException for any interface this class
	 * does not implement, and the inner row set is never returned.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return iface.cast(this);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return iface.isInstance(this);
	}
}
