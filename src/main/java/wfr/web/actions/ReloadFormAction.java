/*
 * Reloads the current form's definition through the system, using the data connection, but only in
 * development mode and only after checkManagerUser passes. It then prints a success message from
 * the resource bundle, escaped with stringToJs.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;

public class ReloadFormAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -1479107723389719650L;

	protected void beforeExecute()throws Exception
	{
		this.isCacheable = false;
		this.isInnerPrintWriter = true; 
		this.requiresAuthentication = true;
	}
	
	public ReloadFormAction(HttpServletRequest request
			               ,HttpServletResponse response
			               ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext,false);
	}
	
	protected void execute()throws Exception
	{
		// Outside development mode, no manager check runs, nothing is reloaded and nothing is
		// written.
		if (this.htmlInterface.isDevelopmentMode())
		{
			checkManagerUser();
						
			this.system.reloadForm(this.form, this.data.connection());
			
			out.println(Strings.get("")
					   +Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM))
					   +Strings.get(""));			
		}
	}
}
