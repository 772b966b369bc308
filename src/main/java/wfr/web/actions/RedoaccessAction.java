/*
 * Prints a single fixed line and does nothing else. Only authenticated manager users get here, and
 * the output goes through the inner print writer and is not cached.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class RedoaccessAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -199923373354034482L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
		this.requiresManagerUser = true;
	}

	public RedoaccessAction(HttpServletRequest request
			               ,HttpServletResponse response
			               ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}
	
	protected void execute()throws Exception
	{
		out.println(Strings.get(""));
	}
}
