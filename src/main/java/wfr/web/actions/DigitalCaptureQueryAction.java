/*
 * Authenticated action that passes one request parameter to the system's digital capture query and
 * prints the integer result as the response body.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class DigitalCaptureQueryAction extends Action {
	
	private static final long serialVersionUID = -7681341932152500721L;

	public DigitalCaptureQueryAction(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception {
		super(request, response, ctx);
	}

	protected void execute() throws Exception {

		String query = getParameter(a.a(""));

		int queryResult = system.getDigitalCapture().query(query);
		
		out.println(queryResult);

	}

	@Override
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = true;
		this.showLoadTime = false;
	}

}
