package wfr.sys;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRField;

/**
 * Filter of a result set: field (or SQL expression) keys, each with a value and a search type
 * (WFRData.SEARCH_TYPE_*), joined into a WHERE clause by WFRData.search.
 * As text: items "key=value" split by ';', a search type other than the default written as "key:type=value".
 * Built from such a text, the values are the text; built with a result set, each value names
 * a field (or component) whose value in the current row is taken.
 */
public class Criteria {

	private static final String ITEM_SEPARATOR = ";";
	private static final String VALUE_SEPARATOR = "=";
	private static final String TYPE_SEPARATOR = ":";
	private static final int DEFAULT_TYPE = WFRData.SEARCH_TYPE_EQUAL_CASE_SENSITIVE;

	public static final Criteria BLANK_CRITERIA = new Criteria();
	/* the component references of parameters are those of the prepared SQL */
	public static final Pattern COMPONENT_PATTERN = PreparedSQL.COMPONENT_PATTERN;

	private Map<String, CriteriaItem> items = new LinkedHashMap<String, CriteriaItem>();
	private String joinType = "AND";
	private boolean emptyData = false;

	/**
	 * Value of an autoincrement field, which the database gives on insert.
	 */
	public static class AutoincValue {
		private Object object;

		public AutoincValue(Object object) {
			this.object = object;
		}

		public Object getObject() {
			return object;
		}
	}

	public static class CriteriaItem {
		public Object value;
		public int type;

		public CriteriaItem(Object value, int type) {
			this.value = value;
			this.type = type;
		}
	}

	public Criteria() {
	}

	public Criteria(String criteria) {
		for (String[] item : parse(criteria))
			addItem(item[0], item[1], Integer.parseInt(item[2]));
	}

	public Criteria(String criteria, ResultSet rs) throws Exception {
		this(criteria, rs, null, null, true);
	}

	public Criteria(String criteria, ResultSet rs, WFRData data, HttpServletRequest request) throws Exception {
		this(criteria, rs, data, request, true);
	}

	/**
	 * @param blankIfNotFound a value that names no field of the row is taken as null; otherwise as the text itself
	 */
	public Criteria(String criteria, ResultSet rs, WFRData data, HttpServletRequest request, boolean blankIfNotFound) throws Exception {
		for (String[] item : parse(criteria))
			addItem(item[0], getValue(item[1], rs, data, request, blankIfNotFound), Integer.parseInt(item[2]));
	}

	/**
	 * The fields given (e.g. the primary keys of a form) with their values in the current row.
	 */
	public Criteria(List<?> fields, ResultSet rs) throws Exception {
		for (Object field : fields)
			addItem(field.toString(), rs.getObject(field.toString()));
	}

	private static List<String[]> parse(String criteria) {
		List<String[]> result = new java.util.ArrayList<String[]>();
		if (criteria == null)
			return result;
		for (String part : criteria.split(ITEM_SEPARATOR)) {
			int eq = part.indexOf(VALUE_SEPARATOR);
			if (part.trim().length() == 0 || eq < 0)
				continue;
			String key = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			String type = String.valueOf(DEFAULT_TYPE);
			int t = key.lastIndexOf(TYPE_SEPARATOR);
			if (t > 0 && key.substring(t + 1).matches("\\d+")) {
				type = key.substring(t + 1);
				key = key.substring(0, t).trim();
			}
			result.add(new String[] { key, value, type });
		}
		return result;
	}

	private static Object getValue(String name, ResultSet rs, WFRData data, HttpServletRequest request, boolean blankIfNotFound) {
		if (name.startsWith(TYPE_SEPARATOR))
			name = name.substring(1);
		try {
			// the value as a parameter of a prepared SQL: a field of the row, a component or a system constant
			return new PreparedSQL(TYPE_SEPARATOR + name, data, rs, request).getValues().get(0);
		} catch (Exception e) {
			return blankIfNotFound ? null : name;
		}
	}

	public void addItem(String key, Object value, int type) {
		items.put(key, new CriteriaItem(value, type));
	}

	public void addItem(String key, Object value) {
		addItem(key, value, DEFAULT_TYPE);
	}

	public CriteriaItem getItem(String key) {
		return items.get(key);
	}

	public Iterator<String> getKeys() {
		return items.keySet().iterator();
	}

	public int size() {
		return items.size();
	}

	public String getJoinType() {
		return joinType;
	}

	public void setEmptyData(boolean emptyData) {
		this.emptyData = emptyData;
	}

	public boolean isEmptyData() {
		return emptyData;
	}

	/**
	 * Whether some item takes its value from the given field.
	 */
	public boolean hasValue(String field) {
		for (CriteriaItem item : items.values())
			if (item.value != null && item.value.toString().equalsIgnoreCase(field))
				return true;
		return false;
	}

	/**
	 * Sets the search type of each item after the data type of its field in the form.
	 */
	public void updateFieldsType(WFRForm form) throws Exception {
		for (Map.Entry<String, CriteriaItem> entry : items.entrySet()) {
			String column = entry.getKey();
			if (column.indexOf('.') != -1)
				column = column.substring(column.lastIndexOf('.') + 1);
			List<WFRComponent> components = form.getComponentsByField2(column);
			if (components == null || components.size() == 0)
				continue;
			WFRField field = components.get(0).getDataField(column);
			if (field == null || field.getDataType() == null)
				continue;
			if (field.getDataType().isDate())
				entry.getValue().type = WFRData.SEARCH_TYPE_EQUAL_DATE;
			else if (field.getDataType().isNumeric())
				entry.getValue().type = WFRData.SEARCH_TYPE_EQUAL_NUMERIC_NEW;
		}
	}

	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, CriteriaItem> entry : items.entrySet()) {
			if (result.length() > 0)
				result.append(ITEM_SEPARATOR);
			result.append(entry.getKey());
			if (entry.getValue().type != DEFAULT_TYPE)
				result.append(TYPE_SEPARATOR).append(entry.getValue().type);
			result.append(VALUE_SEPARATOR);
			if (entry.getValue().value != null)
				result.append(entry.getValue().value);
		}
		return result.toString();
	}

	public boolean equals(Object object) {
		if (!(object instanceof Criteria))
			return false;
		Criteria other = (Criteria) object;
		return emptyData == other.emptyData && joinType.equals(other.joinType) && toString().equals(other.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
