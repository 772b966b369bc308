/*
 * Restores one advanced field of the current form, named by a request parameter, in the user's
 * info, then writes a reload command for the parent's opener. Access rests on form authorization
 * rather than login, and external access is allowed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class RestoreAdvancedFieldAction extends Action {

	private static final long serialVersionUID = 5816355270809552549L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}

	public RestoreAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		String field = getParameter(a.a(""));
		htmlInterface.getUserInfo().restoreAdvancedField(form, field);
		reloadParentOpener(out);
	}
}
