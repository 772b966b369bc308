/*
 * Builds a system from database queries: menus, data dictionary, data types, the form list and
 * system properties. It also finds a component of type 'S' among the system's forms, which then
 * supplies actions, properties and the main form. Forms are cached in inherited maps by code and
 * by guid, and reports by ID and by name; loadForm, reloadForm and reloadReport replace or drop
 * these entries. createSystemProperties must run before getActions, getAllActions, getProperty or
 * getForm return anything but empty results or null. afterCreate then uses that component's form
 * to create its JS manager.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;

public class WFRDBSystem extends WFRSystem {
	private static final long serialVersionUID = -7511906668159907122L;
	/**
	 * Set by createSystemProperties; it stays null when no form of the system has a type 'S'
	 * component, and the readers below then fall back to empty results.
	 */
	protected WFRComponent systemComponent;

	private static Logger logger = Logger.getLogger(WFRSystem.class);

	public WFRDBSystem(WFREFile file) throws Exception {
		super(file);
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection dbConnection) throws Exception {
		return WFRMenu.getListMenu(dbConnection, this);
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary() throws Exception {
		// Each row becomes a map with one int and four string columns; no rows gives an empty
		// list.
		ArrayList<WebrunProperties> list = new ArrayList<WebrunProperties>();
		ResultSet rs = null;
		try {
			rs = db.getResultSet(
				a.a(""));
			while (rs.next()) {
				WebrunProperties prop = new WebrunProperties();
				prop.put(a.a(""), rs.getInt(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				list.add(prop);
			}
			list.trimToSize();
		}
		finally {
			DBConnection.close(rs);
		}
		return list;
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		// Same pattern as the data dictionary, with one int and three string columns per row.
		ArrayList<WebrunProperties> list = new ArrayList<WebrunProperties>();
		ResultSet rs = null;
		try {
			rs = db.getResultSet(
				a.a(""));
			while (rs.next()) {
				WebrunProperties prop = new WebrunProperties();
				prop.put(a.a(""), rs.getInt(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				prop.put(a.a(""), rs.getString(a.a("")));
				list.add(prop);
			}
			list.trimToSize();
		}
		finally {
			DBConnection.close(rs);
		}
		return list;
	}

	/**
	 * Loads each form whose code is in column 1 of the query for realCode and scans its own
	 * components. It returns the first one of type 'S' at once, leaving later rows unread, or null
	 * when none is found.
	 */
	protected WFRComponent createSystemComponent() throws Exception {
		WFRComponent component = null;

		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(
				a.a(""), realCode);
			while (rs.next()) {
				List<WFRComponent> components = getForm(rs.getString(1), db).getOwnComponents();
				for (int i = 0; i < components.size(); i++) {
					if (components.get(i).getType() == 'S') {
						component = components.get(i);
						return component;
					}
				}
			}
		}
		finally {
			DBConnection.close(rs);
		}
		return component;
	}

	@Override
	public List<WFRAction> getActions(String event) {
		if (systemComponent != null) {
			return systemComponent.getActions(event);
		}
		return Collections.emptyList();
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		if (systemComponent != null) {
			return systemComponent.getAllActions();
		}
		return Collections.emptyMap();
	}

	@Override
	protected WFRForm loadForm(DBConnection connection, String formCode) throws Exception {
		// The -1 is always replaced: either by the looked-up code or by the parsed one.
		int code = -1;

		// A numeric code such as "123" is parsed directly, while a non-numeric one is resolved by
		// a query; no matching row throws ERROR_FORM_CODE_NOT_FOUND.
		if (!Functions.isNumeric(formCode)) {
			ResultSet rs = null;
			try {
				rs = connection.getResultSetParameterized(
					a.a(""), formCode);
				if (rs.next()) {
					code = rs.getInt(a.a(""));
				}
				else {
					throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
				}
			}
			finally {
				DBConnection.close(rs);
			}
		}
		else {
			code = Integer.parseInt(formCode);
		}

		// The new form is registered under its numeric code string and its guid, replacing any
		// entry already held under those keys.
		WFRForm form = new WFRDBForm(this, connection, code);
		forms.put(String.valueOf(code), form);
		formsByGuid.put(form.getGuid(), form);
		return form;
	}

	@Override
	public void updateSubconection(Integer ord, String formCode, WFREFile wfreResult, Boolean force) throws Exception {
		// The property name is ord placed between two fixed strings; the in-memory component gets
		// the new value even when force is true.
		ComponentProperty property = ComponentProperty.getByDescription(a.a("") + ord + a.a(""));
		systemComponent.setProperty(property, wfreResult.getBase64WFRE());

		String fCode = formCode;
		// Only the first three characters of the form code are used, e.g. "ABC123" becomes "ABC";
		// shorter codes are used as they are.
		if (formCode.length() > 3) {
			fCode = fCode.substring(0, 3);
		}

		// With force false, the value is also persisted through a separate connection opened from
		// the system file and committed here.
		if (!force) {

			DBConnection connection = null;
			PreparedStatement connPstmt = null;
			try {
				connection = DBConnection.createConnection(getFile());
				Integer connectionCode = null;
				Integer domainToChange = null;

				ResultSet rs = connection.getResultSetParameterized(
					a.a(""), fCode);
				// Rows with a null domain are skipped. The loop stops at the first domain whose
				// lookup gives a non-null connection code, so both values are set together only by
				// the break.
				while (rs.next()) {
					domainToChange = rs.getInt(a.a(""));
					if (rs.wasNull()) {
						domainToChange = null;
						continue;
					}
					ResultSet connRs = connection.getResultSetParameterized(a.a(""), domainToChange);
					if (connRs.next()) {
						connectionCode = connRs.getInt(a.a(""));
						if (connRs.wasNull()) {
							connectionCode = null;
							continue;
						}
						// Both result sets are closed before the break; connPstmt is still null at
						// this point.
						DBConnection.close(connRs, rs);
						DBConnection.close(connPstmt);
						break;
					}
				}

				// Without a matching domain and connection, nothing is written and
				// ERROR_SUBCONNECTION_NOT_FOUND is thrown.
				if (domainToChange == null || connectionCode == null) {
					throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);
				}

				String sql = a.a("");
				connPstmt = connection.getPreparedStatement(sql);
				connPstmt.setString(1, wfreResult.getBase64WFRE());
				// Parameter 2 is built with the same pattern as the property name above, so the
				// row written matches ord.
				connPstmt.setString(2, a.a("") + ord + a.a(""));
				connPstmt.setInt(3, domainToChange);
				connPstmt.setInt(4, connectionCode);
				connPstmt.executeUpdate();
				connection.commit();

			}
			finally {
				DBConnection.close(connPstmt);
				connection.closeConnection();
			}
		}
	}

	@Override
	public WFRReport getReport(String reportCode, DBConnection connection) throws Exception {
		// The cache is looked up by code, then by name. A menu report is asked for its report with
		// the given connection; other reports are returned as cached.
		Object report = reports.get(reportCode);
		if (report == null) {
			report = reportsByName.get(reportCode);
		}
		if (report != null) {
			if (report instanceof WFRMenuReport) {
				return ((WFRMenuReport) report).getReport(connection);
			}
			return (WFRReport) report;
		}

		// Re-checked under the lock: if another thread cached reportCode meanwhile, the recursive
		// call takes the cached path instead of building it twice. A new report is stored under
		// its own ID and name.
		synchronized (this) {
			if (!reports.containsKey(reportCode)) {
				report = WFRReportFactory.getInstance(this, reportCode, connection);
				reports.put(((WFRReport) report).getID(), report);
				reportsByName.put(((WFRReport) report).getName(), report);
			} else {
				return getReport(reportCode, connection);
			}
		}
		return (WFRReport) report;
	}

	@Override
	protected List<WFRForm> createFormList() throws Exception {
		ArrayList<WFRForm> result = new ArrayList<WFRForm>();
		// When the advanced property is true, no forms are loaded and an empty list is returned.
		if (!Functions.stringToBoolean(getAdvancedProperty(a.a(""), a.a("")))) {
			ResultSet rs = null;
			try {
				rs = db.getResultSetParameterized(
					a.a(""),
					realCode);
				while (rs.next()) {
					int formCode = rs.getInt(a.a(""));
					try {
						WFRForm form = new WFRDBForm(this, db, formCode);
						result.add(form);
					}
					catch (Exception e) {
						// A form that fails to build is logged and left out, so the list can be
						// shorter than the query result.
						logger.error("", code, a.a("") + formCode + a.a(""), e);
					}
				}
				result.trimToSize();
			}
			finally {
				DBConnection.close(rs);
			}
		}
		return result;
	}

	@Override
	public WFRForm getForm() {
		return systemComponent == null ? null : systemComponent.getForm();
	}

	@Override
	public String getProperty(ComponentProperty property) {
		if (systemComponent == null) {
			return "";
		}
		return systemComponent.getProperty(property);
	}

	@Override
	protected void createSystemProperties() throws Exception {
		// The component is created first so that its properties can be merged after the query
		// values at the end.
		systemComponent = this.createSystemComponent();
		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(
				a.a(""), realCode);

			if (rs.next()) {
				ResultSet rsVersion = null;
				try {
					// Any failure of this extra query is swallowed, so system loading goes on
					// without that value; the result set is still closed.
					rsVersion = db.getResultSet(a.a(""));
					if (rsVersion.next()) {
						properties.putRsString(a.a(""), rsVersion);
					}
				}
				catch (Exception e) {
				}
				finally {
					DBConnection.close(rsVersion);
				}

				properties.putRsString(a.a(""), rs);
				properties.putRsString(a.a(""), rs);
				properties.putRsInt(a.a(""), rs);
				properties.putRsInt(a.a(""), rs);
				properties.putRsString(a.a(""), rs);
				properties.putRsString(a.a(""), rs);
				// This column is copied only if the result set has it and its value is non-blank.
				if ((WFRData.hasColumn(a.a(""), rs) && rs.getString(a.a("")) != null) &&
					(rs.getString(a.a("")).trim().length() > 0)) {
					properties.putRsString(a.a(""), rs);
				}
				properties.putRsString(a.a(""), rs);
			}
			else {
				// No system row for realCode stops loading with SystemNotFoundException.
				throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[] { realCode });
			}

		}
		finally {
			DBConnection.close(rs);
		}

		if (systemComponent != null) {
			properties.putAll(systemComponent.getComponentProperties());
		}
	}

	@Override
	protected void afterCreate() throws Exception {
		if (systemComponent != null) {
			systemComponent.getForm().createJSManager();
		}
	}

	@Override
	public synchronized void reloadReport(String reportCode) throws Exception {
		Object report = reports.get(reportCode);
		if (report == null) {
			report = reportsByName.get(reportCode);
		}
		if (report != null) {
			if (report instanceof WFRMenuReport) {
				((WFRMenuReport) report).reload();
			}
			else {
				reports.remove(reportCode);
				reportsByName.remove(((WFRReport) report).getName());
			}
		}
	}

	/**
	 * Collects a form and, depth first, all its recursive subforms and distinct grids, with
	 * parents before children; the contains check stops repeats and cycles.
	 */
	private void allForms(String formCode, DBConnection connection, List<WFRForm> formList) throws Exception {
			WFRForm form = getForm(formCode, connection);
		if (!formList.contains(form)) {
				formList.add(form);
				List<WFRForm> subForms = form.getRecursiveSubForms();
			subForms.addAll(form.getRecursiveDistinctGrids());

			for (int i = 0; i < subForms.size(); i++) {
				WFRForm subForm = subForms.get(i);
				allForms(subForm.getCodeStr(), connection, formList);
			}
		}
	}
	
	@Override
	public synchronized void reloadForm(String formCode, DBConnection connection) throws Exception {
		// Only forms already in the cache are reloaded, and the JS rules are processed before the
		// form is fetched. XML forms are left unchanged.
		if (forms.containsKey(formCode)) {
			this.jsManager.processRules(connection);
			WFRForm form = getForm(formCode, connection);
			/* Si se trata de un formulario XML, no lo recargamos */
			if (form instanceof WFRXMLForm) {
				/* No se recarga el formulario */
			}
			else {
				logger.info("", code, a.a("") + form.getDescription() + a.a(""));
				ArrayList<WFRForm> list = new ArrayList<WFRForm>();
				allForms(formCode, connection, list);
				list.trimToSize();
				// Walks the collected list from last to first, so the requested form is rebuilt
				// last. Each new form replaces the old one under the same code key and is added
				// under its new guid.
				for (int i = list.size() - 1; i >= 0; i--) {
					WFRForm f1 = list.get(i);
					WFRForm f2 = new WFRDBForm(this, connection, f1.getCode());
					String key = f1.getCodeStr();
					forms.put(key, f2);
					formsByGuid.put(f2.getGuid(), f2);

					reloadFormFromMenu(f1, f2, menus);
				}
			}
		}
	}

	/**
	 * Walks the whole menu tree recursively and repoints every menu item that holds exactly the
	 * old form object (an identity comparison) to the new one.
	 */
	private void reloadFormFromMenu(WFRForm f1, WFRForm f2, List<WFRMenu> menus) throws Exception {
		for (WFRMenu menu : menus) {
			if (menu instanceof WFRMenuItem) {
				if (((WFRMenuItem) menu).getForm() == f1) {
					((WFRMenuItem) menu).setForm(f2);
				}
			}
			reloadFormFromMenu(f1, f2, menu.getSubMenus());
		}
	}
}
