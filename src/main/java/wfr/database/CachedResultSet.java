package wfr.database;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

/**
 * The result set of a form (DBConnection.getResultSet2). Its rows can be read again from the database
 * by their primary keys, and, while it caches (a detail grid whose master is being inserted), the rows
 * inserted into it are kept in memory and written to the database later by applyCachedUpdates.
 */
public class CachedResultSet extends WFRResultSet
{
	private static final long serialVersionUID = 2968270185476926227L;

	private static Logger logger = Logger.getLogger(CachedResultSet.class);

	private boolean doCache = false;

	/**
	 * data of the rows inserted while caching, by row number
	 */
	private TreeMap<Integer, WFRFormData> cachedInserts = new TreeMap<Integer, WFRFormData>();

	public CachedResultSet(String SQL, List<Object> params, DBConnection con, int size, int timeout, int maxrows)
			throws Exception
	{
		super(SQL, params, con, size, timeout, maxrows, null);
	}

	/**
	 * @return whether rows inserted now are kept in memory instead of written to the database
	 */
	public boolean doCache()
	{
		return doCache;
	}

	public void setDoCache(boolean doCache)
	{
		this.doCache = doCache;
	}

	/**
	 * @return whether the rows of this result set are not all in the database
	 */
	public boolean isCached()
	{
		return doCache || !cachedInserts.isEmpty();
	}

	/**
	 * Keeps the row being inserted, with the data of its form, until applyCachedUpdates
	 */
	public void cacheInsert(WFRFormData data) throws SQLException
	{
		int row = addInsertRow();
		shiftCachedInserts(row, 1);
		cachedInserts.put(row, data);
	}

	/**
	 * Replaces the data kept for the current row, changed after it was cached
	 */
	public void updateSQLInsert(WFRFormData data) throws SQLException
	{
		if (insert)
		{
			cacheInsert(data);
		}
		else
		{
			cachedInserts.put(getRow(), data);
			updateRow();
		}
	}

	/**
	 * Writes the rows kept in memory to the database, in the order they were inserted
	 */
	public void applyCachedUpdates(DBConnection db, PrintWriter out) throws Exception
	{
		for (WFRFormData data : cachedInserts.values())
		{
			data.setPrintWriter(out);
			String SQL = data.getInsertSQL();
			StringBuffer logSQL = new StringBuffer(SQL);
			db.execInsertStatement(SQL, data.getForm().getTable(),
					data.getAutoincField() != null ? data.getAutoincField().field : null, data, logSQL);
			logger.info("", "", logSQL.toString());
		}
		cleanCachedUpdates();
	}

	/**
	 * Forgets the rows kept in memory and stops caching
	 */
	public void cleanCachedUpdates()
	{
		cachedInserts.clear();
		doCache = false;
	}

	/**
	 * Empties the autoincrement columns of the row being inserted, whose values the database did not keep
	 */
	public void setNullAutoincValues() throws SQLException
	{
		for (int i = 1; i <= getMetaData().getColumnCount(); i++)
		{
			if (getMetaData().isAutoIncrement(i))
			{
				rs.updateNull(i);
			}
		}
	}

	@Override
	public void deleteRow() throws SQLException
	{
		int row = getRow();
		super.deleteRow();
		cachedInserts.remove(row);
		shiftCachedInserts(row + 1, -1);
	}

	/**
	 * Puts the row just inserted into the database, as the database has it, into this result set,
	 * after the row that was current, and makes it the current row.
	 * Later pages skip it when they come to it.
	 *
	 * @return false where the row is not found by its primary keys under the form's SQL
	 */
	public boolean insertRow(List<?> primaryKeys, WFRData data, String SQL) throws Exception
	{
		ResultSet found = readRow(primaryKeys, data, SQL, null);
		if (found == null)
		{
			return false;
		}
		try
		{
			moveToInsertRow();
			copyRow(found);
			Map<String, Object> keys = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			for (Object key : primaryKeys)
			{
				keys.put(key.toString(), found.getString(key.toString()));
			}
			addInsertRow();
			ignoreInserted(keys);
			return true;
		}
		finally
		{
			DBConnection.close(found);
		}
	}

	/**
	 * Reads the current row again from the database by its primary keys
	 *
	 * @return false where the row is no longer found under the form's SQL
	 */
	public boolean refreshRow(List<?> primaryKeys, WFRData data, String SQL, HttpServletRequest request)
			throws Exception
	{
		if (insert || getRow() == 0)
		{
			return false;
		}
		ResultSet found = readRow(primaryKeys, data, SQL, request);
		if (found == null)
		{
			return false;
		}
		try
		{
			copyRow(found);
			rs.updateRow();
			updateRow();
			return true;
		}
		finally
		{
			DBConnection.close(found);
		}
	}

	/**
	 * @return the row of SQL with the primary key values of the current row, positioned on it, or null
	 */
	private ResultSet readRow(List<?> primaryKeys, WFRData data, String SQL, HttpServletRequest request)
			throws Exception
	{
		if (primaryKeys == null || primaryKeys.isEmpty())
		{
			return null;
		}
		PreparedSQL prepared = data.parseParams(SQL, this, request);
		List<Object> values = new ArrayList<Object>(prepared.getValues());
		StringBuilder condition = new StringBuilder();
		for (Object key : primaryKeys)
		{
			if (condition.length() > 0)
			{
				condition.append(" AND ");
			}
			condition.append(key.toString()).append(" = ?");
			values.add(rs.getObject(key.toString()));
		}
		ResultSet found = null;
		try
		{
			found = con.getResultSet(data.addSQLCondition(prepared.getSQL(), condition.toString()), values);
			if (found.next())
			{
				return found;
			}
		}
		catch (SQLException e)
		{
			logger.error("", "", e);
		}
		DBConnection.close(found);
		return null;
	}

	/**
	 * Writes the values of found into the current row (or the insert row), column by column name
	 */
	private void copyRow(ResultSet found) throws SQLException
	{
		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
		{
			rs.updateObject(i, found.getObject(rs.getMetaData().getColumnName(i)));
		}
	}

	/**
	 * Adds the insert row to the row set after the current row and moves to it
	 *
	 * @return its row number
	 */
	private int addInsertRow() throws SQLException
	{
		rs.insertRow();
		moveToCurrentRow();
		rs.next();
		storeRow();
		return getRow();
	}

	private void shiftCachedInserts(int from, int delta)
	{
		TreeMap<Integer, WFRFormData> shifted = new TreeMap<Integer, WFRFormData>();
		for (Map.Entry<Integer, WFRFormData> entry : cachedInserts.entrySet())
		{
			shifted.put(entry.getKey() >= from ? entry.getKey() + delta : entry.getKey(), entry.getValue());
		}
		cachedInserts = shifted;
	}
}
