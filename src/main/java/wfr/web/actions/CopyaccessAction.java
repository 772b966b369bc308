/*
 * Authenticated, manager-only action that stores four request values, each passed through
 * checkNull, as session attributes and writes a fixed line to the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class CopyaccessAction extends Action {

	private static final long serialVersionUID = 4365553066476704902L;

	public CopyaccessAction(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception {
		super(request, response, ctx);		
	}

	@Override
	protected void execute() throws Exception {
		String l1 = htmlInterface.checkNull(getParameter(a.a("")));
		String l2 = htmlInterface.checkNull(getParameter(a.a("")));
		String v1 = htmlInterface.checkNull(getParameter(a.a("")));
		String v2 = htmlInterface.checkNull(getParameter(a.a("")));
		// Each value goes under its own session key, and each call replaces the values stored by
		// the previous call.
		session.setAttribute(a.a(""), l1);
		session.setAttribute(a.a(""), l2);
		session.setAttribute(a.a(""), v1);
		session.setAttribute(a.a(""), v2);
		out.println(a.a(""));
	}

	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
		this.requiresManagerUser = true;		
	}

	
}
