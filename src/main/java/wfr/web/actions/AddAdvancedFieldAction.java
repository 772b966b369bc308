/*
 * Stores one advanced field and its values on the current user's info for the current form, then
 * calls reloadParentOpener with the output writer. The flags allow the call without login and from
 * outside, but the form's authorization is still checked.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class AddAdvancedFieldAction extends Action
{
  private static final long serialVersionUID = 7146333790746897658L;

  protected void beforeExecute() throws Exception
  {
    requiresAuthentication = false;
    checkFormAuthorization = true;
    allowsExternalAccess = true;
  }
  
  public AddAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }

  protected void execute() throws Exception
  {
    String field = getParameter(a.a(""));
    String values = getParameter(a.a(""));

    // The field and values strings come straight from the request and are passed on without
    // checks.
    htmlInterface.getUserInfo().addAdvancedField(form, field, values);

    reloadParentOpener(out);
  }
}
