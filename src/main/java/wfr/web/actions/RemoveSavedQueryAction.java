/*
 * Deletes one of the user's saved queries for the current form, named by a request parameter, and
 * then writes reload commands for the parent and for the parent's opener to out. beforeExecute
 * sets only authentication, so every other flag keeps its inherited value.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class RemoveSavedQueryAction extends Action {

	private static final long serialVersionUID = -8419376930661336780L;

	public RemoveSavedQueryAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		htmlInterface.getUserInfo().removeSavedQuery(form, getParameter(a.a("")));
		// Both reloads are written after the removal, so anything they refresh already reflects
		// the deleted query.
		reloadParent(out);
		reloadParentOpener(out, false);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
	}

}
