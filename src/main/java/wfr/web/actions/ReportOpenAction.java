/*
 * Opens a report chosen by a request parameter that goes straight to system.getReport, and lets
 * HTMLReport write it to the request's response. No access flags are set in this class, so all of
 * them keep their inherited values.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLReport;
import wfr.web.Action;

public class ReportOpenAction extends Action {

	private static final long serialVersionUID = -6392197249417121285L;

	public ReportOpenAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {

		new HTMLReport(htmlInterface, data, system.getReport(getParameter(a.a("")), data.connection()), out)
				.openReport(request, response);
	}

}
