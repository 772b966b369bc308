package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;

/**
 * Holds a permissions in a given system for a given group
 */
public class WFRAccessPermission implements Serializable {

	/**
	 * Database value for a true
	 * 
	 * @see #FALSE_STRING
	 */
	private static String TRUE_STRING = "";

	/**
	 * Database value for a false
	 * 
	 * @see #TRUE_STRING
	 */
	private static String FALSE_STRING = "";

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 6463451235255712321L;

	/**
	 * Permission object id, -1 while not stored in the database
	 */
	private int code = -1;

	/**
	 * Access module parent
	 * 
	 * @see #getAccess()
	 */
	private WFRAccess access;

	/**
	 * Parent system
	 */
	private WFRSystem sys;

	/**
	 * Enabled flag
	 * 
	 * @see #getEnabled()
	 */
	private boolean enabled;

	/**
	 * Visible flag
	 * 
	 * @see #getVisible()
	 */
	private boolean visible;

	/**
	 * View only flag
	 * 
	 * @see #getReadOnly()
	 */
	private boolean readonly;

	/**
	 * Include in next insert flag
	 * 
	 * @see #getInclude()
	 */
	private boolean include;

	/**
	 * Delete in next delete flag
	 * 
	 * @see #getDelete()
	 */
	private boolean delete;

	/**
	 * Permission type
	 * 
	 * @see #getType()
	 */
	private char type = ' ';

	/**
	 * Report name if Form==null
	 * 
	 * @see #getReport()
	 */
	private String rep;

	/**
	 * Form name if Component!=null or Report==null
	 * 
	 * @see #getForm()
	 */
	private String form;

	/**
	 * Component name if Form!=null
	 * 
	 * @see #getComponent()
	 */
	private String com;

	/**
	 * Menu item name if system menu != null
	 */
	private String menu;

	public WFRAccess getAccess() {
		return access;
	}

	/**
	 * Returns the html code for the enabled flag
	 * 
	 * @return Html code for the enabled flag
	 */
	public String getHTMLEnabled() {
		return enabled ? a.a("") : "";
	}

	/**
	 * True if the user's permission has some hidden restriction.
	 * 
	 * @return <code>true</code> If the user's permission has some hidden
	 *         restriction.
	 */
	public boolean hasRetrictions() {
		return !getEnabled() || !getVisible() || getReadOnly() || !getInclude() || !getDelete();
	}

	/**
	 * Returns the proper html code to show if the html component is read only
	 * 
	 * @return Proper html code to show if the html component is read only
	 */
	public String getHTMLReadOnly() {
		return readonly ? a.a("") : "";
	}

	/**
	 * Converts an int parameter into an integer value in a prepared statement
	 * 
	 * @param o
	 *            Prepared statement
	 * @param idx
	 *            Index where the int parameter will be set
	 * @param s
	 *            int parameter
	 * @throws Exception
	 */
	private void setIntParameterValue(PreparedStatement o, int idx, String s) throws Exception {
		if (s == null)
			o.setNull(idx, java.sql.Types.INTEGER);
		else
			o.setInt(idx, Integer.parseInt(s));
	}

	/**
	 * Enabled property setter
	 * 
	 * @param e
	 *            Enabled flag
	 * @see #getEnabled()
	 */
	public void setEnabled(String e) {
		enabled = e.length() == 0 || e.compareTo(TRUE_STRING) == 0;
	}

	/**
	 * Getter
	 * 
	 * @return Enabled flag
	 */
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * Enabled property setter
	 * 
	 * @param b
	 *            Enabled flag
	 * @see #getEnabled()
	 */
	public void setEnabled(boolean b) {
		enabled = b;
	}

	/**
	 * Converts a boolean parameter into a String value in a database field
	 * 
	 * @param b
	 *            boolean parameter
	 * @return String version of the parameter
	 * @throws Exception
	 */
	private String SQLValue(boolean b) throws Exception {
		if (b)
			return TRUE_STRING;
		else
			return FALSE_STRING;
	}

	/**
	 * Visible property setter
	 * 
	 * @param e
	 *            Visible flag
	 * @see #getVisible()
	 */
	public void setVisible(String e) {
		visible = e.length() == 0 || e.compareTo(TRUE_STRING) == 0;
	}

	/**
	 * Visible property setter
	 * 
	 * @param b
	 *            Visible flag
	 * @see #getVisible()
	 */
	public void setVisible(boolean b) {
		visible = b;
	}

	/**
	 * Updates the permission with the data held in request
	 * 
	 * @param p
	 *            The client request
	 */
	public void update(HttpServletRequest p) throws Exception {
		enabled = boolValue(p, a.a(""));
		visible = boolValue(p, a.a(""));
		readonly = boolValue(p, a.a(""));
		include = boolValue(p, a.a(""));
		delete = boolValue(p, a.a(""));
	}

