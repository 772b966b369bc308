/*
 * Reloads the current form's definition through the request's connection and prints a success
 * message, but only in development mode. beforeExecute limits the action to an authenticated
 * manager user, with no caching.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class ResetFormAction extends Action {

	private static final long serialVersionUID = 1116359542417718988L;

	public ResetFormAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		// Outside development mode the request ends with empty output and no error.
		if (htmlInterface.isDevelopmentMode()) {
			system.reloadForm(form, data.connection());
			// The resource message passes through stringToJs before it is wrapped in the fixed
			// literals, so it can sit inside script text.
			out.println(a.a("")
					+ Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM))
					+ a.a(""));
		}

	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
		requiresManagerUser = true;
	}

}
