/*
 * Reloads a report file named in the request, but only in development mode and after a manager
 * check. Otherwise it does nothing. Login is not required and outside access is allowed, so the
 * mode and manager checks are what guard the reload.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class ClosereportAction extends Action
{
  private static final long serialVersionUID = 6091145835243813655L;

  public ClosereportAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext, false);
  }

  protected void execute() throws Exception
  {
    if (htmlInterface.isDevelopmentMode())
    {
      checkManagerUser();
      
      String file = getParameter(a.a(""));

      system.reloadReport(file);
    }
  }
  
  protected void beforeExecute() throws Exception
  {
    requiresAuthentication = false;
    isCacheable = false;
    isInnerPrintWriter = true;
    allowsExternalAccess = true;
  }
}
