/*
 * Removes an advanced field, chosen by an integer index parameter, from the current user's
 * settings for this form, then reloads the parent page with reloadParent. Unauthenticated and
 * external callers are allowed, and form authorization is checked.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class RemoveAdvancedFieldAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -8432239748774854480L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess  = true;
	}
	
	public RemoveAdvancedFieldAction(HttpServletRequest request
									,HttpServletResponse response
									,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		int index = getIntegerParameter(Strings.get(""));		
		htmlInterface.getUserInfo().removeAdvancedField(form, index);		
		reloadParent(out);		
	}	
}
