/*
 * Models one form component whose settings are held as a map from ComponentProperty to strings and
 * read through getProperty and toInt. A component is built in one of three ways: from the database
 * by component and form code, from a supplied property map, or as a hidden, field-only component
 * of type 'Z'. The create method takes the parent form's data source, loads the image, and turns
 * the raw properties into typed ones while it collects parameter names. Actions are grouped per
 * event mask in a case-insensitive map, and SQL column metadata is built lazily and cached. Two
 * static counters, shared by all instances, hand out generated codes and names.
 */
package wfr.com;

import java.io.IOException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRComponent implements Cloneable, Serializable, ComponentInterface {
	private static final long serialVersionUID = -2926302044046636030L;

	protected WFRAppearance.WFRFont font;

	/**
	 * Shared immutable empty map, so a component built with it cannot have actions added through
	 * addEvent.
	 */
	public static final Map<String, List<WFRAction>> EMPTY_ACTIONS = Collections
			.emptyMap();

	protected WFRForm form;

	protected DBConnection db;

	protected WFRField[] fields;

	protected WFRMetaData[] metadatas;

	protected boolean cript = false;

	protected boolean required;

	public boolean visible = true;
	protected boolean ro;

	protected WFRImage image;

	protected char type;

	protected WebrunProperties componentProperties;

	/**
	 * Keyed by event mask and case-insensitive, so differently cased masks share one action list.
	 */
	protected Map<String, List<WFRAction>> actions = new TreeMap<String, List<WFRAction>>(
			String.CASE_INSENSITIVE_ORDER);

	protected String tables[];

	private static Logger logger = Logger.getLogger(WFRComponent.class);

	/**
	 * Gathers the dependent fields of every action registered through addEvent, duplicates
	 * included; canChange consults it.
	 */
	protected ArrayList<String> dependentFields = new ArrayListCI<String>();

	protected boolean hasDependence = false;

	/**
	 * Parameter names gathered from the SQL and parameter properties; create replaces it with a
	 * new list before filling it.
	 */
	protected ArrayList<String> parameters = new ArrayListCI<String>();

	/**
	 * Null until createSQLMetaData runs; keys are upper-cased column names.
	 */
	protected Map<String, WFRMetaData> SQLMetaData;

	protected boolean onlyRootManager;

	protected boolean onlyManager;

	protected String color = "";

	protected int code;

	protected int formCode;

	protected String name = null;

	protected boolean hidden;

	/**
	 * Offsets added to the X and Y position properties; every constructor that sets them starts
	 * them at zero.
	 */
	protected int top, left;

	protected int tab = 1;

	/**
	 * Data source of the parent form, returned by getProperty when the component's own data source
	 * property is blank.
	 */
	protected String formConnectionProperty = "";

	/**
	 * An explicit size property wins even when it is 0; only a missing or empty one (toInt yields
	 * -1) falls back to summing the metadata grid widths, e.g. widths 120 and 80 give 200, or 0
	 * when there is no metadata.
	 */
	public int getWidth() {
		int largura = 0;

		largura = toInt(ComponentProperty.TAMANHO, -1);

		if (largura == -1) {
			if (metadatas != null) {
				largura = 0;
				for (WFRMetaData metaData : metadatas) {
					largura += metaData.getGridWidth();
				}
			} else {
				largura = 0;
			}
		}
		return largura;
	}

	public int getHeight() {
		return toInt(ComponentProperty.ALTURA);

	}

	/**
	 * String.split always returns at least one element, so index 0 exists; a blank field property
	 * yields a single empty string and therefore false.
	 */
	public boolean isDBAware() {

		return getFields()[0].length() > 0;

	}

	public boolean isReadOnly() {
		return getProperty(ComponentProperty.APENAS_LEITURA).trim()
				.compareToIgnoreCase(a.a("")) == 0 || ro;
	}

	public void setReadOnly(boolean value) {
		ro = value;
	}

	public boolean isEnabled() {
		String val = getProperty(ComponentProperty.HABILITADO).trim()
				.toLowerCase();
		if (val.length() == 0) {
			return true;
		} else {
			return (val.equals(""));
		}
	}

	/**
	 * The position property is read with a default of 0, so a missing X gives just the left
	 * offset.
	 */
	public int getX() {
		return toInt(ComponentProperty.POSICAO_X) + left;
	}

	public int getY() {
		return toInt(ComponentProperty.POSICAO_Y) + top;
	}

	public boolean getHidden() {
		return hidden;
	}

	public boolean isVisible() {
		String val = getProperty(ComponentProperty.VISIVEL).trim().toLowerCase();
		if (val.length() == 0) {
			return true;
		} else {
			return (val.equals(""));
		}
	}

	public WFRComponent() {

	}


	/**
	 * Builds from supplied properties with a fresh case-insensitive action map; the form field is
	 * not set on this path.
	 */
	public WFRComponent(DBConnection db, WFRForm parent, WebrunProperties props)
			throws Exception {
		create(db, parent, props, new TreeMap<String, List<WFRAction>>(
				String.CASE_INSENSITIVE_ORDER));
	}

	/**
	 * Shared setup for the property-based constructors; it resets offsets and flags, so callers
	 * that need hidden set must do so afterwards.
	 */
	protected void create(DBConnection db, WFRForm parent,
			WebrunProperties props, Map<String, List<WFRAction>> actions)
			throws Exception {

		this.db = db;

		top = 0;
		left = 0;

		ro = false;
		hidden = false;

		// Captured now because getProperty falls back to it for the data source property.
		formConnectionProperty = parent
				.getProperty(ComponentProperty.FONTEDEDADOS);

		image = new WFRImage(parent.getSystem(), db, props
				.getInt(a.a("")));

		// Starts from an empty list so parameters found by createProperties are not added to an
		// earlier list.
		parameters = new ArrayList<String>();

		componentProperties = props;

		// Converts the raw properties first; the action map is assigned only after this.
		createProperties(props);

		this.actions = actions;
	}

	public WFRComponent(WFRForm parent, Map<ComponentProperty, String> properties, char type)
			throws Exception {


		// Field initializers have already run, so this replaces the default map with the caller's
		// map, which may be null; setProperty handles that case.
		this.properties = properties;

		formConnectionProperty = parent.getProperty(ComponentProperty.FONTEDEDADOS);

		top = 0;
		left = 0;

		ro = false;

		// The generated code doubles as the form code for a component with no database record.
		formCode = getGenCode();

		code = formCode;

		form = parent;

		image = null;

		this.type = type;

	}

	/**
	 * code, formCode and db must be set before the two loaders below, because both queries bind
	 * code and formCode.
	 */
	public WFRComponent(DBConnection db, WFRForm ctx, int componentId,
			char componentType) throws Exception {
		this.code = componentId;

		this.type = componentType;

		this.formCode = ctx.getCode();
		this.db = db;
		this.form = ctx;

		WebrunProperties props = createComponentProperties();

		create(db, ctx, props, createComponentActions());
	}

	/**
	 * Runs one parameterized query keyed by code and formCode; each row adds a trimmed name and
	 * its value, and the result set is closed even when reading fails.
	 */
	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties properties = new WebrunProperties();

		ResultSet rs = null;

		try {
			rs = db
					.getResultSetParameterized(
							a.a(""),
							code, formCode);

			while (rs.next()) {
				properties.put(rs.getString(a.a("")).trim(), rs
						.getString(a.a("")));
			}
		} finally {
			DBConnection.close(rs);
		}

		return properties;
	}

	/**
	 * For each action row this runs a nested query for the action's parameters; rule actions need
	 * a third lookup. Actions are stored through addEvent in this.actions, the field's initial
	 * case-insensitive map, and that same map is returned so create assigns it back to itself.
	 */
	protected Map<String, List<WFRAction>> createComponentActions() throws Exception {

		ResultSet rs = null;
		try {

			rs = db
					.getResultSetParameterized(
							a.a(""),
							code, formCode);

			while (rs.next()) {

				WebrunProperties actionProps = new WebrunProperties();

				ResultSet rsParameters = null;
				try {

					// Binds values from the current action row together with formCode and code;
					// this result set is closed before moving on to the next action.
					rsParameters = db
							.getResultSetParameterized(
									a.a(""),
									rs.getInt(a.a("")), formCode,
									code, rs.getString(a
											.a("")));

					while (rsParameters.next()) {
						actionProps.put(rsParameters.getString(a.a("")), rsParameters
								.getString(a.a("")));
					}
				} finally {
					DBConnection.close(rsParameters);
				}

				// Only rule-execution actions can be rejected: when the rule lookup returns no row
				// the action is skipped and not registered.
				boolean ok = true;
				if (ActionType.getByCode(rs.getInt(a.a(""))) == ActionType.EXECUTE_RULE) {
					ResultSet rsRule = null;
					try {
						rsRule = db
								.getResultSetParameterized(
										a.a(""),
										actionProps.getString(a
												.a("")));

						// One extra property taken from the matching rule row is added to the
						// action's parameters.
						if (rsRule.next()) {
							actionProps
									.put(a.a(""), rsRule
											.getString(a
													.a("")));
						} else {
							ok = false;
						}
					} finally {
						DBConnection.close(rsRule);
					}
				}

				if (ok) {
					WFRAction action = new WFRAction(ActionType.getByCode(rs
							.getInt(a.a("")))
							, rs.getString(a.a("")), actionProps);

					addEvent(rs.getString(a.a("")), action);
				}
			}
		} finally {
			DBConnection.close(rs);
		}

		return actions;
	}

	/**
	 * Builds a synthetic component for a bare field, with a generated code and the field name as
	 * both its field and name properties.
	 */
	public WFRComponent(String fieldName, WFRForm ctx) throws Exception {

		WebrunProperties properties = new WebrunProperties();

		code = WFRComponent.getGenCode();

		type = 'Z';

		form = ctx;
		formCode = form.getCode();

		properties.put(ComponentProperty.CAMPO.getDescription(), fieldName);
		properties.put(ComponentProperty.NOME.getDescription(), fieldName);

		// Passes the db field, which this constructor has not assigned, and the shared empty
		// action map.
		create(db, ctx, properties, EMPTY_ACTIONS);

		// Set after create, because create resets hidden to false.
		hidden = true;
	}

	public void defineParentForm(WFRForm parent) {
		formConnectionProperty = parent.getProperty(ComponentProperty.FONTEDEDADOS);
	}

	public String getField() {
		if (getFields().length > 0) {
			return getFields()[0];
		} else {
			return "";
		}
	}

	public WFRMetaData[] getMetaDatas() {
		return metadatas;
	}

	public void setMetaDatas(WFRMetaData[] metaDatas) {
		metadatas = metaDatas;
	}


	/**
	 * Appends the action to the list for its mask, creating the list on first use, so actions keep
	 * their registration order.
	 */
	public void addEvent(String mask, WFRAction action) {

		List<WFRAction> lActions = actions.get(mask);

		if (lActions == null) {
			lActions = new ArrayList<WFRAction>();
			actions.put(mask, lActions);
		}

		lActions.add(action);

		// Dependent fields are added without removing duplicates; trimToSize only shrinks the
		// list's storage.
		dependentFields.addAll(action.getDependentFields());

		dependentFields.trimToSize();
	}

	public List<WFRAction> getActions(String mask) {
		return actions.get(mask);
	}

	public Map<String, List<WFRAction>> getAllActions() {
		return actions;
	}

	public int getTab() {
		return tab;
	}

	public void setTab(int iTab) {
		tab = iTab;
	}

	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * Replaces the parameter list with those found in the SQL text alone, dropping any taken from
	 * the parameter properties.
	 */
	public void findParameters() {
		parameters = (ArrayList) WFRData.getParams(getProperty(ComponentProperty.SQL));
	}

	/**
	 * Builds a component of the given type with an empty property map.
	 */
	public static WFRComponent getComponent(WFRForm ctx, char type)
			throws Exception {

		Map properties = new HashMap<String, String>();
		return new WFRComponent(ctx, properties, type);

	}

	public WFRField[] getDataFields() {
		return fields;
	}

	public void setDataFields(WFRField[] dataFields) {
		fields = dataFields;
	}

	public WFRField getDataField() {
		if (fields == null || fields.length <= 0) {
			return null;
		} else {
			return fields[0];
		}
	}

	public String[] getTables() {
		return tables;
	}

	public String getColor() {
		return color;
	}

	/**
	 * Missing properties read as an empty string, except the data source, which falls back to the
	 * parent form's value when missing or blank.
	 */
	public String getProperty(ComponentProperty property) {

		if (property == ComponentProperty.FONTEDEDADOS) {
			String propertyValue = properties.get(property);

			if (propertyValue == null || propertyValue.trim().length() == 0
					|| propertyValue.trim().equalsIgnoreCase(""))
				return formConnectionProperty;
			else {
				return propertyValue;
			}
		} else {
			String aux = properties.get(property);
			return aux != null ? aux : "";
		}
	}

	/**
	 * The map is created here when a constructor left it null.
	 */
	public void setProperty(ComponentProperty property, String value) {
		if (properties == null) {
			properties = new HashMap<ComponentProperty, String>();
		}
		properties.put(property, value);
	}

	/**
	 * Trims before parsing, so " 12 " gives 12; blank gives 0 and non-numeric text throws
	 * NumberFormatException.
	 */
	public int getPropertyAsInt(ComponentProperty property) {
		int ret = 0;
		if (getProperty(property).trim().length() > 0) {
			ret = Integer.parseInt(getProperty(property).trim());
		}

		return ret;
	}

	public boolean getPropertyAsBool(ComponentProperty property) {
		return getProperty(property).trim().equalsIgnoreCase("");
	}

	public String[] getFields() {

		return getProperty(ComponentProperty.CAMPO).split(a.a(""));
	}


	/**
	 * Static and shared by every instance; the first generated code is 90000001.
	 */
	private static int maxCode = 90000000;

	/**
	 * Synchronized so that concurrent callers never receive the same code.
	 */
	protected static synchronized int getGenCode() {
		return ++maxCode;
	}

	/**
	 * Separate counter used only for generated names; the first value is 1.
	 */
	private static int maxNameCode = 0;

	protected static synchronized int getGenNameCode() {
		return ++maxNameCode;
	}


	public boolean isCrypt() {
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim()
				.equalsIgnoreCase("");
	}

	public boolean isPassword() {
		return cript || getProperty(ComponentProperty.CRIPTOGRAFADO).trim()
				.equalsIgnoreCase("")|| getProperty(ComponentProperty.SENHA).trim()
				.equalsIgnoreCase("");
	}

	/**
	 * The per-form list in the user's tabable map is loaded on first use, or again when it is
	 * empty, and then cached; the component is not tabable when that list contains an entry equal
	 * to a WFRTabableField carrying this component's code.
	 */
	public Boolean isTabable(HTMLInterface user) {
		Boolean isTabable = true;
		ArrayList list = (ArrayList) user.getTabableFieldMap().get(
				getForm().getCodeStr());

		if (list != null) {
			list.trimToSize();
		}
		try {
			if (list == null || list.isEmpty()) {
				list = new ArrayList();
				WFRTabable tab = new WFRTabable(user.getUser());
				tab.loadTabableFieldMap(list, getForm().getCodeStr(), getForm()
						.getSystem().getCode());
				user.getTabableFieldMap()
						.put(getForm().getCodeStr(), list);
			}
			WFRTabableField o = new WFRTabableField();
			o.setCodigo(getCodeStr());

			isTabable = list.contains(o) ? false : true;
		} catch (IOException e) {
			logger.error(user.getUser(), getForm().getSystem().getCode(), e
					.getMessage(), e);
		}
		return isTabable;
	}

	public void setTables(String[] tables1) {
		tables = tables1;
	}

	public int getCode() {
		return code;
	}

	public void setRequired(boolean b) {
		required = b;
	}

	public boolean isRequired() {
		return required;
	}

	public int getSQLTypeProperty() {

		return toInt(ComponentProperty.TIPO_SQL, 0);
	}

	/**
	 * Matches the field name exactly and case-sensitively; when none matches it falls back to the
	 * first field, or null when there are none.
	 */
	public WFRField getDataField(String fieldTab) {
		for (WFRField f : fields) {
			if (f.getField().equals(fieldTab))
				return f;
		}
		return getDataField();
	}


	public char getType() {
		return type;
	}

	/**
	 * Keys are upper-cased, so lookup ignores case; call createSQLMetaData first, as the map is
	 * null before that.
	 */
	public WFRMetaData getSQLMetaData(String key) {
		return SQLMetaData.get(key.toUpperCase());
	}

	public boolean containsSQLMetaData(String key) {
		return SQLMetaData != null && SQLMetaData.containsKey(key.toUpperCase());
	}

	public WebrunProperties getComponentProperties() {
		return componentProperties;
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the arrays, maps and lists of the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean hasFormReference() {
		return getProperty(ComponentProperty.CODIGO_FORM).length() != 0
				&& !getProperty(ComponentProperty.CODIGO_FORM).equals("");
	}


	/**
	 * The description is passed through Functions.translate with the form's application resources,
	 * so form must be set.
	 */
	public String getDescription() {
		String str = getProperty(ComponentProperty.DESCRICAO);
		return Functions.translate(str, form, form.getSystem()
				.getApplicationResources());
	}

	public String getDescriptionPrincipal() {
		String str = getProperty(ComponentProperty.DESCRICAO_PRINCIPAL);
		return Functions.translate(str, form, form.getSystem()
				.getApplicationResources());
	}

	public String getDescriptionSelecionados() {
		String str = getProperty(ComponentProperty.DESCRICAO_SELECIONADOS);
		return Functions.translate(str, form, form.getSystem()
				.getApplicationResources());
	}

	public boolean getDependence() {
		return hasDependence;

	}

	public void setDependence(boolean valor) {
		hasDependence = valor;
	}

	/**
	 * True when the name is in the collected dependent fields or matches any of this component's
	 * own fields ignoring case, e.g. field "ID" and argument "id"; type 'Z' components always
	 * return false.
	 */
	public boolean canChange(String dependentField) {
		boolean isDependence = dependentFields.contains(dependentField);
		for (String coluna : getFields()) {
			isDependence = isDependence
					|| coluna.equalsIgnoreCase(dependentField);
		}
		return !(type == 'Z') && isDependence;
	}

	public List<String> getDependentFields() {
		return dependentFields;
	}

	public WFRForm getForm() {
		return form;
	}

	protected int toInt(ComponentProperty property) {
		return toInt(property, 0);
	}

	/**
	 * The value is not trimmed; missing or empty gives def, while " 5" or "abc" throws
	 * NumberFormatException.
	 */
	protected int toInt(ComponentProperty property, int def) {
		int ret = -1;
		String aux = properties.get(property);
		if (aux == null) {
			ret = def;
		} else {
			if (aux.length() == 0) {
				ret = def;
			} else
				ret = Integer.parseInt(aux);
		}
		return ret;
	}


	protected Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();

	/**
	 * Computed once and cached; with an empty name property it becomes a fixed prefix plus the
	 * next name counter, so each unnamed component gets a distinct name.
	 */
	public String getName() {
		if (name == null) {
			name = getProperty(ComponentProperty.NOME);

			if (name.length() == 0) {
				name = a.a("") + getGenNameCode();
			}
		}
		return name;
	}

	public String getCodeStr() {
		return String.valueOf(code);
	}

	/**
	 * Copies only the keys that ComponentProperty recognizes and ignores the rest, deriving the
	 * parameters, font, colour and access flags along the way.
	 */
	private void createProperties(WebrunProperties props) throws Exception {
		Iterator i;

		for (i = props.keySey().iterator(); i.hasNext();) {
			String key = (String) i.next();
			ComponentProperty property;
			
			if ( ( property = ComponentProperty.getByDescription(key) ) != null ) {

				properties.put(property, props.getString(key));

				// The SQL key replaces the parameter list, while the two keys below add to it.
				if (key.equalsIgnoreCase("SQL")) {
					parameters = (ArrayList) WFRData
							.getParams(props.getString(key));
				}

				if (key.equalsIgnoreCase(a.a(""))) {
					parameters.addAll(WFRData.getParams(props
							.getString(key)));
				}

				if (key.equalsIgnoreCase(a.a(""))) {
					parameters.addAll(WFRData.getParams(props.getString(key)));
				}

				if (key.equalsIgnoreCase(a.a(""))) {

					font = WFRAppearance.getFont(props.getString(
							key));

					// A font with the given face and size values, an empty colour and no bold,
					// italic, strikeout or underline is dropped, so getFont returns null.
					if (font != null
							&& font.FONT.length() > 0 && font.FONT
									.equals(a.a(""))
							&& font.SIZE.length() > 0 && font.SIZE
									.equals(a.a(""))
							&& font.COLOR != null
							&& (font.COLOR.length() == 0)
							&& (!font.BOLD && !font.ITALIC && !font.STRIKEOUT && !font.UNDERLINE)) {
						font = null;
					}

				}

				if (key.equalsIgnoreCase(ComponentProperty.COR.getDescription())) {
					color = WFRAppearance.getColor(props.getString(key));

					// An empty colour becomes null, so callers see null and not an empty string.
					if (color != null && color.length() == 0) {
						color = null;
					}
				}

				// The encryption and manager-only flags are taken from text found inside the type
				// property.
				if (key.equalsIgnoreCase(ComponentProperty.TIPO.getDescription())) {
					if (props.getString(key) != null
							&& props.getString(key).startsWith("")) {

						cript = props.getString(key).contains(a.a(""));

						onlyRootManager = props.getString(key).contains(a
								.a(""));

						onlyManager = props.getString(key).contains(a.a(""));
					}
				}
			}

		}
		// Runs after the loop so that parameters from the three parameter properties are appended
		// last.
		findMoreParameters();

	}

	public boolean onlyRootManager() {
		return onlyRootManager;
	}

	public boolean onlyManager() {
		return onlyManager;
	}

	public void setOnlyManager( boolean managerOnly ) {
		onlyManager = managerOnly;
	}

	public void setOnlyRootManager( boolean rootManagerOnly ) {
		onlyRootManager = rootManagerOnly;
	}

	/**
	 * Each of the three parameter properties is split on newlines into a map; every value is cut
	 * to the text after the first marker, when the marker is present, and appended, duplicates
	 * included.
	 */
	protected void findMoreParameters() {
		if (getProperty(ComponentProperty.PARAMETROS).length() > 0) {
			Map params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS),
					"\n", "");

			Object values[] = params.values().toArray();

			for (int i = 0; i < values.length; i++) {
				String aux = (String) values[i];

				if (aux.indexOf(a.a("")) != -1) {
					aux = aux.substring(aux.indexOf(a.a("")) + 1);
				}

				parameters.add(aux);
			}
		}

		if (getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0) {
			Map params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_PRINCIPAL),
					"\n", "");

			Object values[] = params.values().toArray();

			for (int i = 0; i < values.length; i++) {
				String aux = (String) values[i];
				if (aux.indexOf(a.a("")) != -1) {
					aux = aux.substring(aux.indexOf(a.a("")) + 1);
				}

				parameters.add(aux);
			}
		}

		if (getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0) {
			Map params = Functions.stringToMap(getProperty(ComponentProperty.PARAMETROS_SELECIONADOS),
					"\n", "");

			Object values[] = params.values().toArray();

			for (int i = 0; i < values.length; i++) {
				String aux = (String) values[i];
				if (aux.indexOf(a.a("")) != -1) {
					aux = aux.substring(aux.indexOf(a.a("")) + 1);
				}

				parameters.add(aux);
			}
		}

		parameters.trimToSize();
	}


	public WFRAppearance.WFRFont getFont() {
		return font;
	}

	/**
	 * Built once and cached. A component with no SQL gets an empty map; with SQL but a null db it
	 * returns the current null without caching, so a later call can still build it.
	 */
	public Map<String, WFRMetaData> createSQLMetaData(DBConnection db) {
		String sql = "";

		if ( SQLMetaData == null ) {
			if ( getProperty(ComponentProperty.SQL).length() == 0) {
				SQLMetaData = new TreeMap<String, WFRMetaData>(
						String.CASE_INSENSITIVE_ORDER);
			} else {
				if (db == null)
					return SQLMetaData;

				SQLMetaData = new TreeMap<String, WFRMetaData>(
						String.CASE_INSENSITIVE_ORDER);

				try {

					String connection = getProperty(ComponentProperty.FONTEDEDADOS);

					// Opens the connection named by the component's data source, which falls back
					// to the form's data source.
					db = db.getDBConnection(connection);

					sql = getProperty(ComponentProperty.SQL);

					ResultSet rs = db.getResultSet4Metadata(sql);

					try {
						for (int i = 1; i <= rs.getMetaData()
								.getColumnCount(); i++) {
							// Binary columns are left out of the metadata.
							if (WFRData.isBinary(rs, rs.getMetaData()
									.getColumnName(i))) {
								continue;
							} else {
								WFRField f;
								// With a named connection the system field is looked up under the
								// connection name joined to the table name.
								if (connection.length() > 0) {
									f = form.getSystem().getField(
											connection
													+ ""
													+ rs.getMetaData()
															.getTableName(i),
											rs.getMetaData().getColumnName(i));
								} else {
									f = form.getSystem().getField(
											rs.getMetaData().getTableName(i), rs
													.getMetaData().getColumnName(
															i));
								}

								String description = rs.getMetaData()
										.getColumnName(i);
								// Uses the dictionary description when the field is known,
								// otherwise the column name.
								if (f != null) {
									description = f.getDescription();
								}

								WFRMetaData md = new WFRMetaData(
										rs.getMetaData().getColumnName(i),
										description,
										rs.getMetaData()
												.getColumnDisplaySize(i),
										getProperty(ComponentProperty.SQL),
										rs, connection);

								md.setDataType(form.getSystem(), rs);

								SQLMetaData.put(rs.getMetaData().getColumnName(
										i).toUpperCase(), md);
							}
						}
					} finally {
						DBConnection.close(rs);
					}
				} catch (Exception e) {
					logger.info("", getForm().getSystem()
							.getCode(), sql);
					logger.error("", getForm().getSystem()
							.getCode(), e);
				}

			}
		}

		return SQLMetaData;
	}

	/**
	 * True as soon as one non-null parameter does not match Criteria.COMPONENT_PATTERN; this local
	 * variable hides the field of the same name.
	 */
	public boolean hasDBAwareParamsDependence() {
		boolean hasDependence = false;
		for (String string : getParameters()) {
			if (string == null) {
				continue;
			}
			if (!Criteria.COMPONENT_PATTERN.matcher(string).find()) {
				hasDependence = true;
				break;
			}
		}
		return hasDependence;
	}

	/**
	 * True when the field property splits into more than one field name.
	 */
	public boolean isMultipleField() {
		return getFields().length > 1;
	}


}
