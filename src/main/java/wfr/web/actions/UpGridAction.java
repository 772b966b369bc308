/*
 * Handles a grid-move request that external users may send: it passes the current form and an
 * integer request parameter to the user info's upGrid, then reloads the parent page through the
 * inherited writer.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class UpGridAction extends Action {
	private static final long serialVersionUID = 8955916111272952555L;

	@Override
	protected void beforeExecute() throws Exception {
		// This action is for external users
		this.requiresAuthentication = false;
		// Access to the form is still checked even though no login is required.
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
	}

	public UpGridAction(HttpServletRequest request, HttpServletResponse response, ServletContext context)
			throws Exception {
		super(request, response, context);
	}

	@Override
	protected void execute() throws Exception {
		this.htmlInterface.getUserInfo().upGrid(this.form,	getIntegerParameter(a.a("")));
		this.reloadParent(out);
	}
}
