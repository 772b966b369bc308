/*
 * Removes a shortcut from the logged user's shortcut collection, identified only by an id read
 * from the request, and writes nothing to the output; the response is not cached.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRShortcut;
import wfr.web.Action;

public class RemoveshortcutAction extends Action {

	private static final long serialVersionUID = -6028409299726030465L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	public RemoveshortcutAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		// The id is the only value set on this fresh WFRShortcut before it is handed to remove.
		WFRShortcut sh = new WFRShortcut();
		sh.setId(getParameter(a.a("")));
		htmlInterface.getShortcut().remove(sh);
	}

}
