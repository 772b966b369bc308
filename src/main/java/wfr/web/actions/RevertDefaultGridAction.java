package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

/**
 * Reverts the user's grid for the current form to its default and reloads the parent's opener.
 * Access is governed by form authorization rather than login.
 */
public class RevertDefaultGridAction extends Action {

	private static final long serialVersionUID = 2749066932021915158L;

	public RevertDefaultGridAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		htmlInterface.getUserInfo().revertDefaultGrid(form);
		// The session attribute stored under the form name is dropped too, so a value kept under
		// that key is not reused after the revert.
		session.removeAttribute(form);
		reloadParentOpener(out, true);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
	}

}
