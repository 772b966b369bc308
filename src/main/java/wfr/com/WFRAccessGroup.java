package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

/**
 * A group of users holding identical permissions over forms, components,
 * reports, and menu items
 */
public class WFRAccessGroup implements Comparable<WFRAccessGroup>, Serializable {

	/**
	 * Default group reference
	 */
	public final static WFRAccessGroup DEFAULT_GROUP = new WFRAccessGroup("", a.a(""));

	/**
	 * Group code
	 * 
	 * @see #getCode()
	 */
	private String code;

	/**
	 * Descripition
	 * 
	 * @see #getDescription()
	 */
	private String description;

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = -3269840155872691529L;

	/**
	 * Users who are members of this group
	 * 
	 * @see #getUsers()
	 */
	private List<WFRAccessUser> users;

	/**
	 * Permissions over forms
	 */
	private HashMap<String, WFRAccessPermission> formPerms;

	/**
	 * Permissions over components
	 */
	private HashMap<String, WFRAccessPermission> comPerms;

	/**
	 * Report permissions
	 */
	private HashMap<String, WFRAccessPermission> repPerms;

	/**
	 * Menu item permissions
	 */
	private HashMap<String, WFRAccessPermission> menuPerms;

	/**
	 * Constructor
	 * 
	 * @param code
	 *            Code
	 * @param description
	 *            Group description
	 */
	public WFRAccessGroup(String code, String description) {
		users = new ArrayList<WFRAccessUser>();
		comPerms = new HashMap<String, WFRAccessPermission>();
		formPerms = new HashMap<String, WFRAccessPermission>();
		repPerms = new HashMap<String, WFRAccessPermission>();
		menuPerms = new HashMap<String, WFRAccessPermission>();
		this.code = code;
		this.description = description;
	}

	/**
	 * Report permission setter
	 * 
	 * @param prog
	 *            Report name
	 * @param p
	 *            Permission
	 */
	public synchronized void setReportPermission(String prog, WFRAccessPermission p) {
		repPerms.put(prog, p);
	}

	/**
	 * Getter
	 * 
	 * @return Group users
	 */
	public List<WFRAccessUser> getUsers() {
		return users;
	}

	/**
	 * Adds a new user to the group
	 * 
	 * @param user
	 *            The user to be added
	 */
	public void addUser(WFRAccessUser user) {
		users.add(user);
	}

	/**
	 * Getter
	 * 
	 * @param prog
	 *            Report name
	 * @return Report permission
	 */
	public WFRAccessPermission getReportPermission(String prog) {
		return repPerms.get(prog);
	}

	/**
	 * Compares this group with another one using the description field
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(WFRAccessGroup g) {
		return description.compareTo(g.getDescription());
	}

	/**
	 * Updates a permission in this group. The type of the permission determines
	 * in which hash the data is stored. If there was a previous permission with
	 * the same id then it gets replaced
	 * 
	 * @param p
	 *            Permission to be set in the group
	 */
	public synchronized void setPermission(WFRAccessPermission p) {
		switch (p.getType()) {
		case 'R':
			setReportPermission(p.getReport(), p);
			break;
		case 'F':
			setFormPermission(p.getForm(), p);
			break;
		case 'C':
			setComponentPermission(p.getForm(), p.getComponent(), p);
			break;
		case 'M':
			setMenuPermission(p.getMenu(), p);
			break;
		}
	}

	/**
	 * Getter
	 * 
	 * @param form
	 *            Form name
	 * @param comp
	 *            Component name
	 * @return Component permission
	 */
	public WFRAccessPermission getComponentPermission(String form, String comp) {
		return comPerms.get(form + '@' + comp);
	}

	/**
	 * Getter
	 * 
	 * @return Description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Menu permission setter
	 * 
	 * @param menu
	 *            Item name
	 * @param p
	 *            Permission
	 */
	public synchronized void setMenuPermission(String menu, WFRAccessPermission p) {
		menuPerms.put(menu, p);
	}

	/**
	 * Component permission setter
	 * 
	 * @param form
	 *            Form name
	 * @param comp
	 *            Component name
	 * @param p
	 *            Permission
	 */
	public synchronized void setComponentPermission(String form, String comp, WFRAccessPermission p) {
		comPerms.put(form + '@' + comp, p);
	}

	/**
	 * Getter
	 * 
	 * @param menu
	 *            Item name
	 * @return Menu item permission
	 */
	public WFRAccessPermission getMenuPermission(String menu) {
		return menuPerms.get(menu);
	}

	/**
	 * Getter
	 * 
	 * @return Code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Getter
	 * 
	 * @param form
	 *            Form name
	 * @param comp
	 *            Component name
	 * @param prog
	 *            Report name
	 * @param item
	 *            Menu item name
	 * @return Permission requested
	 */
	public WFRAccessPermission getPermission(String form, String comp, String prog, String item) {
		if (item != null) {
			return getMenuPermission(item);
		} else if (prog != null) {
			return getReportPermission(prog);
		} else if (form != null && comp != null) {
			return getComponentPermission(form, comp);
		} else if (form != null) {
			return getFormPermission(form);
		} else {
			return null;
		}
	}

	/**
	 * Getter
	 * 
	 * @param form
	 *            Form name
	 * @return Form permission
	 */
	public WFRAccessPermission getFormPermission(String form) {
		return formPerms.get(form);
	}

	/**
	 * Returns true if the user is a member of this group
	 * 
	 * @param user
	 *            User in question
	 * @return User membership
	 */
	public boolean hasUser(WFRAccessUser user) {
		return users.indexOf(user) != -1;
	}

	/**
	 * Form permission setter
	 * 
	 * @param form
	 *            Form name
	 * @param p
	 *            Permission
	 */
	public synchronized void setFormPermission(String form, WFRAccessPermission p) {
		formPerms.put(form, p);
	}
}
