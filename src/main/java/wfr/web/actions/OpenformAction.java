/*
 * Opens a form named by a request parameter, moves it to the record index given by another
 * parameter, and then draws it. A numeric flag parameter can switch the form's mode first: 2 calls
 * edit, 1 calls include, and any other value leaves the form in its positioned state.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.sys.HTMLInterface.HTMLForm;

public class OpenformAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = 8779612949889271570L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess   = true;
	}
	
	public OpenformAction(HttpServletRequest request
			     		 ,HttpServletResponse response
			     		 ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		String formname = getParameter(Strings.get(""));
		int absoluteIndex = getIntegerParameter(Strings.get("")); 
		int flag = -1;
		
		try
		{
			// A missing or non-numeric flag makes parseInt throw. The exception is swallowed and
			// flag stays -1, so neither mode branch runs; for example "abc" gives -1.
			flag = Integer.parseInt(getParameter(Strings.get("")));
		}
		catch(Exception e)
		{}
		
		//criar o HTMLForm e posicionar no registro informado.
		HTMLForm htmlForm = htmlInterface.createForm(this.form
									   			    ,out
									   			    ,request
									   			    ,response
									   			    ,formname
									   			    ,true);

		// Positioning comes first, so edit, include and design all run with the form on the
		// requested record.
		htmlForm.absolute(absoluteIndex);
		
		if (flag==2)
		{
			htmlForm.edit();
			
		}
		
		if (flag==1)
		{
			htmlForm.include();
		}
		
		htmlForm.design();
	}
}
