/*
 * Turns form logging on or off. execute passes the database connection, a form parameter, and the
 * log and details flags to the access object's logForm, then prints a fixed reply. beforeExecute
 * requires an authenticated manager user and turns caching off.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class SetlogAction extends Action {
	
	private static final long serialVersionUID = -554839959491021540L;
	
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}
	
	public SetlogAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		boolean details = getBooleanParameter(a.a(""));
		boolean log = getBooleanParameter(a.a(""));
		system.getAccess().logForm(data.connection(), getParameter(a.a("")), log, details);
		out.println(a.a(""));
	}
}
