/*
 * Builds a tree of menu entries for a system, either from an XML file in the system's class folder
 * or from database rows. The XML path takes the root's child elements and walks them depth-first
 * in createMenuList, choosing a separator, form item or report by which attribute or child each
 * element has. The database path queries top-level rows for the system's real code and turns each
 * row into an entry through getMenu, keyed on a type column. Each entry then loads its own
 * children through createSubMenus, which recurses on every entry it adds. Every entry owns its
 * subMenus list, and getDescription translates the label through the system's application
 * resources whenever a system is set.
 */
package wfr.com;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Base menu entry and tree node; subclasses override getPermission and createSubMenus to change
 * how access is checked and whether children are loaded.
 */
public class WFRMenu {
	protected WFRSystem system;
	protected String code = "";
	protected String description = "";
	private static Logger logger = Logger.getLogger(WFRMenu.class);
	/**
	 * Child entries owned by this node; getSubMenus hands out this live list, so createMenuList
	 * and createSubMenus fill it in place.
	 */
	protected ArrayList<WFRMenu> subMenus = new ArrayList<WFRMenu>();
	protected boolean manager = false;
	protected boolean accessmode = false;

	public WFRMenu(WFRSystem wfrSystem, String menuDescription, String menuCode) {
		system = wfrSystem;
		// replaceAll treats its first argument as a regular expression and strips every match from
		// the label.
		description = menuDescription.replaceAll(a.a(""), "");
		code = menuCode;
	}

	/**
	 * Any exception while locating, parsing or walking the file is only logged under the system
	 * code. The caller then gets whatever entries were built before the failure, possibly none,
	 * instead of an exception.
	 */
	public static List<WFRMenu> getListMenu(DBConnection conn, WFRSystem wfrSystem, String title) throws Exception {
		ArrayList<WFRMenu> menu = new ArrayList<WFRMenu>();
		Document xml = null;
		Element rootElement;
		List<Element>xmlElements;

		try {
			File menuXML = new File(Functions.classFolder(wfrSystem.getClass()) + a.a(""));
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities while reading the menu file
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xml = builder.build(menuXML);
			rootElement = xml.getRootElement();
			xmlElements = rootElement.getChildren(a.a(""));
			WFRMenu.createMenuList(conn, wfrSystem, xmlElements, menu);
		} catch (Exception e) {
			logger.error("", wfrSystem.getCode(), e);
		}

		menu.trimToSize();

		return menu;

	}

	/**
	 * Depth-first: each element is appended to the target list before its own child elements are
	 * walked into that new entry's subMenus.
	 */
	private static void createMenuList(DBConnection conn, WFRSystem wfrSystem, List<Element> xmlElements, List<WFRMenu> list) throws Exception {
		Element xel;
		WFRMenu wfrMenu;
		for (Iterator it = xmlElements.iterator(); it.hasNext();) {
			xel = (Element)it.next();
			wfrMenu = null;

			// equals on a missing attribute (null) is false, so an element without the attribute
			// never becomes a separator here.
			if("".equals(xel.getAttributeValue(a.a("")))) {
				wfrMenu = new WFRMenuSeparator();
			} else if(xel.getChild(a.a("")) != null) {
				// getCode turns a non-numeric or missing code attribute into 0, so this branch
				// never fails on the code itself.
				wfrMenu = new WFRMenuItem(conn, String.valueOf(getCode(xel.getAttributeValue(a.a("")))), xel.getChild("").getValue(), null, xel.getChild(a.a("")).getValue(), wfrSystem);
			} else if(xel.getChild(a.a("")) != null) {
				// Integer.parseInt throws on a non-numeric child value; that ends the whole walk
				// and lands in getListMenu's catch.
				wfrMenu = new WFRMenuReport(wfrSystem, WFRMenu.getCode(xel.getAttributeValue(a.a(""))), Integer.parseInt(xel.getChild(a.a("")).getValue()), xel.getChild("").getValue());
			} else {
				wfrMenu = new WFRMenuItem(conn, xel.getAttributeValue(a.a("")), xel.getChild("").getValue(), null, null, wfrSystem);
			}

			list.add(wfrMenu);

			// Every branch above constructs an entry, so wfrMenu is set here and children always
			// attach to the entry just added.
			WFRMenu.createMenuList(conn, wfrSystem, xel.getChildren(a.a("")), wfrMenu.getSubMenus());
		}
	}

	public void clear() {
		subMenus.clear();
	}

	public boolean getManager() {
		return this.manager;
	}