	/**
	 * View only property setter
	 * 
	 * @param e
	 *            View only flag
	 * @see #getReadOnly()
	 */
	public void setReadOnly(String e) {
		if (e.length() == 0) {
			readonly = false;
		} else {
			readonly = e.compareTo(TRUE_STRING) == 0;
		}
	}

	/**
	 * Include in next insert property setter
	 * 
	 * @param e
	 *            Include in next insert flag
	 * @see #getInclude()
	 */
	public void setInclude(String e) {
		include = e.length() == 0 || e.compareTo(TRUE_STRING) == 0;
	}

	/**
	 * Include in next insert property setter
	 * 
	 * @param b
	 *            Include in next insert flag
	 * @see #getInclude()
	 */
	public void setInclude(boolean b) {
		include = b;
	}

	/**
	 * View only property setter
	 * 
	 * @param b
	 *            view only flag
	 * @see #getReadOnly()
	 */
	public void setReadOnly(boolean b) {
		readonly = b;
	}

	/**
	 * Delete property setter
	 * 
	 * @param e
	 *            Delete flag
	 * @see #getDelete()
	 */
	public void setDelete(String e) {
		delete = e.length() == 0 || e.compareTo(TRUE_STRING) == 0;
	}

	/**
	 * Delete property setter
	 * 
	 * @param b
	 *            Delete flag
	 * @see #getDelete()
	 */
	public void setDelete(boolean b) {
		delete = b;
	}

	/**
	 * Visible property getter
	 * 
	 * @return Visible property
	 */
	public boolean getVisible() {
		return visible;
	}

	/**
	 * Deletes property getter
	 * 
	 * @return Delete property
	 */
	public boolean getDelete() {
		return delete;
	}

	/**
	 * Getter
	 * 
	 * @return Menu item name. Null if this is not a menu permission
	 */
	public String getMenu() {
		return menu;
	}

	/**
	 * Getter
	 * 
	 * @return Html version of the visible flag
	 */
	public String getHTMLVisible() {
		return visible ? a.a("") : "";
	}

	/**
	 * Getter
	 * 
	 * @return Html version of the delete flag
	 */
	public String getHTMLDelete() {
		return delete ? a.a("") : "";
	}

	/**
	 * Getter
	 * 
	 * @return View only flag
	 */
	public boolean getReadOnly() {
		return readonly;
	}

	/**
	 * Converts a boolean request parameter into a boolean value
	 * 
	 * @param p
	 *            The client request
	 * @param name
	 *            The name of the parameter to be converted
	 * @return boolean version of the parameter
	 * @throws Exception
	 */
	private boolean boolValue(HttpServletRequest p, String name) throws Exception {
		boolean b = false;
		if (p.getParameter(name) == null || p.getParameter(name).length() == 0) {
			b = false;
		} else {
			b = p.getParameter(name).compareTo("") == 0;
		}
		return b;
	}

	/**
	 * Report permission constructor
	 * 
	 * @param acc
	 *            Parent access module
	 * @param rep
	 *            Report name
	 * @return Report permission instance
	 */
	public static WFRAccessPermission getReportInstance(WFRAccess acc, String rep) {
		return new WFRAccessPermission('R', acc, null, null, rep, null);
	}

	/**
	 * Getter
	 * 
	 * @return Include in next insert flag
	 */
	public boolean getInclude() {
		return include;
	}

	/**
	 * Getter
	 * 
	 * @return Html version of the include in next insert flag
	 */
	public String getHTMLInclude() {
		return include ? a.a("") : "";
	}

	/**
	 * Menu item permission constructor
	 * 
	 * @param acc
	 *            Parent access module
	 * @param menu
	 *            Menu item name
	 * @return Menu item permission instance
	 */
	public static WFRAccessPermission getMenuInstance(WFRAccess acc, String menu) {
		return new WFRAccessPermission('M', acc, null, null, null, menu);
	}

	/**
	 * Default permission constructor
	 * 
	 * @param acc
	 *            Parent access module
	 * @return Default permission instance
	 */
	public static WFRAccessPermission getDefaultInstance(WFRAccess acc) {
		return new WFRAccessPermission('D', acc, null, null, null, null);
	}

	/**
	 * Getter
	 * 
	 * @return Component. Null if this is not a component permission
	 */
	public String getComponent() {
		return com;
	}

	/**
	 * Form permission constructor
	 * 
	 * @param acc
	 *            Parent access module
	 * @param form
	 *            Form name
	 * @return Form permission instance
	 */
	public static WFRAccessPermission getFormInstance(WFRAccess acc, String form) {
		return new WFRAccessPermission('F', acc, form, null, null, null);
	}

