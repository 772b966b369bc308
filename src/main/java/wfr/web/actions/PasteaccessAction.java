/*
 * Copies permissions from a source stored in the session to a target named in the request, for
 * authenticated manager users only. The source user, group and their access names are session
 * attributes. The target values are request parameters passed through checkNull. All eight values
 * and the data connection go to copyPermTo on the system's access object, and then one fixed line
 * is printed.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class PasteaccessAction extends wfr.web.Action 
{
	private static final long serialVersionUID = -894763983112536251L;

	public PasteaccessAction(HttpServletRequest request
				 			,HttpServletResponse response
				 			,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		// These values exist only if an earlier request put them in the session;
		// HttpSession.getAttribute returns null for any that are absent.
		String sourceusername = (String)session.getAttribute(Strings.get(""));
		String sourcegroupname = (String)session.getAttribute(Strings.get(""));
		String sourceuseraccessname = (String)session.getAttribute(Strings.get(""));
		String sourcegroupaccessname = (String)session.getAttribute(Strings.get(""));
		
		String targetusername = htmlInterface.checkNull(getParameter(Strings.get("")));
		String targetgroupname = htmlInterface.checkNull(getParameter(Strings.get("")));
		String targetuseraccessname = htmlInterface.checkNull(getParameter(Strings.get("")));
		String targetgroupaccessname = htmlInterface.checkNull(getParameter(Strings.get("")));
		
		system.getAccess()
			  .copyPermTo(data
						  ,sourceusername
						  ,sourcegroupname
						  ,sourceuseraccessname
						  ,sourcegroupaccessname
						  ,targetusername
						  ,targetgroupname
						  ,targetuseraccessname
						  ,targetgroupaccessname);
		
		out.println(Strings.get(""));
	}

	protected void beforeExecute()throws Exception
	{
		// requiresManagerUser limits pasting to managers on top of authentication, and isCacheable
		// false keeps the response out of any cache.
		this.requiresAuthentication = true;
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
		this.requiresManagerUser = true;
	}
}
