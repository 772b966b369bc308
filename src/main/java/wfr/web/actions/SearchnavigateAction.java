/*
 * Runs the same search rendering as the plain search action, but passes 2 as the second argument
 * to designComSearch. Access rules match: no login, external access allowed, form authorization
 * still checked, and no inner writer flag set.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class SearchnavigateAction extends Action {
	
	private static final long serialVersionUID = -2823771727448268754L;
	
	public SearchnavigateAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		htmlInterface.designComSearch(1, 2, request, response, out);
	}
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}
	
}
