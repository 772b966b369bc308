/*
 * Loads one record's column values from a WFRResultSet, pairs each with the form component bound
 * to that column, and tracks for each field whether its value differs from what the result set
 * holds. The add method keeps four parallel lists (fields, values, components, items) in step and
 * also registers each item in a case-insensitive map for lookup by name. The changed and autoinc
 * flags then decide what updateResultSet, updateResultSetWithChanged and setParams write or bind.
 * The class also runs the form's before-triggers and server-side rules for an action, building
 * rule arguments from this record or from the current request. fill or add must run before the
 * write, bind or rule methods read the lists.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;

public class WFRFormData {

	/**
	 * Set only by the five-argument constructor; used for insert/edit checks, triggers, the rule
	 * connection and insert SQL.
	 */
	private WFRData data;

	private WFRForm form;

	/**
	 * Supplies column metadata and the stored values used for change detection, and is the target
	 * of updateResultSet.
	 */
	private WFRResultSet rs;

	public static final String BEFORE_DELETE = "Antes de Deletar";

	/**
	 * executeTrigger appends these suffixes to the table name; only this delete suffix makes it
	 * pass false as the last trigger argument.
	 */
	public static final String TRIGGER_BEFORE_DELETE = "_BEFORE_DEL";

	public static final String AFTER_DELETE = "Depois de Deletar";

	public static final String BEFORE_UPDATE = "Antes de Gravar";
	public static final String TRIGGER_BEFORE_UPDATE = "_BEFORE_UPD";
	public static final String AFTER_UPDATE = "Depois de Gravar";

	public static final String BEFORE_INSERT = "Antes de Inserir";

	public static final String TRIGGER_BEFORE_INSERT = "_BEFORE_INS";

	public static final String AFTER_INSERT = "Depois de Inserir";

	/**
	 * executeRule tries the three patterns on each rule parameter line in this order: literal,
	 * field from the record or request, then field from the record only; group 1 holds the literal
	 * or field name.
	 */
	public static final Pattern LITERAL_PATTERN = Pattern
			.compile(a.a(""));

	public static final Pattern FIELD_PATTERN = Pattern
			.compile(a.a(""));

	public static final Pattern FIELD_NO_DBAWARE_PATTERN = Pattern
			.compile(a.a(""));

	/**
	 * values, items, fields and components are parallel: index i in each describes the same added
	 * entry, so they must only grow through add.
	 */
	private List<Object> values = new ArrayList<Object>();

	/**
	 * Case-insensitive lookup. If a field is added twice, the lists keep both entries but the map
	 * keeps only the last one, which getValue, getComponent and contains then see.
	 */
	private Map<String, Object> map = new TreeMap<String, Object>(
			String.CASE_INSENSITIVE_ORDER);
	private List<FormFieldItem> items = new ArrayList<FormFieldItem>();
	private List<String> fields = new ArrayListCI<String>();

	/**
	 * One field of the record. changed is set by add and changeValue; autoinc comes from result
	 * set metadata.
	 */
	public class FormFieldItem {
		public String field;
		public Object value;
		public boolean changed = false;
		public boolean autoinc = false;
		public WFRComponent com;

		public FormFieldItem(String field, Object value, WFRComponent com,
				boolean autoinc) {
			this.field = field;
			this.value = value;
			this.com = com;
			this.autoinc = autoinc;
		}
	}

	private List<WFRComponent> components = new ArrayList<WFRComponent>();

	private PrintWriter out;

	private HttpServletRequest request;

	/**
	 * Holds the last added item whose column is auto-increment, or null if none was.
	 */
	private FormFieldItem autoincField;

	private String SQL = "";

	private boolean developmentMode = false;

	public boolean isInInsertMode() throws Exception {
		if(rs != null) {
			return data.isInInsert(rs);
		} else {
			return false;
		}
	}

	public boolean isInEditMode() throws Exception {
		if(rs != null) {
			return data.isInEdit(rs);
		} else {
			return false;
		}
	}

	/**
	 * When true, executeTrigger returns true and executeRule returns VARIANT_NULL without running
	 * anything.
	 */
	private boolean cached = false;

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public WFRFormData() {
	}

	public WFRFormData(WFRResultSet rs) {
		this.rs = rs;
	}

	/**
	 * Fills at once, so form must be non-null here: fill looks up components through it.
	 */
	public WFRFormData(WFRResultSet rs, WFRForm form) throws Exception {
		this.rs = rs;
		this.form = form;
		fill(rs);
	}

	/**
	 * Does not fill; the caller must call fill or add before using the lists.
	 */
	public WFRFormData(WFRResultSet rs, HttpServletRequest request,
			WFRForm form, WFRData data, PrintWriter out) {
		this.rs = rs;
		this.form = form;
		this.out = out;
		this.data = data;
		this.request = request;
	}

	public void fill(WFRResultSet rs) throws Exception {
		fill(rs, true);
	}

	public void fill(WFRResultSet rs, boolean getNullStrings) throws Exception {
		fill(rs, getNullStrings, false);
	}

	/**
	 * Walks the columns in result set order and adds one entry per column, or one per bound
	 * component when addAllComponents is true.
	 */
	public void fill(WFRResultSet rs, boolean getNullStrings,
			boolean addAllComponents) throws Exception {
		if (rs != null) {
			ResultSetMetaData md = rs.getMetaData();

			for (int i = 1; i <= md.getColumnCount(); i++) {
				String field = md.getColumnName(i);
				Object value = null;
				// If the read fails, the value stays null and is then handled like a database
				// null.
				try {
					value = rs.getObject(i);

				} catch (Exception ex) {

				}

				// With getNullStrings, a null column becomes "", so change detection compares ""
				// against the stored value.
				if (value == null && getNullStrings) {
					value = "";
				}
				
				

				List<WFRComponent> list = form.getComponentsByField2(field);
				
				// A column with no bound component is still added, with a null component, so it is
				// never written back by the update methods.
				if (list.size() == 0) {
					add(field, value, null);
				} else {
					if(addAllComponents) {
						for(WFRComponent wc: list) {
							Object valueOk = value; 
							
							// The value is wrapped in Data with the component's SQL type, so later
							// writes and comparisons know the column type.
							if(wc.getDataField(field) != null && wc.getDataField(field).getDataType() != null) {
								valueOk = new Data(value, wc.getDataField(field).getDataType().getSQLType());
							}
							
							add(field, valueOk, wc);
						}
					} else {
						WFRComponent com = list.get(0);

						Object valueOk = value; 
						
						if(com.getDataField(field) != null && com.getDataField(field).getDataType() != null) {
							valueOk = new Data(value, com.getDataField(field).getDataType().getSQLType());
						}
						
						add(field, valueOk, com);
					}
				}
			}
		}

	}

	/**
	 * If rs is null or the field is not one of its columns, autoinc stays false.
	 */
	public FormFieldItem add(String field, Object value, WFRComponent com,
			boolean checkChanged) throws SQLException {

		FormFieldItem item = null;

		boolean autoinc = false;

		if (rs != null) {
			try {
				autoinc = rs.getMetaData().isAutoIncrement(rs.findColumn(field));
			} catch(Exception ex) {
				
			}
		}

		item = new FormFieldItem(field, value, com, autoinc);
		// Without rs, or with checkChanged false, the item counts as changed; so a record built
		// only by add binds every non-autoinc value in setParams.
		if (rs != null && checkChanged) {
			item.changed = rs.checkChanged(field, Data.getObject(value));
		} else {
			item.changed = true;
		}

		map.put(field, item);

		this.items.add(item);

		this.fields.add(field);
		this.values.add(value);
		this.components.add(com);

		if (item.autoinc) {
			this.autoincField = item;
		}

		return item;
	}

	public FormFieldItem add(String field, Object value, WFRComponent com)
			throws SQLException {
		return add(field, value, com, true);
	}

	/**
	 * Writes every entry that has a component and is not auto-increment, whether changed or not,
	 * through the field's data type.
	 */
	public void updateResultSet() throws Exception {

		for (int i = 0; i < fields.size(); i++) {
			if (components.get(i) != null && !items.get(i).autoinc) {
				components.get(i).getDataField(fields.get(i)).getDataType()
						.updateObjectResultSet(fields.get(i), values.get(i), rs);
			}
		}
	}

	/**
	 * Does nothing unless data reports a current row; returns the components whose changed values
	 * were written, in list order.
	 */
	public List<WFRComponent> updateResultSetWithChanged(WFRData data) throws Exception {

		List<WFRComponent> changedComponents = new ArrayList<WFRComponent>();
		
		if(data.hasData(rs)) {
			for (int i = 0; i < fields.size(); i++) {
				if (items.get(i).changed) {
					WFRComponent com = components.get(i);

					if (com != null) {
						com.getDataField(fields.get(i)).getDataType()
								.updateObjectResultSet(fields.get(i), values.get(i), rs);
						changedComponents.add(components.get(i));
					}

				}
			}
		}
		
		return changedComponents;
	}

	/**
	 * Parameters are collected in list order and must match the placeholder order in SQL. Example:
	 * fields A (autoinc), B (changed), C (unchanged) bind only B.
	 */
	public void setParams(PreparedStatement pst, StringBuffer SQL)
			throws SQLException {
		List<Object> params = new ArrayList<Object>(items.size());

		for (int i = 0; i < values.size(); i++) {
			if (!items.get(i).autoinc && items.get(i).changed) {
				params.add(values.get(i));
			}
		}

		Functions.setParams(pst, params, SQL);

	}

	@Deprecated
	public Object getValue(String key) {
		// Splits the key into one or more field names and uses the array lookup below.
		return this.getValue(key.split(a.a("")));
	}

	public WFRComponent getComponent(String field) {
		FormFieldItem item = (FormFieldItem) map.get(field);

		if (item != null) {
			return item.com;
		}

		return null;
	}

	public DBConnection getConnection() {
		return rs.getConnection();
	}

	public WFRResultSet getResultSet() {
		return rs;
	}

	public List<Object> getValues() {
		return this.values;
	}

	public boolean changed() throws Exception {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).changed) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Updates every entry whose name matches, ignoring case. The changed flag is sticky: setting
	 * "1" to "1" leaves it false, setting it to "2" makes it true, and setting it back to "1"
	 * later keeps it true.
	 */
	public void changeValue(String field, Object newValue) throws Exception {
		FormFieldItem item;

		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);

			if (item.field.equalsIgnoreCase(field)) {
				this.values.set(i, newValue);

				if (!item.changed) {
					item.changed = !Functions.objectEquals(item.value, newValue);
				}

				// The map holds these same item objects, so getValue sees the new value at once.
				item.value = newValue;

			}
		}

	}

	/**
	 * With checkChanged false the entry is forced to changed; otherwise it is compared with the
	 * result set, so rs must be non-null on that path.
	 */
	public void changeValue(String field, Object newValue, boolean checkChanged)
			throws Exception {
		FormFieldItem item;

		for (int i = 0; i < items.size(); i++) {
			item = items.get(i);

			if (item.field.equalsIgnoreCase(field)) {
				this.values.set(i, newValue);

				item.value = newValue;

				if (!checkChanged) {
					item.changed = true;
				} else {
					if (!item.changed) {
						item.changed = rs.checkChanged(field,
								Data.getObject(newValue));
					}

				}
			}
		}

	}

	public PrintWriter getPrintWriter() {
		return this.out;
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	public WFRForm getForm() {
		return form;
	}

	public List<String> getFields() {
		return this.fields;
	}

	public List<WFRComponent> getComponents() {
		return this.components;
	}

	public FormFieldItem getAutoincField() {
		return autoincField;
	}

	public boolean executeTrigger(String action) throws Exception {
		return this.executeTrigger(action, this.cached);
	}

	public void setDevelopmentMode(boolean developmentMode){
		this.developmentMode = developmentMode; 
	}
	
	/**
	 * The trigger name is a prefix, the form's table name and the action suffix; the last argument
	 * is false only for a before-delete trigger.
	 */
	public boolean executeTrigger(String action, boolean cached) throws Exception {
		if (!cached) {
			return data.execTriggerBefore(form, this, a.a("") + form.getTable() + action, !action.equals(TRIGGER_BEFORE_DELETE));
		} else {
			return true;
		}
	}

	public Variant executeRule(String action) throws Exception {
		return this.executeRule(action, this.cached);
	}

	public List<FormFieldItem> getItems() {
		return this.items;
	}

	/**
	 * One name gives that item's value or null. Several names give a composite of each value's
	 * string form, with null for names not added.
	 */
	public Object getValue(String[] fields) {

		if (fields.length == 1) {
			FormFieldItem item = (FormFieldItem) map.get(fields[0]);

			if (item != null) {
				return item.value;
			}

			return null;

		} else {
			String[] newValues = new String[fields.length];

			FormFieldItem item;
			for (int i = 0; i < fields.length; i++) {

				item = (FormFieldItem) map.get(fields[i]);

				if (item != null) {
					newValues[i] = item.value.toString();
				} else {
					newValues[i] = null;
				}
			}

			return Functions.createCompositeValue(fields, newValues);
		}

	}

	/**
	 * Runs the first server-side rule among the action's rule-execution entries (code 12) and
	 * returns its result; rules judged to be JavaScript are skipped.
	 */
	public Variant executeRule(String action, boolean cached) throws Exception {
		if (!cached) {

			int i;

			WFRAction wfa;
			List<WFRAction> list = form.getActions(action);

			if (list != null) {

				for (i = 0; i < list.size(); i++) {
					wfa = list.get(i);

					// Acao de execucao de regra.
					if (wfa.getCode() == 12) {
						String ruleName = wfa.getParam(a.a(""));

						boolean js = true;

						// Dados da Regra na base de dados.
						String isjs = wfa.getParam(a.a(""));

						// An explicit "1" marks a JavaScript rule; any other non-empty value marks
						// a server rule; with no value, the JavaScript manager decides.
						if (isjs != null && isjs.length() > 0) {
							js = isjs.equals("1");
						} else {
							js = form.getSystem().getJSManager().isJSRule(ruleName);
						}

						if (!js) {
							List<String> parts;

							Variant[] variants = null;

							String sParams = wfa.getParam(a.a(""));

							WFRRuleClient client = new WFRRuleClient(form.getSystem(), 
									data, out,
									request);
							WFRRule rule = form.getSystem().getRuleManager().getRuleClass(ruleName,
									client, data.connection(), this, developmentMode);

							// Nesse ponto a regra deve estar criada para poder
							// validar os parametros passados.

							Matcher m;

							// Verifica se os parametros da regra da base de
							// dados correspondem aos da classe.
							if ((parts = Functions.stringToList(sParams, "\n", a.a(""))) != null
									&& !parts.isEmpty()) {
								// Parameters come one per line; their count must equal the rule's
								// declared parameter count, otherwise a WFRRuleException reports
								// both counts.
								if (parts.size() == rule.getMetaData().size()) {
									Object oValue;

									variants = new Variant[parts.size()];

									for (i = 0; i < parts.size(); i++) {
										// A literal line becomes the pooled Variant for its
										// captured text.
										m = LITERAL_PATTERN.matcher(parts.get(i));

										Variant value = Variant.VARIANT_NULL;

										if (m.find()) {
											value = VariantPool
													.get(m.group(1));

										} else if ((m = FIELD_NO_DBAWARE_PATTERN
												.matcher(parts.get(i)))
												.find()) {
											// Takes the record's value first; if absent, reads the
											// current request parameter named by a prefix plus the
											// component's code, then converts it to the rule's
											// declared type for position i.
											String fieldName = m.group(1);

											oValue = getValue(new String[] { fieldName });

											if (oValue == null) {
												WFRComponent com = form
														.getComponentByName(fieldName);

												HttpServletRequest request = HTMLInterface.CURRENT_REQUEST
														.get();

												if (com != null
														&& request != null) {
													oValue = request
															.getParameter(a.a("")
																	+ com.getCode());
												}
											}

											if (oValue == null) {
												value = Variant.VARIANT_NULL;
											} else {
												// Converte o valor para o tipo
												// definido na assinatura da
												// regra.
												value = new Variant(rule
														.getMetaData().get(
																i),
														oValue.toString());
											}

										} else if ((m = FIELD_PATTERN
												.matcher(parts.get(i))).find()) {
											// An auto-increment value is unwrapped to its object;
											// an empty field name leaves the argument as
											// VARIANT_NULL.
											String fieldName = m.group(1);

											if (fieldName.length() > 0) {
												oValue = getValue(new String[] { fieldName });

												if (oValue instanceof Criteria.AutoincValue) {

													value = new Variant(
															((Criteria.AutoincValue) oValue)
																	.getObject());
												} else {
													value = new Variant(oValue);
												}
											}
										}

										variants[i] = value;

									}
								} else {
									// O numero de parametros e diferente,
									// lanca mensagem de erro.
									throw new WFRRuleException(
											ExceptionMessage.ERROR_WRONG_FLOW_PARAMS,
											ruleName,
											new Object[] { ruleName,
													rule.getMetaData().size(),
													parts.size() });
								}
							} else {
								// With no parameter lines, every declared parameter gets
								// VARIANT_NULL.
								variants = new Variant[rule.getMetaData().size()];

								for (i = 0; i < variants.length; i++) {
									variants[i] = Variant.VARIANT_NULL;
								}
							}

							return rule.execute(variants);
						}
					}
				}
			}
		}

		// Reached when cached, when the action has no entries, or when none of them runs a
		// server-side rule.
		return Variant.VARIANT_NULL;
	}

	public String getSQL() {
		return SQL;
	}

	public void setSQL(String SQL) {
		this.SQL = SQL;
	}

	public String getInsertSQL() throws Exception {
		return this.data.getInsertSQL(form, rs, this);
	}

	/**
	 * Case-insensitive, because the map uses CASE_INSENSITIVE_ORDER.
	 */
	public boolean contains(String field) {
		return this.map.containsKey(field);
	}
}
