/*
 * Renders a report, either on its own or over the current form's result set. A non-numeric report
 * parameter is turned into a report code through a database lookup keyed by the parameter and the
 * system code, unless the system has embedded reports. Otherwise the parameter is used as the code
 * directly. The resolved report comes from system.getReport, and HTMLReport designs it into out.
 */
package wfr.web.actions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLReport;
import wfr.util.Functions;
import wfr.web.Action;

public class ReportAction extends Action {

	private static final long serialVersionUID = 7185171217271951347L;

	public ReportAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		String report = getParameter(a.a(""));
		String code;

		// Example: a numeric value such as 42 skips the lookup and becomes the code; a non-numeric
		// name is looked up only when reports are not embedded, and is otherwise used as is.
		if (!Functions.isNumeric(report) && !system.hasEmbeddedReports()) {
			PreparedStatement ps = data.connection().getPreparedStatement(
					a.a(""));
			ps.setString(1, report);
			ps.setString(2, system.getCode());
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read; when no row matches, ERROR_REPORT_NOT_FOUND is
			// thrown and no report is built.
			if (rs.next())
				code = rs.getString(a.a(""));
			else
				throw new WFRException(ExceptionMessage.ERROR_REPORT_NOT_FOUND);
		} else
			code = report;

		HTMLReport repo = new HTMLReport(htmlInterface, data, system.getReport(code, data.connection()), out);
		// An empty form means the report is designed from the request alone; otherwise the form's
		// result set is fetched first and passed to design.
		if (form.length() == 0)
			repo.design(request);
		else {
			ResultSet rs = data.getFormResultSet(form, request);
			repo.design(rs, request);
		}
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		allowsExternalAccess = true;
		checkReportAuthorization = true;
	}

}
