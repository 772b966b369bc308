/*
 * Describes one result-set column for grid display: its field name, label, pixel width, data type
 * and, when found, the source expression and table behind it. The main constructor scans the query
 * text once through processField while the result set is at hand, then drops its reference.
 * setDataType later attaches a field definition, reusing the system's definition for the table
 * when one exists. Instances sort by description, and without a definition every type test is
 * false except isString, which is true.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.sys.WFRData;
import wfr.util.Functions;

public class WFRMetaData implements Comparable<WFRMetaData>, Cloneable, Serializable, WFRGridShowInterface {

	/**
	 * Held only during construction; set to null once processField has run.
	 */
	private ResultSet rs;
	private String table = "";
	private WFRField dataField;
	private String description = "";
	private String name = "";
	/**
	 * True only when processField matched the column's own entry in the select list.
	 */
	private boolean wellformated = false;
	private String SQL = "";
	private static final long serialVersionUID = 5353193316999307296L;
	private String field = "";
	private String realField = "";
	private String connectionKey = "";
	private boolean gridshow = true;

	private int size = 0;

	public boolean isWellFormated() {
		return wellformated;
	}

	public WFRMetaData(String fieldName, String desc, int sizeX, String sql, ResultSet rs, String connectionKey) {
		super();
		this.field = fieldName;
		this.realField = field;
		// Underscores in the label become spaces, for example FIRST_NAME becomes FIRST NAME.
		description = desc.replace('_', ' ');
		this.rs = rs;
		this.connectionKey = connectionKey;
		// Width is sizeX times 9, capped at 160: sizeX 10 gives 90 and sizeX 20 gives 180, cut to
		// 160.
		size = sizeX * 9;

		if (size > 160) {
			size = 160;
		}

		this.SQL = sql;
		processField();
		this.rs = null;

		if ((dataField) != null && (dataField.getDataType().getSQLType() == java.sql.Types.DATE)) {
			size = 60;
		}

		if ((dataField) != null && (dataField.getDataType().getSQLType() == java.sql.Types.TIMESTAMP)) {
			size = 100;
		}

	}

	public boolean getGridShow() {
		return gridshow;
	}

	public WFRMetaData(String fieldName, String desc, int sizeX, String sql, ResultSet rs) {
		this(fieldName, desc, sizeX, sql, rs, null);

	}

	public WFRField getDataField() {
		return dataField;
	}

	public boolean isNumeric() {
		boolean result = false;

		if (dataField != null) {
			result = dataField.getDataType().isNumeric();
		}

		return result;

	}

	public String getConnectionKey() {
		return connectionKey;
	}

	public boolean isBooolean() {
		boolean result = false;

		if (dataField != null) {
			result = dataField.getDataType().isBoolean();
		}

		return result;

	}

	/**
	 * Tests run in this order and the first match decides, so integer wins over double; with no
	 * field definition the initial value is returned.
	 */
	public String getDataTypeAsString() {
		String s = "";

		if (isInteger()) {
			s = "";
		} else if (isDouble()) {
			s = "";
		} else if (isBooolean()) {
			s = a.a("");
		} else if (isTimestamp()) {
			s = a.a("");
		} else if (isDate()) {
			s = a.a("");
		}

		return s;

	}

	public boolean isTimestamp() {
		boolean result = false;

		if (dataField != null) {
			result = dataField.getDataType().isTimestamp();
		}

		return result;

	}

	public void setGridField(String gridName) {
		this.name = gridName;
	}

	/**
	 * Finds the select-list entry for this column by position. The SQL is normalised with several
	 * replacements and split into lines, some lines are dropped or the list is cut at a stop line,
	 * and the surviving line at the column's index is checked against the field name. On a match,
	 * the text before the last marker becomes realField.
	 */
	private void processField() {
		try {
			int cont = 0;
			// findColumn is 1-based, so 1 is subtracted to match list indexes. An unknown column
			// throws, and the swallowed exception leaves realField equal to the field name.
			int colNumber = rs.findColumn(field) - 1;
			String item;
			String sql = SQL;
			String line;
			int pos = -1;
			sql = sql.replaceAll(a.a(""), a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));
			sql = sql.replaceAll(a.a(""), a.a(""));

			// One list entry per line, so the position match only works when the select list has
			// one column per line.
			List<String> SQLList = Functions.stringToList(sql, "\n");

			for (int j = 0; j < SQLList.size();) {
				line = ((String)SQLList.get(j)).trim();

				if (line.endsWith(a.a(""))) {
					line = line.substring(0, line.length());
				}

				SQLList.set(j, line);

				if (line.toUpperCase().startsWith("") || line.startsWith(a.a(""))) {
					SQLList.remove(j);

					j--;

					j++;
				} else if (line.toUpperCase().startsWith(a.a(""))) {
					SQLList = SQLList.subList(0, j);
					break;
				} else {
					j++;
				}
			}

			for (int i = 0; i < SQLList.size(); i++) {

				// cont counts surviving lines, so only the line at the column's index is examined.
				if (cont == colNumber) {
					item = ((String)SQLList.get(i)).trim();

					if (item.toUpperCase().endsWith(field.toUpperCase()) || item.toUpperCase().endsWith(a.a("") + field.toUpperCase() + a.a("")) || item.toUpperCase().endsWith(a.a("") + field.toUpperCase() + a.a("")) || item.toUpperCase().endsWith("" + field.toUpperCase() + a.a(""))) {

						if ((pos = item.toUpperCase().lastIndexOf(a.a(""))) != -1) {
							realField = item.substring(0, pos).trim();
						} else {
							realField = item.trim();
						}

						wellformated = true;
					} else {
						// A mismatch at the column's line marks the column as not well formed and
						// stops the scan, leaving realField unchanged.
						wellformated = false;
						break;
					}
				}

				cont++;
			}
		} catch (Exception ex) {
		}

		// Runs even after a swallowed exception. realField is split into parts: two parts give the
		// first as the table, and three parts give the first two rejoined with the separator.
		if ((realField.length() > 0) && (realField.indexOf(a.a("")) == -1)) {
			List<String> s = Functions.stringToList(realField, a.a(""));

			if (s.size() == 2) {
				table = (String)s.get(0);
			} else if (s.size() == 3) {
				table = ((String)s.get(0) + a.a("")) + (String)s.get(1);
			}
		}

		// The grid name starts as the column name; setGridField can replace it later.
		name = this.field;

	} // end processField

	public void setGridWidth(int gridWidth) {
		size = gridWidth;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return this.field;
	}

	public boolean isTime() {
		boolean result = false;

		if (this.dataField != null) {
			result = this.dataField.getDataType().isTime();
		}

		return result;

	}

	public int compareTo(WFRMetaData m) {
		return this.description.compareTo(m.getDescription());
	}

	/**
	 * The table comes from the result set's column metadata. A definition the system knows is used
	 * through cloneObj instead of the system's own object. Otherwise one is built from the
	 * column's JDBC type, and either way the SQL type is then set from this column's index.
	 */
	public void setDataType(WFRSystem wfrSystem, ResultSet rs) throws Exception {
		String tab = WFRData.getTable(rs, this.field);
		WFRField df = wfrSystem.getField(tab, this.field);

		if (df == null) {
			WFRDataType dt = new WFRDataType(WFRData.getIntDataType(rs, this.field), wfrSystem);
			df = new WFRField(wfrSystem, description, tab, this.field, "", dt);
		} else {
			df = (WFRField)df.cloneObj();
		}

		if (df.getDataType() == null) {
			WFRDataType dt = new WFRDataType(WFRData.getIntDataType(rs, this.field), wfrSystem);
			df.setDataType(dt);
		}

		df.getDataType().setSQLType(rs.findColumn(this.field), rs, wfrSystem);
		this.dataField = df;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getGridField() {
		return this.name;
	}

	public boolean isInteger() {
		boolean result = false;

		if (this.dataField != null) {
			result = this.dataField.getDataType().isInteger();
		}

		return result;

	}

	public String getDescription() {
		return description;
	}

	public int getGridWidth() {
		return size;
	}

	public boolean isDate() {
		boolean result = false;

		if (this.dataField != null) {
			result = this.dataField.getDataType().isDate();
		}

		return result;

	}

	public void setGridShow(boolean show) {
		this.gridshow = show;
	}

	public String getField() {
		return field;
	}

	public String getTable() {
		return this.table;
	}

	public String getConnectionKeyAndTable() {
		// A null, blank or matching connection key gives the table alone; any other key is
		// prefixed to the table name.
		if (connectionKey == null || connectionKey.trim().length() == 0 || connectionKey.trim().equalsIgnoreCase("")) {
			return this.table;
		} else {
			return this.connectionKey + "" + table;
		}
	}

	public boolean isDouble() {
		boolean result = false;

		if (this.dataField != null) {
			result = this.dataField.getDataType().isDouble();
		}

		return result;

	}

	/**
	 * True with no definition; otherwise false only for date or numeric types, so any other type
	 * counts as a string.
	 */
	public boolean isString() {
		boolean result = true;

		if (dataField != null) {
			result = result && (!this.dataField.getDataType().isDate()) && (!this.dataField.getDataType().isNumeric());
		}

		return result;

	}

	public String getRealField() {
		return this.realField;
	}

}
