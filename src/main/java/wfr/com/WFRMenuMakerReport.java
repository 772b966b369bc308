/*
 * Menu entry for a report backed by a database form. The form is built and registered with the
 * system on the first getForm call, then cached until reload clears it. The link text joins the
 * system code, the form code and the description.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRMenuMakerReport extends WFRMenu {
	private int formCode = -1;
	private String link = "";
	private WFRForm form;

	// A report menu has no sub menus
	@Override
	public void createSubMenus(DBConnection conn, WFRSystem wfrSystem) throws Exception {
	}

	public WFRForm getForm(DBConnection conn) throws Exception {
		if (form == null) {
			// The second null check inside the lock stops two concurrent first calls from both
			// building and registering a form.
			synchronized(this) {
				if (form == null) {
					form = new WFRDBForm(system, conn, formCode);
					system.addForm(form);
				}
			}

		}
		return form;
	}

	public WFRMenuMakerReport(WFRSystem wfrSystem, int menuCode, int dbCode, String desc) throws Exception {
		super(wfrSystem);
		description = desc;
		code = String.valueOf(menuCode);
		formCode = dbCode;
		link = a.a("") + wfrSystem.getCode() + a.a("") + dbCode + a.a("") + desc + a.a("");
	}

	public int getDBCode() {
		return formCode;
	}

	public String jsLink() {
		return link;
	}

	public void reload() {
		this.form = null;
	}

	@Override
	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
		// Checked as a report permission keyed by the form code, not by the menu code.
		return access.getReportPermission(user, String.valueOf(formCode));
	}

}
