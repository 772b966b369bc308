/*
 * Prints the INFO_NOT_IMPLEMENTED resource message, converted by stringToJs and wrapped in fixed
 * literals. It reads no request parameter and calls no rule method. beforeExecute sets only
 * authentication and the inner print writer.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class RuleDebugPauseAction extends Action {

	private static final long serialVersionUID = 5861097849367872507L;

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isInnerPrintWriter = true;
	}

	public RuleDebugPauseAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		out.println(a.a("")
				+ Functions.stringToJs(resources.getString(ExceptionMessage.INFO_NOT_IMPLEMENTED)) + a.a(""));
	}

}
