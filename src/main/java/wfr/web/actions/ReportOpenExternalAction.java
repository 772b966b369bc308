/*
 * Opens a report that may be viewed without login. A connection is opened only when the report
 * still has to be loaded or the report says it needs one. An anonymous caller may view the report
 * only if its code is in a configured list or its name is among the system's external reports. A
 * logged user goes through checkAccess instead. The finally block calls disconnectIfNotLogged
 * whether opening succeeds or throws.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRReport;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLReport;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class ReportOpenExternalAction extends Action {

	private static final long serialVersionUID = -5801715475043664777L;

	public ReportOpenExternalAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		WFRReport repo;
		String repCode = getParameter(a.a(""));
		try {
			// conn stays null when the report is already loaded, so in that case getReport
			// receives no connection.
			DBConnection conn = null;
			if (!system.reportIsLoaded(repCode)) {
				htmlInterface.connect();
				conn = htmlInterface.getData().connection();
			}
			repo = system.getReport(repCode, conn);
			if (repo.needsConnection()) {
				htmlInterface.connect();
			}
			// A null or blank user name counts as anonymous.
			if (htmlInterface.getUser() == null || htmlInterface.getUser().trim().length() <= 0) {
				// Either match is enough: the code in the configured list or the report name in
				// getExternalReports. Viewing is refused only when both indexOf calls return -1.
				if (WFRConfig.config().getList(a.a(""), a.a(""))
						.indexOf(repCode) == -1
						&& system.getExternalReports().indexOf(repo.getName()) == -1) {
					throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, repo.getName());
				}
			} else {
				htmlInterface.checkAccess(true);
			}
			new HTMLReport(htmlInterface, htmlInterface.getData(), repo, out).openReport(request, response);

		} finally {
			// Placed in finally so that this call is never skipped, even when the access check or
			// openReport throws.
			htmlInterface.disconnectIfNotLogged();
		}

	}

}
