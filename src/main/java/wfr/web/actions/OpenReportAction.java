/*
 * Renders a report named by a request parameter. execute asks the HTML interface for a report
 * builder bound to the current form, output, request and response, copies the interface's access
 * level onto it, then calls design. beforeExecute lets in unauthenticated and external callers but
 * turns on report authorization.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.sys.HTMLInterface.HTMLReportBuilder;

public class OpenReportAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -8014719459391940875L;

	public OpenReportAction(HttpServletRequest request
			 			   ,HttpServletResponse response
			 			   ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		String reportname = getParameter(Strings.get(""));
		
		HTMLReportBuilder htmlReportBuilder = htmlInterface.createReport(this.form
									   			    				    ,out
									   			    				    ,request
									   			    				    ,response
									   			    				    ,reportname
									   			    				    ,true);
		// The access level is copied before design(), so the builder already holds it when the
		// report is drawn.
		htmlReportBuilder.setAccess(htmlInterface.getAccess());
		htmlReportBuilder.design();
	}

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.allowsExternalAccess   = true;
		this.checkReportAuthorization = true;
	}
}
