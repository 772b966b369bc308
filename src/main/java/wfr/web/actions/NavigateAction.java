/*
 * Handles a navigation request by passing the arguments 2 and 1, the request, the response and the
 * output writer to the HTML interface's designComSearch. beforeExecute lets unauthenticated and
 * external callers in, keeps form authorization checks and turns off the load-time display.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NavigateAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -6532641170574227711L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess   = true;
		this.showLoadTime = false;
	}
	
	public NavigateAction(HttpServletRequest request,HttpServletResponse response
			,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		htmlInterface.designComSearch(2
									 ,1
									 ,request
					                 ,response
					                 ,out);
	}
}