	/**
	 * Component permission constructor
	 * 
	 * @param acc
	 *            Parent access module
	 * @param form
	 *            Form name
	 * @param com
	 *            Component name
	 * @return Component permission instance
	 */
	public static WFRAccessPermission getComponentInstance(WFRAccess acc, String form, String com) {
		return new WFRAccessPermission('C', acc, form, com, null, null);
	}

	/**
	 * Getter
	 * 
	 * @return Report name. Null if this is not a report permission
	 */
	public String getReport() {
		return rep;
	}

	/**
	 * Code setter
	 * 
	 * @param code
	 *            New code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Getter
	 * 
	 * @return Permission type
	 */
	public char getType() {
		return type;
	}

	/**
	 * Copies item's restrictions to this object
	 * 
	 * @param item
	 *            The permission to be copied
	 * @param def
	 *            A default permission in case <code>item</code> is null (like
	 *            from a group that has no permission setting or from a form
	 *            when the component has no permission)
	 */
	public void merge(WFRAccessPermission item, WFRAccessPermission def) {
		if (item == null)
			item = def;
		if (item != null) {
			if (item.getVisible())
				setVisible(true);
			if (item.getEnabled())
				setEnabled(true);
			if (!item.getReadOnly())
				setReadOnly(false);
			if (item.getInclude())
				setInclude(true);
			if (item.getDelete())
				setDelete(true);
		}
	}

	/**
	 * Constructor
	 * 
	 * @param type
	 *            Permission type
	 * @param acc
	 *            Parent access module
	 * @param form
	 *            Form name
	 * @param comp
	 *            Component name
	 * @param prog
	 *            Report name
	 * @param item
	 *            Menu item name
	 */
	private WFRAccessPermission(char type, WFRAccess acc, String form, String comp, String prog, String item) {
		enabled = true;
		visible = true;
		readonly = false;
		include = true;
		delete = true;
		this.type = type;
		access = acc;
		this.form = form;
		com = comp;
		sys = acc.getSystem();
		rep = prog;
		menu = item;
	}

	/**
	 * Stores this permission in the database
	 * 
	 * @param db
	 *            Database connection
	 * @param g
	 *            Group the permission belongs to
	 */
	public void updatePermission(DBConnection db, WFRAccessGroup g) throws Exception {
		PreparedStatement pst = null;
		String QUERY;
		int idx;

		try {
			if (code == -1) {

				idx = db.getSelectMax(a.a(""), a.a(""));

				QUERY = a.a("");
				pst = db.getConnection().prepareStatement(QUERY);

				pst.setInt(1, idx);
				setIntParameterValue(pst, 2, g.getCode());
				pst.setString(3, sys.getRealCode());
				setIntParameterValue(pst, 4, rep);
				setIntParameterValue(pst, 5, form);
				setIntParameterValue(pst, 6, com);
				setIntParameterValue(pst, 7, menu);
				pst.setString(8, SQLValue(include));
				pst.setString(9, SQLValue(delete));
				pst.setString(10, SQLValue(!readonly));
				pst.setString(11, SQLValue(visible));
				pst.setString(12, SQLValue(enabled));

				pst.executeUpdate();
				db.commit();

				code = idx;
			} else {
				QUERY = a.a("");
				pst = db.getConnection().prepareStatement(QUERY);
				pst.setString(1, SQLValue(include));
				pst.setString(2, SQLValue(delete));
				pst.setString(3, SQLValue(!readonly));
				pst.setString(4, SQLValue(visible));
				pst.setString(5, SQLValue(enabled));
				pst.setInt(6, code);
				pst.executeUpdate();
				db.commit();
			}
		} finally {
			DBConnection.close(pst);
		}
	}

	/**
	 * Getter
	 * 
	 * @return Form. Null if this is a report permission
	 */
	public String getForm() {
		return form;
	}

	/**
	 * Creates a permission whose kind is chosen by the first non-null name:
	 * menu item, report, component or form
	 * 
	 * @param access
	 *            Parent access module
	 * @param form
	 *            Form name
	 * @param comp
	 *            Component name
	 * @param prog
	 *            Report name
	 * @param item
	 *            Menu item name
	 * @return New permission instance, or null if no name is given
	 */
	public static WFRAccessPermission getInstance(WFRAccess access, String form, String comp, String prog, String item) {
		if (item != null) {
			return getMenuInstance(access, item);
		} else if (prog != null) {
			return getReportInstance(access, prog);
		} else if (form != null && comp != null) {
			return getComponentInstance(access, form, comp);
		} else if (form != null) {
			return getFormInstance(access, form);
		} else {
			return null;
		}
	}
}
