/*
 * Stores one grid setting for the current form in the user's info by passing an integer index and
 * a string value from the request to setGrid. beforeExecute lets unauthenticated and external
 * callers in but keeps the form authorization check. Nothing is written to the output.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class SetGridAction extends Action {

	private static final long serialVersionUID = -3808387053411070397L;
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}
	
	public SetGridAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		int index = getIntegerParameter(a.a(""));
		String value = getParameter(a.a(""));
		htmlInterface.getUserInfo().setGrid(form, index, value);
	}

}
