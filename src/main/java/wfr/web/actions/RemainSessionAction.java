/*
 * Prints the current date and the session identifier. No authentication is needed, and the output
 * uses the inner print writer and is not cached.
 */
package wfr.web.actions;

import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class RemainSessionAction extends wfr.web.Action
{
	private static final long serialVersionUID = 8498843247484043682L;

	public RemainSessionAction(HttpServletRequest request
							  ,HttpServletResponse response
							  ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext,false);
	}
	
	protected void execute()throws Exception
	{
		// getSession() with no argument creates a session when the request has none, so an
		// identifier is always available to print.
		this.out.println(new Date()+Strings.get("")+this.request.getSession().getId());
	}
	
	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.isInnerPrintWriter = true;
		this.isCacheable = false;
	}

}
