/*
 * Converts values between browser text, database values and displayed text according to a
 * java.sql.Types code. getUpdateObjectValue parses incoming text into a JDBC object, choosing the
 * branch by the type predicates (isText, isBoolean, isNumeric, date and time). getUpdateValue and
 * updateResultSet build on that result for SQL text or an updatable ResultSet. getMaskedValue goes
 * the other way, formatting database text for display. formatMask and scale steer parsing and
 * formatting, and setSQLType can replace type, size, precision and scale after construction.
 */
package wfr.com;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Data;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * Data type of a field, after its java.sql.Types type: turns the text the browser sends into
 * the value (or the text) written to the database, and the text read from the database into
 * the text shown, after the format mask.
 */
public class WFRDataType implements Cloneable {

	public static final int MASK_TYPE_TEXT = 0;
	public static final int MASK_TYPE_NUMBER = 1;

	private int sqlType;
	private String type;
	private String webMask;
	private String regularExpression;
	private String formatMask = "";
	private int size;
	private int precision;
	private int scale;
	private WFRSystem sys;

	public WFRDataType(int sqlType, WFRSystem sys) {
		this(sqlType, null, null, null, sys);
	}

	/**
	 * A data type of the system: its SQL type, name, mask for the browser and the regular expression its values match.
	 */
	public WFRDataType(int sqlType, String type, String webMask, String regularExpression, WFRSystem sys) {
		this.sqlType = sqlType;
		// This must follow the sqlType assignment, because getTypeName reads sqlType; for example,
		// Types.VARCHAR gives "VARCHAR".
		this.type = type != null ? type.trim() : getTypeName();
		this.webMask = webMask != null ? webMask : "";
		this.regularExpression = regularExpression != null ? regularExpression : "";
		this.sys = sys;
	}

