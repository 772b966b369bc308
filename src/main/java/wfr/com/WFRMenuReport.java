/*
 * Menu entry for a report identified by a numeric code. The constructor registers the entry with
 * the system and builds its link, passing the description twice through stringToJs. getReport
 * creates the report through WFRReportFactory on first use and caches it until reload; isLoaded
 * tells whether it is cached.
 */
package wfr.com;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;

public class WFRMenuReport extends WFRMenu {
	private WFRReport report;

	private int reportCode = -1;
	private String link = "";

	public WFRMenuReport(WFRSystem wfrSystem, int menuCode, int dbCode, String desc) throws Exception {
		super(wfrSystem);
		description = desc;
		code = String.valueOf(menuCode);
		reportCode = dbCode;
		link = a.a("") + wfrSystem.getCode() + a.a("") + reportCode + a.a("") + Functions.stringToJs(Functions.stringToJs(desc)) + a.a("");
		// Registration happens on every construction, so each entry built by the XML or database
		// loaders is added to the system.
		wfrSystem.addReport(this);
	}

	@Override
	public void createSubMenus(DBConnection conn, WFRSystem wfrSystem) throws Exception {
	}

	public int getDBCode() {
		return reportCode;
	}

	public void reload() {
		this.report = null;
	}

	@Override
	public WFRAccessPermission getPermission(WFRAccessUser user, WFRAccess access) throws Exception {
		// Unlike the maker report, access is checked through the menu permission keyed by the menu
		// code.
		return access.getMenuPermission(user, code);
	}

	public WFRReport getReport(DBConnection conn) throws Exception {
		if (report == null) {
			// The second null check inside the lock keeps concurrent first callers from each
			// asking the factory for a report.
			synchronized(this) {
				if (report == null) {
					report = WFRReportFactory.getInstance(system, String.valueOf(reportCode), conn);
				}
			}

		}

		return report;
	}

	public boolean isLoaded() {
		return report != null;
	}

	public String jsLink() {
		return link;
	}

}
