/*
 * Reloads the system's menus through the request's database connection and then prints a fixed
 * string. Only an authenticated manager user may run it, and its response is not cached.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class ResetMenusAction extends Action {

	private static final long serialVersionUID = 3720996012459374952L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}

	public ResetMenusAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		system.reloadMenus(data.connection());
		// This line follows the reload, so it is printed only if reloadMenus returns without
		// throwing.
		out.println(a.a(""));

	}

}
