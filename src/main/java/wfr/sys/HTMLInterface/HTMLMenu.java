/*
 * Writes a menu tree to a writer as one line per entry. design walks the top-level menus and
 * decides for each whether it shows, whether it is disabled and which state class it gets. It then
 * recurses through designSubMenus into the children of entries that are not disabled. One Int
 * counter is shared by all groups for numbering. In PERMISSION access mode, entries print even
 * when not visible, and their links come from getAccessURL. The writer is never flushed here, so
 * callers flush it through getWriter.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuMakerReport;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.util.Functions;

public class HTMLMenu {
	/**
	 * PrintWriter wrapping the writer given to the constructor; receives the
	 * generated menu output.
	 */
	private PrintWriter out;

	/**
	 * Supplies the system code and the access data used for permissions and restrictions.
	 */
	private WFRSystem system;
	/**
	 * Supplies the current user, the manager flag and the skin directory written into each entry
	 * line.
	 */
	private HTMLInterface htmli;
	/**
	 * Stays null until setAccess is called; null compares unequal to PERMISSION, so output then
	 * follows the ordinary visibility rules.
	 */
	private AccessType access;

	/**
	 * Sets the access type for the menu.
	 */
	public void setAccess(AccessType a) {
		access = a;
	}

	/**
	 * Writes the given sub menus, recursing into their own sub menus.
	 */
	private void designSubMenus(List<WFRMenu> menus, Int level, boolean withHeader) throws Exception {
		// The group header is written lazily, just before the first shown entry, so a group with
		// no shown entries gets no header line, only the closing line.
		boolean headerPrinted = false;
		// The level is incremented on entry and never decremented, so every group gets a distinct
		// number: a first submenu group is 1, a group nested in it is 2, and the next top-level
		// entry's group is 3.
		level.inc();
		String header = a.a("");

		if (withHeader)
			header = a.a("");

		String parentCode = "";

		// LOOP PELOS ITENS DO MENU
		for (int index = 0; index < menus.size(); index++) {
			WFRMenu menu = menus.get(index);

			// A description that is empty after trimming turns the entry into a fresh separator,
			// and its permission is then taken from that new object.
			if (menu.getDescription().trim().equals(a.a("")))
				menu = new WFRMenuSeparator();

			WFRAccessPermission permission = menu.getPermission(htmli.getAcessUser(), system.getAccess());

			boolean visible = permission.getVisible();
			// VERIFICA SE O MENU SÓ É VISIVEL PARA GERENTES
			if (menu.getManager() && !htmli.isManager())
				visible = false;

			// Entries flagged with access mode are hidden outside PERMISSION mode even if the
			// permission says visible.
			if (menu.getAccessMode() && access != AccessType.PERMISSION)
				visible = false;

			// In PERMISSION mode every entry prints whatever its visibility, so hidden entries
			// still appear.
			if (visible || access == AccessType.PERMISSION) {
				if (!headerPrinted) {
					menubp(level, header);
					headerPrinted = true;
				}

				boolean disabled = false;

				String stateClass = a.a("");
				String extraClass = a.a("");

				// Disabled is set only outside PERMISSION mode, when the entry is not enabled or
				// is read-only.
				if (!permission.getEnabled() || permission.getReadOnly())
					if (access != AccessType.PERMISSION) {
						disabled = true;
						stateClass = a.a("");
					}

				// In PERMISSION mode, this state class marks entries that carry menu restrictions;
				// it overrides the default set above.
				if (access == AccessType.PERMISSION)
					if (system.getAccess().hasMenuRestrictions(menu.getCode()))
						stateClass = a.a("");

				if (menu instanceof WFRMenuItem) {
					WFRMenuItem entry = (WFRMenuItem) menus.get(index);

					if (entry.getSubMenus().size() == 0) {
						String link = "";

						if (entry.getForm() != null) {
							link = a.a("") + HTMLForm.getFormOpenCommand(entry.getForm(), "");

							// Order matters: a disabled entry loses its form link first, then
							// PERMISSION mode replaces any link with the access URL.
							if (disabled)
								link = "";

							if (access == AccessType.PERMISSION)
								link = getAccessURL(entry);
						}
						out.println(a.a("") + level.getValue() + a.a("")
								+ index + a.a("") + Functions.stringToJs(entry.getDescription()) + a.a("")
								+ link + a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + stateClass + a.a("") + stateClass
								+ a.a("") + extraClass + a.a(""));
					} else {

						String link = "";

						if (access == AccessType.PERMISSION)
							link = getAccessURL(entry);

						out.println(a.a("")
								+ level.getValue() + a.a("") + index + a.a("") + Functions.stringToJs(entry.getDescription())
								+ a.a("") + link + a.a("")
								+ htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir()
								+ a.a("") + stateClass + a.a("") + stateClass
								+ a.a("") + extraClass + a.a(""));
					}

					// Children of a disabled entry are never printed, so a whole disabled branch
					// collapses to its parent line.
					if (entry.getSubMenus().size() > 0)
						if (!disabled)
							designSubMenus(entry.getSubMenus(), level, false);
				} else if (menu instanceof WFRMenuSeparator) {
					// A separator line carries only the level and its index, with no link or
					// state.
					out.println(a.a("") + level.getValue() + a.a("")
							+ index + a.a(""));

				} else if (menu instanceof WFRMenuReport) {
					WFRMenuReport entry = (WFRMenuReport) menus.get(index);

					if (entry.getSubMenus().size() == 0) {
						String link = entry.jsLink();

						if (disabled)
							link = "";

						if (access == AccessType.PERMISSION)
							link = getAccessURL(entry);

						out.println(a.a("")
								+ level.getValue() + a.a("") + index + a.a("") + Functions.stringToJs(entry.getDescription())
								+ a.a("") + link + a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + stateClass + a.a("") + stateClass
								+ a.a("") + extraClass + a.a(""));
					} else {
						String link = "";

						// In PERMISSION mode, a report with children gets a link built inline from
						// the system code and entry code instead of through getAccessURL;
						// parentCode is always empty at this point.
						if (access == AccessType.PERMISSION) {
							link = a.a("") + system.getCode() + a.a("") + parentCode
									+ entry.getCode() + a.a("") + Functions.stringToJs(entry.getDescription()) + a.a("");
						}

						out.println(a.a("")
								+ level.getValue() + a.a("") + index + a.a("") + Functions.stringToJs(entry.getDescription())
								+ a.a("") + link + a.a("") + htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + stateClass + a.a("") + stateClass
								+ a.a("") + stateClass + a.a(""));
					}

					if (entry.getSubMenus().size() > 0)
						if (!disabled)
							designSubMenus(entry.getSubMenus(), level, false);
				} else if (menu instanceof WFRMenuMakerReport) {
					WFRMenuMakerReport entry = (WFRMenuMakerReport) menus.get(index);

					String link;
					if (entry.getSubMenus().size() == 0) {
						link = entry.jsLink();

						if (disabled)
							link = "";

						if (access == AccessType.PERMISSION)
							link = getAccessURL(entry);

						out.println(a.a("")
								+ level.getValue() + a.a("") + index + a.a("") + Functions.stringToJs(entry.getDescription())
								+ a.a("") + link + a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + stateClass + a.a("") + stateClass
								+ a.a("") + extraClass + a.a(""));
					} else {
						link = "";

						if (access == AccessType.PERMISSION) {
							link = a.a("") + system.getCode() + a.a("") + parentCode
									+ entry.getCode() + a.a("") + Functions.stringToJs(entry.getDescription()) + a.a("");
						}

						out.println(a.a("")
								+ level.getValue() + a.a("") + index + a.a("") + Functions.stringToJs(entry.getDescription())
								+ a.a("") + link + a.a("") + htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir() + a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + htmli.getSkin().getDir()
								+ a.a("") + stateClass + a.a("") + stateClass
								+ a.a("") + stateClass + a.a(""));
					}
				}
			}
		}
		// The closing line is written for every group, even one whose header was never printed.
		out.println(a.a(""));
	}

	/**
	 * Builds the permission link from the system code, the menu code and a form code, plus the
	 * escaped description with one further replacement. The form code is non-empty only for a
	 * WFRMenuItem that has a form.
	 */
	private String getAccessURL(WFRMenu menu) {
		String formCode = "";

		if (menu instanceof WFRMenuItem) {
			formCode = ((WFRMenuItem) menu).getForm() != null ? ((WFRMenuItem) menu).getForm().getCodeStr() : "";
		}
		return a.a("") + system.getCode() + a.a("") + menu.getCode()
				+ a.a("") + formCode + 
				a.a("") + Functions.stringToJs(menu.getDescription()).replace(a.a("") , a.a("")) + a.a("");
	}

	/**
	 * The PrintWriter is created without auto-flush, so callers use this accessor to flush the
	 * menu output.
	 */
	public PrintWriter getWriter() {
		return out;
	}

	public HTMLMenu(HTMLInterface htmli, WFRSystem sys, Writer w) {
		out = new PrintWriter(w);
		this.htmli = htmli;
		system = sys;
	}

	public void design(List<WFRMenu> menuItens) throws Exception {
		out.println("");

		out.println(a.a(""));
		out.println(a.a("") + htmli.getSkin().getDir()
				+ a.a(""));

		out.println(a.a(""));

		// This single counter is passed to every designSubMenus call, so submenu group numbers
		// keep rising across the whole menu.
		Int nivel = new Int(0);
		// Marks the first printed top-level entry, whose line format has no index; later entries
		// include their index.
		boolean flag = true;

		for (int i = 0; i < menuItens.size(); i++) {
			WFRMenu menu = menuItens.get(i);
			WFRAccessPermission permission = menu.getPermission(htmli.getAcessUser(), system.getAccess());

			boolean visible = permission.getVisible();

			// VERIFICA SE O MENU SÓ É VISIVEL PARA GERENTES
			if (menu.getManager() && !htmli.isManager())
				visible = false;

			if (menu.getAccessMode() && access != AccessType.PERMISSION)
				visible = false;

			if (visible || access == AccessType.PERMISSION) {
				boolean disabled = false;

				String stateClass = a.a("");
				String extraClass = a.a("");

				if (!permission.getEnabled() || permission.getReadOnly())
					if (access != AccessType.PERMISSION) {
						disabled = true;
						stateClass = a.a("");
					}

				if (access == AccessType.PERMISSION)
					if (system.getAccess().hasMenuRestrictions(menu.getCode()))
						stateClass = a.a("");

				String link = "";
				if (access == AccessType.PERMISSION)
					link = getAccessURL(menu);

				if (flag) {
					out.println(a.a("") + Functions.stringToJs(menu.getDescription())
							+ a.a("") + link + a.a("") + htmli.getSkin().getDir()
							+ a.a("") + htmli.getSkin().getDir()
							+ a.a("") + htmli.getSkin().getDir()
							+ a.a("") + stateClass + a.a("") + extraClass
							+ a.a(""));

					flag = false;
				} else
					out.println(a.a("") + i + a.a("") + Functions.stringToJs(menu.getDescription())
							+ a.a("") + link + a.a("") + htmli.getSkin().getDir()
							+ a.a("") + htmli.getSkin().getDir()
							+ a.a("") + htmli.getSkin().getDir()
							+ a.a("") + stateClass + a.a("") + extraClass
							+ a.a(""));

				if (menu.getSubMenus().size() > 0)
					if (!disabled)
						designSubMenus(menu.getSubMenus(), nivel, true);
			}
		}
		out.println(a.a(""));

		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Writes the line that opens a submenu group, using the group's level number, its header and
	 * the skin directory.
	 */
	private void menubp(Int level, String header) {
		out.println(a.a("") + level.getValue()
				+ a.a("") + header + a.a("")
				+ htmli.getSkin().getDir() + a.a(""));

	}

	/**
	 * Mutable int holder, so that increments made inside recursive designSubMenus calls are seen
	 * by callers; a plain int parameter would be copied.
	 */
	private class Int {
		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public Int(int valor) {
			this.value = valor;
		}

		public void inc() {
			value++;
		}
	}
}