	/**
	 * Takes type, size and scale from the column of the result set.
	 */
	public void setSQLType(int column, ResultSet rs, WFRSystem sys) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		// The display size becomes size; the scale is what later decides how many decimals
		// getMaskedValue shows.
		setSQLType(meta.getColumnType(column), meta.getColumnDisplaySize(column), meta.getPrecision(column), meta.getScale(column), sys);
	}

	public void setSQLType(int sqlType, int size, int precision, int scale, WFRSystem sys) {
		this.sqlType = sqlType;
		this.size = size;
		this.precision = precision;
		this.scale = scale;
		this.sys = sys;
	}

	public void setFormatMask(String formatMask) {
		// An empty mask makes date parsing and number or date formatting use the defaults of
		// Functions and the scale.
		this.formatMask = formatMask != null ? formatMask.trim() : "";
	}

	public int getSQLType() {
		return sqlType;
	}

	public String getType() {
		return type;
	}

	public String getTypeName() {
		try {
			// An unknown code makes JDBCType.valueOf throw, so the code itself becomes the name,
			// e.g. 9999 gives "9999".
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return String.valueOf(sqlType);
		}
	}

	public String getWebMask() {
		return webMask;
	}

	public int getMaskType() {
		return isNumeric() ? MASK_TYPE_NUMBER : MASK_TYPE_TEXT;
	}

	public String getRegularExpression() {
		return regularExpression;
	}

	public int getSize() {
		return size;
	}

	public boolean isBoolean() {
		return sqlType == Types.BIT || sqlType == Types.BOOLEAN;
	}

	public boolean isInteger() {
		return sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER || sqlType == Types.BIGINT;
	}

	public boolean isDouble() {
		return sqlType == Types.REAL || sqlType == Types.FLOAT || sqlType == Types.DOUBLE || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL;
	}

	public boolean isNumeric() {
		return isInteger() || isDouble();
	}

	public boolean isDate() {
		return sqlType == Types.DATE || sqlType == Types.TIMESTAMP;
	}

	public boolean isTimestamp() {
		return sqlType == Types.TIMESTAMP;
	}

	public boolean isTime() {
		return sqlType == Types.TIME;
	}

	private boolean isText() {
		return !isNumeric() && !isDate() && !isTime() && !isBoolean();
	}

	/**
	 * The value for the database of the text the browser sent.
	 */
	public Object getUpdateObjectValue(String value) throws Exception {
		if (value == null || value.length() == 0)
			return null;
		// Text is checked before the blank test so its spaces are kept: "  " stays "  " for
		// VARCHAR but becomes null for numbers, dates and booleans.
		if (isText())
			return value;
		if (value.trim().length() == 0)
			return null;
		if (isBoolean())
			return Boolean.valueOf(Functions.stringToBoolean(value));
		if (isNumeric()) {
			Number number = Functions.toNumber(value);
			if (number == null)
				throw new WFRException(ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT, value);
			// INTEGER types truncate through intValue, so 12.7 gives 12. NUMERIC and DECIMAL go
			// through the Number's text, avoiding a binary double; REAL, FLOAT and DOUBLE end as
			// Double.
			switch (sqlType) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				return Integer.valueOf(number.intValue());
			case Types.BIGINT:
				return Long.valueOf(number.longValue());
			case Types.NUMERIC:
			case Types.DECIMAL:
				return new BigDecimal(number.toString());
			default:
				return Double.valueOf(number.doubleValue());
			}
		}
		// Only DATE, TIMESTAMP and TIME reach this point, since text, boolean and numeric values
		// have already returned.
		Date date = formatMask.length() > 0 ? Functions.toDate(value, formatMask) : Functions.toDate(value);
		if (date == null)
			throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT, value);
		if (isTimestamp())
			return new java.sql.Timestamp(date.getTime());
		if (isTime())
			return new java.sql.Time(date.getTime());
		return new java.sql.Date(date.getTime());
	}

	/**
	 * The text for the database of the text the browser sent.
	 *
	 * @param nullIfEmpty an empty text gives null
	 * @param quoted the text is put between SQL quotes
	 */
	public String getUpdateValue(String value, boolean nullIfEmpty, boolean quoted) throws Exception {
		if (value == null || value.length() == 0)
			return nullIfEmpty ? null : "";
		Object object = getUpdateObjectValue(value);
		if (object == null)
			return nullIfEmpty ? null : "";
		// toPlainString keeps exponents out of the SQL, so 1E+3 is written 1000. Quoting doubles
		// inner quotes, so O'Brien becomes 'O''Brien'.
		String result = object instanceof BigDecimal ? ((BigDecimal) object).toPlainString() : object.toString();
		if (quoted)
			result = "'" + result.replace("'", "''") + "'";
		return result;
	}

	/**
	 * The text shown of the text read from the database.
	 */
	public String getMaskedValue(String value) {
		if (value == null)
			return "";
		if (value.trim().length() == 0)
			return value;
		try {
			if (isNumeric()) {
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(Resources.BRAZIL);
				if (formatMask.length() > 0)
					return new DecimalFormat(formatMask, symbols).format(new BigDecimal(value.trim()));
				if (isDouble())
					return new DecimalFormat(scale > 0 ? "#,##0." + repeat('0', scale) : "#,##0.##########", symbols).format(new BigDecimal(value.trim()));
				return value;
			}
			if (isDate() || isTime()) {
				Date date;
				if (isTimestamp())
					date = java.sql.Timestamp.valueOf(value.trim());
				else if (isTime())
					date = java.sql.Time.valueOf(value.trim());
				else
					date = java.sql.Date.valueOf(value.trim().length() > 10 ? value.trim().substring(0, 10) : value.trim());
				if (formatMask.length() > 0)
					return new SimpleDateFormat(formatMask).format(date);
				// A TIME with no mask matches neither test below and falls through to the raw
				// text.
				if (isTimestamp())
					return Functions.formatDateTime(date);
				if (isDate())
					return Functions.formatDate(date);
			}
		} catch (IllegalArgumentException e) {
			// not in the database form: shown as it is
		}
		return value;
	}

	private static String repeat(char c, int n) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < n; i++)
			result.append(c);
		return result.toString();
	}

	public void updateObjectResultSet(String field, Object value, ResultSet rs) throws SQLException {
		// The value passes through Data.getObject first; a null result is written with updateNull
		// rather than updateObject.
		value = Data.getObject(value);
		if (value == null)
			rs.updateNull(field);
		else
			rs.updateObject(field, value);
	}

	public void updateResultSet(String field, String value, ResultSet rs) throws Exception {
		// A parse failure throws before the ResultSet is touched, so nothing partial is written.
		updateObjectResultSet(field, getUpdateObjectValue(value), rs);
	}

	public WFRDataType cloneObj() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the copy shares the same WFRSystem reference.
		return (WFRDataType) clone();
	}
}
