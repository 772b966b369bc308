/*
 * Clears the advanced field settings kept on the current user's info for the current form, then
 * calls reloadParent. It sets the same flags as AddAdvancedFieldAction: no login needed, outside
 * access allowed, form authorization checked.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.web.Action;

public class ClearAdvancedFieldAction extends Action
{
  private static final long serialVersionUID = -3373062478526486672L;

  protected void beforeExecute() throws Exception
  {
    requiresAuthentication = false;
    checkFormAuthorization = true;
    allowsExternalAccess = true;
  }
  
  public ClearAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }

  protected void execute() throws Exception
  {
    htmlInterface.getUserInfo().clearAdvancedField(form);

    reloadParent(out);
  }
}
