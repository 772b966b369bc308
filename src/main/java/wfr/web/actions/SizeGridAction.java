/*
 * Saves a grid size like the set-size action, but keys it by the form value itself instead of a
 * loaded GUID, so no database lookup happens. A login is required, and caching is off.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class SizeGridAction extends Action {

	private static final long serialVersionUID = -1648029733138339817L;
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	public SizeGridAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	protected void execute() throws Exception {
		htmlInterface.getUserInfo().setGridSize(form,
												getParameter(a.a("")),
												getIntegerParameter(a.a("")));
	}
}
