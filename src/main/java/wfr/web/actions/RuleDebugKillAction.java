/*
 * Stops the running rule selected by an integer request parameter, then prints a resource message
 * formatted with that number, converted by stringToJs and wrapped in fixed literals. An
 * authenticated user is required.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class RuleDebugKillAction extends Action {

	private static final long serialVersionUID = -4950552147731566908L;

	public RuleDebugKillAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
			throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {

		int r= getIntegerParameter(a.a(""));
		
		system.getRuleManager().getRunningRule(r).stop();
		// The message is printed only after stop returns, so if stop throws, nothing is written.
		out.println(a.a("")
				+ Functions.stringToJs(
						resources.getString(ExceptionMessage.INFO_RULE_STOP_COMMAND, r))
				+ a.a(""));
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isInnerPrintWriter = true;
	}

}