	public List<WFRMenu> getSubMenus() {
		return subMenus;
	}

	public WFRMenu() {
	}

	public WFRMenu(WFRSystem wfrSystem) {
		system = wfrSystem;
	}

	public WFRMenu addSubMenu(WFRMenu subMenu) {
		subMenus.add(subMenu);
		return this;
	}

	public String getDescription() {
		if(this.system != null) {
			return Functions.translate(this.description, (String) null, this.system.getApplicationResources());
		} else {
			return this.description;
		}
	}

	public boolean getAccessMode() {
		return accessmode;
	}

	public void setAccessMode(boolean accessMode) {
		this.accessmode = accessMode;
	}

	/**
	 * Only the first character of the type column counts. R builds a report, S and F both build a
	 * form item from the current row, and M builds a maker report. A null column becomes a blank
	 * and, like any other letter, yields null, which callers skip.
	 */
	private static WFRMenu getMenu(DBConnection conn, ResultSet rs, WFRSystem wfrSystem) throws Exception {
		char menuType = ' ';

		if (rs.getString(a.a("")) != null) {
			menuType = rs.getString(a.a("")).charAt(0);
		}

		switch (menuType) {
			case 'R':
				return new WFRMenuReport(wfrSystem, rs.getInt(a.a("")), rs.getInt(a.a("")), rs.getString(a.a("")));
			case 'S':
			case 'F':
				return new WFRMenuItem(conn, rs, wfrSystem);
			case 'M':
				return new WFRMenuMakerReport(wfrSystem, rs.getInt(a.a("")), rs.getInt(a.a("")), rs.getString(a.a("")));
			default:
				return null;
		}
	}

	/**
	 * Unlike the XML variant, exceptions propagate to the caller here; the finally block still
	 * closes the result set.
	 */
	public static List<WFRMenu> getListMenu(DBConnection conn, WFRSystem wfrSystem) throws Exception {
		ArrayList<WFRMenu> list = new ArrayList<>();
		ResultSet rs = null;

		try {
			rs = conn.getResultSetParameterized(a.a(""), wfrSystem.getRealCode());

			while (rs.next()) {
				// Rows passing this column test are dropped at the top level, while createSubMenus
				// turns rows passing the same test into separators.
				if (rs.getString(a.a("")) != null && rs.getString(a.a("")).compareToIgnoreCase("") == 0) {
					continue;
				}

				WFRMenu menu = WFRMenu.getMenu(conn, rs, wfrSystem);

				if (menu != null) {
					// Children load before the entry joins the list, so each returned entry
					// already holds its whole subtree.
					menu.createSubMenus(conn, wfrSystem);
					list.add(menu);
				}

			}

			list.trimToSize();
		}
		finally {
			DBConnection.close(rs);
		}

		return list;
	}

	public String getCode() {
		return this.code;
	}

	public void setManager(boolean value) {
		manager = value;

	}

	/**
	 * Any parse failure, including a null value, gives 0; for example "12" gives 12 and "abc"
	 * gives 0.
	 */
	private static int getCode(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Default for entries that need no per-item check: the access object's default permission,
	 * whatever the user.
	 */
	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
		return access.getDefaultPermission();
	}

	/**
	 * Loads this entry's children with a query built by concatenating this.code into the SQL text,
	 * then recurses into every child it adds. Recursion depth therefore follows the parent links
	 * stored in the table.
	 */
	public void createSubMenus(DBConnection conn, WFRSystem wfrSystem) throws Exception {
		ResultSet rs = null;

		try {
			rs = conn.getResultSet(a.a("") + this.code + a.a(""));

			while (rs.next()) {
				String description = rs.getString(a.a(""));
				if (description == null) description = "";

				WFRMenu menuitem = null;

				// A row passing this test adds a separator but still goes through getMenu below,
				// so it can also add a normal entry if its type letter is recognised.
				if (rs.getString(a.a("")) != null && rs.getString(a.a("")).compareToIgnoreCase("") == 0) {
					this.subMenus.add(new WFRMenuSeparator(wfrSystem, rs.getString(a.a(""))));
				}

				menuitem = WFRMenu.getMenu(conn, rs, wfrSystem);

				if (menuitem != null) {
					menuitem.createSubMenus(conn, wfrSystem);
					this.subMenus.add(menuitem);
				}
			}

			// Called after all rows are read, so it only trims spare capacity and does not limit
			// later addSubMenu calls.
			this.subMenus.trimToSize();
		}
		finally {
			DBConnection.close(rs);
		}
	}

}
