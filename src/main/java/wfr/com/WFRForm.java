package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wfr.database.DBConnection;
import wfr.rules.WFRRuleJSManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * A form of a system: its properties, its components (grouped by tab and by field), its subforms
 * and its actions. Subclasses say where the properties and the components come from.
 */
public abstract class WFRForm implements Serializable, ComponentInterface {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(WFRForm.class);

	protected WFRSystem sys;
	protected DBConnection db;
	protected int code;
	protected String codeStr;
	protected String guid;
	protected Resources resources;

	protected WebrunProperties formProperties = new WebrunProperties();
	protected Map<ComponentProperty, String> properties = new HashMap<ComponentProperty, String>();
	protected List<WFRComponent> components = new ArrayList<WFRComponent>();
	protected List<WFRComponent> invisibleComponents = new ArrayList<WFRComponent>();
	protected Map<String, List<WFRAction>> actions = new HashMap<String, List<WFRAction>>();
	protected List<String> errors = new ArrayList<String>();
	protected List<WFRForm> subForms;
	protected List<WFRMetaData> primaryKeys;
	protected WFRRuleJSManager ruleJSManager;
	protected boolean logable;
	protected boolean managerOnly;
	protected boolean rootManagerOnly;
	protected boolean mustRedoAccess;

	protected WFRForm() {
	}

	public WFRForm(WFRSystem sys, DBConnection db, int code) throws Exception {
		this.sys = sys;
		this.db = db;
		this.code = code;
		this.codeStr = String.valueOf(code);
		this.resources = sys.getResources();
		load();
	}

	/** Reads the properties and the components through the subclass. */
	protected void load() throws Exception {
		WebrunProperties props = createFormProperties();
		if (props != null) {
			formProperties = props;
			for (String key : props.keySey()) {
				ComponentProperty property = ComponentProperty.getByDescription(key);
				if (property != null)
					properties.put(property, props.getString(key));
			}
		}
		if (guid == null)
			guid = codeStr;
		List<WFRComponent> list = createComponentsList();
		if (list != null)
			components = list;
	}

	protected abstract WebrunProperties createFormProperties() throws Exception;

	protected abstract List<WFRComponent> createComponentsList() throws Exception;

	public abstract void updateLog(boolean insert, DBConnection db) throws Exception;

	public int getCode() {
		return code;
	}

	public String getCodeStr() {
		return codeStr;
	}

	public String getGuid() {
		return guid;
	}

	public WFRSystem getSystem() {
		return sys;
	}

	public WFRForm getForm() {
		return this;
	}

	public String getProperty(ComponentProperty property) {
		String value = properties.get(property);
		return value == null ? "" : value;
	}

	public void setProperty(ComponentProperty property, String value) {
		properties.put(property, value);
	}

	public void setDescription(String description) {
		setProperty(ComponentProperty.DESCRICAO, description);
	}

	public WebrunProperties getFormProperties() {
		return formProperties;
	}

	protected int toInt(ComponentProperty property) {
		return Functions.isNumeric(getProperty(property).trim()) ? Integer.parseInt(getProperty(property).trim()) : 0;
	}

	public String getDescription() {
		return getProperty(ComponentProperty.DESCRICAO);
	}

	public String getSQL() {
		return getProperty(ComponentProperty.SQL);
	}

	public String getTable() {
		return getProperty(ComponentProperty.TABELA);
	}

	public int getWidth() {
		return toInt(ComponentProperty.TAMANHO);
	}

	public int getHeight() {
		return toInt(ComponentProperty.ALTURA);
	}

	public int getX() {
		return toInt(ComponentProperty.POSICAO_X);
	}

	public int getY() {
		return toInt(ComponentProperty.POSICAO_Y);
	}

	public String getColor() {
		String color = getProperty(ComponentProperty.COR);
		return color.length() == 0 ? null : WFRAppearance.getColor(color);
	}

	public int getReportCode() {
		return toInt(ComponentProperty.CODIGO_FORM);
	}

	/** The connection of the form: the sub-connection its data source names, or the one given. */
	public DBConnection getConnection(DBConnection db) {
		return db.getDBConnection(getProperty(ComponentProperty.FONTEDEDADOS));
	}

	public boolean isSystemMainForm() {
		return sys.getForm() == this;
	}

	/* ------------------------------------------------------------ components */

	public List<WFRComponent> getOwnComponents() {
		return components;
	}

	public List<WFRComponent> getAllComponents() {
		List<WFRComponent> all = new ArrayList<WFRComponent>(components);
		all.addAll(invisibleComponents);
		return all;
	}

	public Map<String, WFRComponent> getComponents() {
		Map<String, WFRComponent> map = new LinkedHashMap<String, WFRComponent>();
		for (WFRComponent c : components)
			map.put(c.getCodeStr(), c);
		return map;
	}

	/** Adds a component to the form; its own tab places it. */
	public void addComponent(WFRComponent component, String tab) {
		component.defineParentForm(this);
		components.add(component);
	}

