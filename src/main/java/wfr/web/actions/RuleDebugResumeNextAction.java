/*
 * Calls resumeNext on the running rule selected by an integer request parameter; it differs from
 * the resume-all action only in that call. An authenticated user is required, and nothing is
 * written to the output.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class RuleDebugResumeNextAction extends Action {
	
	private static final long serialVersionUID = -525425927327840127L;
	
	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isInnerPrintWriter = true;
	}

	public RuleDebugResumeNextAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		int r= getIntegerParameter(a.a(""));
		system.getRuleManager().getRunningRule(r).resumeNext();

	}

}
