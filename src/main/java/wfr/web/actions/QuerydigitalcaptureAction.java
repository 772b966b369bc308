/*
 * Looks up a fingerprint template through the system's digital-capture service and writes the
 * outcome as lines of output. A result of -1 or -2 prints an interaction error message from the
 * resource bundle. A positive result prints the control name from the request together with the
 * returned number. The opening and closing lines are printed in every case.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;

public class QuerydigitalcaptureAction extends wfr.web.Action 
{
	private static final long serialVersionUID = 663701729984198156L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = true;
	}

	public QuerydigitalcaptureAction(HttpServletRequest request
						  ,HttpServletResponse response
						  ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}
	
	protected void execute()throws Exception
	{		
		String template = getParameter(Strings.get(""));
		String control = getParameter(Strings.get(""));
		
		// For a result of 0, or a negative value other than -1 and -2, only the surrounding lines
		// are written, with no message.
		int res = this.system.getDigitalCapture().query(template);
		
		out.println("");
		
		if (res==-1)
		{
			out.println(Strings.get("")
						+Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
		}
		
		if (res==-2)
		{
			out.println(Strings.get("")
					+Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
		}
		
		
		// For example, a result of 17 writes the control name escaped by stringToJs and the number
		// 17 in one line, followed by one more fixed line.
		if (res>0)
		{
			out.println(Strings.get("")
					                +Functions.stringToJs(control)+Strings.get("")
					                +res+Strings.get(""));
			out.println(Strings.get(""));			
		}
		
		out.println(Strings.get(""));
		out.println("");		
	}
}
