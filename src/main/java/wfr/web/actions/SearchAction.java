/*
 * Renders the search screen through designComSearch with arguments 1 and 1. beforeExecute lets
 * unauthenticated and external callers in but keeps the form authorization check.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class SearchAction extends Action {
	
	private static final long serialVersionUID = 1307397560069992304L;
	
	public SearchAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		// The inner writer is used when either of the two boolean parameters is true.
		isInnerPrintWriter = getBooleanParameter(a.a("")) || getBooleanParameter(a.a(""));
		showLoadTime = false;
	}
	
	protected void execute() throws Exception {
		htmlInterface.designComSearch(1, 1, request, response, out);
	}
	
}
