package com.sun.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.rowset.RowSetMetaDataImpl;

/**
 * The JDK's CachedRowSetImpl, that can also be filled from a list of rows in memory
 * (the lists that rules hand back to lookups and chart series).
 */
public class CachedRowSetImpl2 extends CachedRowSetImpl {

	private static final long serialVersionUID = 5310393271574856553L;

	public CachedRowSetImpl2() throws SQLException {
		super();
	}

	/**
	 * Fills the row set with two columns, keyColumn and listColumn, one row for each item of rows;
	 * each item is a List holding the key value and then the shown value.
	 */
	public void populate2(List<?> rows, String keyColumn, String listColumn) throws SQLException {
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(2);
		String[] names = { keyColumn, listColumn };
		for (int i = 1; i <= 2; i++) {
			md.setColumnName(i, names[i - 1]);
			md.setColumnLabel(i, names[i - 1]);
			md.setColumnType(i, Types.VARCHAR);
			md.setNullable(i, ResultSetMetaData.columnNullable);
		}
		setMetaData(md);
		for (Object row : rows) {
			List<?> cols = (List<?>) row;
			afterLast();
			moveToInsertRow();
			updateObject(1, cols.size() > 0 ? cols.get(0) : null);
			updateObject(2, cols.size() > 1 ? cols.get(1) : null);
			insertRow();
			moveToCurrentRow();
		}
		beforeFirst();
	}
}
