/*
 * Prints the command that opens a form found by GUID, built by HTMLForm.getFormOpenCommand with
 * null as its second argument. Form authorization is checked and external access is allowed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLForm;
import wfr.web.Action;

public class RuleopenformAction extends Action {

	private static final long serialVersionUID = 8910709851616436439L;

	@Override
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = true;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		// form is assigned inside beforeExecute from a trimmed request parameter, next to enabling
		// checkFormAuthorization, instead of keeping its inherited value.
		form = getTrimParameter(a.a(""));
	}

	public RuleopenformAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {

		// This lookup reads its parameter with getParameter, not with the trimmed read used for
		// form above.
		out.println(
				HTMLForm.getFormOpenCommand(system.getFormByGuid(getParameter(a.a(""))), null));
	}

}
