/*
 * Saves a grid size for the current form. execute loads the form definition over the database
 * connection and passes its GUID, a string parameter and an integer parameter to setGridSize.
 * Unauthenticated and external callers are allowed, and caching is off.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.web.Action;

public class SetsizeAction extends Action {

	private static final long serialVersionUID = -758020403244037107L;

	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		isCacheable = false;
		isInnerPrintWriter = true;
		allowsExternalAccess = true;
	}
	
	public SetsizeAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		// The form is loaded first because the size is stored under its GUID, not under the form
		// value itself.
		WFRForm wfrForm = system.getForm(form,data.connection());
		htmlInterface.getUserInfo().setGridSize(wfrForm.getGuid(),
									getParameter(a.a("")),
									getIntegerParameter(a.a("")));
	}
	
}