	/** Settles the form once its components are in: their parameters, and the subforms read anew. */
	public void processForm() {
		for (WFRComponent c : components)
			c.findParameters();
		subForms = null;
	}

	/** Marks each component on whose field the parameters of another component depend. */
	public void checkDependences() {
		for (WFRComponent c : getAllComponents())
			for (String parameter : c.getParameters())
				for (WFRComponent d : getComponentsByField2(parameter))
					d.setDependence(true);
	}

	public void addInvisibleComponent(WFRComponent component) {
		invisibleComponents.add(component);
	}

	public WFRComponent getComponent(String code) {
		for (WFRComponent c : getAllComponents())
			if (c.getCodeStr().equals(code) || c.getName().equalsIgnoreCase(code))
				return c;
		return null;
	}

	public WFRComponent getComponentByName(String name) {
		for (WFRComponent c : getAllComponents())
			if (c.getName().equalsIgnoreCase(name))
				return c;
		return null;
	}

	/** This form, when the code is empty or its own, or else the system's form of that code. */
	private WFRForm formOf(String formCode) throws Exception {
		if (formCode == null || formCode.length() == 0 || formCode.equals(codeStr) || formCode.equals(guid))
			return this;
		return sys.getForm(formCode, db);
	}

	/** The component of that name on the form of that code (this form or one of its subforms). */
	public WFRComponent getComponentByName(String name, String formCode) throws Exception {
		return formOf(formCode).getComponentByName(name);
	}

	/** The components bound to the field, or null when there is none. */
	public List<WFRComponent> getComponentsByField(String field) {
		List<WFRComponent> list = getComponentsByField2(field);
		return list.isEmpty() ? null : list;
	}

	/** The components bound to the field on the form of that code, or null when there is none. */
	public List<WFRComponent> getComponentsByField(String field, String formCode) throws Exception {
		return formOf(formCode).getComponentsByField(field);
	}

	/** The components bound to the field (an empty list when there is none). */
	public List<WFRComponent> getComponentsByField2(String field) {
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		if (field == null)
			return list;
		for (WFRComponent c : getAllComponents())
			for (String f : c.getFields())
				if (f.equalsIgnoreCase(field)) {
					list.add(c);
					break;
				}
		return list;
	}

	/** The components grouped under their field and the form's code. */
	public Map<String, List<WFRComponent>> getComponentsGroupByField2() {
		Map<String, List<WFRComponent>> map = new HashMap<String, List<WFRComponent>>();
		for (WFRComponent c : getAllComponents()) {
			String key = c.getField() + code;
			if (!map.containsKey(key))
				map.put(key, new ArrayList<WFRComponent>());
			map.get(key).add(c);
		}
		return map;
	}

	/** The visible components bound to a field of the form's data. */
	public List<WFRComponent> getMainComponents() {
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		for (WFRComponent c : components)
			if (c.isDBAware() && !c.hasFormReference())
				list.add(c);
		return list;
	}

	/** The image components bound to a field of the form's data. */
	public List<WFRComponent> getMainImages() {
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		for (WFRComponent c : getMainComponents())
			if (c.getType() == HTMLElement.IMAGE)
				list.add(c);
		return list;
	}

	public List<WFRComponent> getSearchFields() {
		return getMainComponents();
	}

	public List<WFRComponent> getGridFields() {
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		for (WFRComponent c : getMainComponents())
			if (c.isVisible())
				list.add(c);
		return list;
	}

	public Map<String, String> getDefaultValues() {
		Map<String, String> values = new HashMap<String, String>();
		for (WFRComponent c : components) {
			String value = c.getProperty(ComponentProperty.VALORES);
			if (value.length() > 0)
				values.put(c.getField(), value);
		}
		return values;
	}

	public List<String> getFieldsToUpdate() {
		List<String> fields = new ArrayList<String>();
		for (WFRComponent c : getMainComponents())
			if (!c.isReadOnly())
				fields.add(c.getField());
		return fields;
	}

	/** The primary keys of the form's data: the key columns of its table, read once from the database. */
	public List<WFRMetaData> getPrimaryKeys() throws Exception {
		if (primaryKeys == null) {
			List<WFRMetaData> keys = new ArrayList<WFRMetaData>();
			ResultSet rs = null;
			try {
				rs = getConnection(db).getConnection().getMetaData().getPrimaryKeys(null, null, getTable());
				while (rs.next())
					keys.add(new WFRMetaData(rs.getString("COLUMN_NAME"), rs.getString("COLUMN_NAME"), 0, getSQL(), null));
			}
			finally {
				DBConnection.close(rs);
			}
			primaryKeys = keys;
		}
		return primaryKeys;
	}

	public int getComponentsMinAreaWidth() {
		int width = 0;
		for (WFRComponent c : components)
			width = Math.max(width, c.getX() + c.getWidth());
		return width;
	}

