/*
 * Lets a manager change the session's access type from a request parameter, then forwards to a
 * fixed URI and adds a suffix when the request asks for non-mobile mode.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.AccessType;
import wfr.util.Functions;
import wfr.web.Action;

public class ChangeModeAction extends Action
{
  private static final long serialVersionUID = -1409810866943829833L;

  public ChangeModeAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }

  protected void execute() throws Exception
  {
    String access = null;
    
    // Because && short-circuits, the parameter is read only for managers; a null or empty value
    // leaves the access type as it was.
    if (htmlInterface.isManager() && (access = getParameter(a.a(""))) != null)
    {
      if (access.length() > 0)
      {
        htmlInterface.setAccess(AccessType.get(access));
      }
    }

    String uri = a.a("");
    String mobile = getTrimParameter(a.a(""));
    // Mobile is the default: an empty trimmed parameter keeps true, and the suffix is added only
    // when stringToBoolean returns false.
    boolean isMobile = true;
    
    if (mobile.length() > 0)
    {
      isMobile = Functions.stringToBoolean(mobile);
    }
    
    if (!isMobile)
    {
      uri += a.a("");
    }
    
    forward(uri);
  }
}
