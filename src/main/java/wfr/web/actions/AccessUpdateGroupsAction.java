/*
 * Runs, for a logged-in manager only, the access component's group update over the request's
 * database connection, then prints one fixed line. beforeExecute sets the inherited flags that
 * shape the request: login and manager rights required, inner print writer, no caching.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class AccessUpdateGroupsAction extends Action
{
  private static final long serialVersionUID = -8252667272131840773L;

  public AccessUpdateGroupsAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }

  protected void execute() throws Exception
  {
    // The update uses the connection held by the data object, so it runs on the same connection as
    // the rest of this request.
    system.getAccess().updateGroups(data.connection());

    out.println(a.a(""));
  }
  
  protected void beforeExecute() throws Exception
  {
    requiresAuthentication = true;
    requiresManagerUser = true;
    isInnerPrintWriter = true;
    isCacheable = false;
  }
}