	public int getComponentsMinAreaHeight() {
		int height = 0;
		for (WFRComponent c : components)
			height = Math.max(height, c.getY() + c.getHeight());
		return height;
	}

	/** The tabs of the form, in their order, each with its components. */
	public List<WFRTab> getSortedtabs() {
		Map<Integer, WFRTab> tabs = new HashMap<Integer, WFRTab>();
		String[] names = getProperty(ComponentProperty.ABAS).split(",");
		for (WFRComponent c : components) {
			int tab = c.getTab();
			if (!tabs.containsKey(tab)) {
				String name = tab > 0 && tab <= names.length ? names[tab - 1].trim() : String.valueOf(tab);
				tabs.put(tab, new WFRTab(tab + "|" + name, resources));
			}
			tabs.get(tab).addComponent(c);
		}
		List<WFRTab> list = new ArrayList<WFRTab>(tabs.values());
		Collections.sort(list);
		return list;
	}

	/* ------------------------------------------------------------ subforms */

	/** The forms that components of this form open inside it. */
	public List<WFRForm> getSubForms() throws Exception {
		if (subForms == null) {
			List<WFRForm> list = new ArrayList<WFRForm>();
			for (WFRComponent c : components)
				if (c.hasFormReference())
					list.add(sys.getForm(c.getProperty(ComponentProperty.CODIGO_FORM), db));
			subForms = list;
		}
		return subForms;
	}

	public List<WFRForm> getRecursiveSubForms() throws Exception {
		List<WFRForm> list = new ArrayList<WFRForm>();
		for (WFRForm f : getSubForms())
			if (f != this && !list.contains(f)) {
				list.add(f);
				for (WFRForm s : f.getRecursiveSubForms())
					if (!list.contains(s))
						list.add(s);
			}
		return list;
	}

	/** The forms that the grids (components of type G) of this form and of its subforms show, each once. */
	public List<WFRForm> getRecursiveDistinctGrids() throws Exception {
		List<WFRForm> forms = new ArrayList<WFRForm>(getRecursiveSubForms());
		forms.add(0, this);
		List<WFRForm> list = new ArrayList<WFRForm>();
		for (WFRForm f : forms)
			for (WFRComponent c : f.getOwnComponents())
				if (c.getType() == HTMLElement.GRID && c.hasFormReference()) {
					WFRForm grid = sys.getForm(c.getProperty(ComponentProperty.CODIGO_FORM), db);
					if (!list.contains(grid))
						list.add(grid);
				}
		return list;
	}

	/* ------------------------------------------------------------ actions and access */

	public List<WFRAction> getActions(String event) {
		List<WFRAction> list = actions.get(event);
		return list == null ? new ArrayList<WFRAction>() : list;
	}

	public Map<String, List<WFRAction>> getAllActions() {
		return actions;
	}

	public List<String> getErrors() {
		return errors;
	}

	public WFRRuleJSManager getRuleJSManager() {
		return ruleJSManager;
	}

	public void createJSManager() throws Exception {
		ruleJSManager = new WFRRuleJSManager(sys, this);
	}

	public boolean getLogable() {
		return logable;
	}

	/** Sets the form's log, and that of its subforms when asked, and writes it through the subclass. */
	public void setLogable(boolean logable, boolean withSubForms, DBConnection db) throws Exception {
		this.logable = logable;
		updateLog(logable, db);
		if (withSubForms)
			for (WFRForm f : getRecursiveSubForms())
				f.setLogable(logable, false, db);
	}

	public boolean onlyManager() {
		return managerOnly;
	}

	public void setOnlyManager(boolean managerOnly) {
		this.managerOnly = managerOnly;
	}

	public boolean onlyRootManager() {
		return rootManagerOnly;
	}

	/** Whether the access of the form must be read again (once, after it was asked for). */
	public boolean redoAccess() {
		boolean redo = mustRedoAccess;
		mustRedoAccess = false;
		return redo;
	}

	/* ------------------------------------------------------------ buttons of the navigation bar */

	/** A read-only form shows no button that changes its data. */
	private boolean editable() {
		return !getProperty(ComponentProperty.APENAS_LEITURA).equalsIgnoreCase("true");
	}

	public boolean getIMGInclude() {
		return editable();
	}

	public boolean getIMGAlter() {
		return editable();
	}

	public boolean getIMGDelete() {
		return editable();
	}

	public boolean getIMGSave() {
		return editable();
	}

	public boolean getIMGCancel() {
		return editable();
	}

	public boolean getIMGUpdate() {
		return true;
	}

	public boolean getIMGFirst() {
		return true;
	}

	public boolean getIMGPrevious() {
		return true;
	}

	public boolean getIMGNext() {
		return true;
	}

	public boolean getIMGLast() {
		return true;
	}

	public boolean getIMGPrint() {
		return getReportCode() > 0;
	}

	public boolean getIMGHelp() {
		return true;
	}

	public boolean getIMGExit() {
		return true;
	}
}
