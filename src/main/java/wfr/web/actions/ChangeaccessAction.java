/*
 * Updates one group's access permission for a system, form and field named in the request, and
 * then writes a fixed block of output. Both login and manager rights are required.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.web.Action;

public class ChangeaccessAction extends Action
{
  private static final long serialVersionUID = -3311159155359727413L;

  public ChangeaccessAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }

  protected void execute() throws Exception
  {
    // This local named system hides the inherited field, so the system object is reached as
    // this.system below. Each request value goes through checkNull before use.
    String system = htmlInterface.checkNull(getParameter(a.a("")));
    String form = htmlInterface.checkNull(getParameter(a.a("")));
    String field = htmlInterface.checkNull(getParameter(a.a("")));
    String visible = htmlInterface.checkNull(getParameter(a.a("")));
    String groups = htmlInterface.checkNull(getParameter(a.a("")));

    WFRAccessPermission permission = this.system.getAccess().getGroupPermission(groups, system, form, field, visible);
    
    // The permission first takes new values from the whole request. It is then saved over the data
    // connection against the group looked up with the same groups value, so the save follows the
    // update.
    permission.update(request);
    permission.updatePermission(data.connection(), this.system.getAccess().getGroup(groups));

    out.println("");
    out.println(a.a(""));
    out.println(a.a(""));
    out.println(a.a(""));
    out.println("");
  }
  
  protected void beforeExecute() throws Exception
  {
    requiresAuthentication = true;
    requiresManagerUser = true;
  }
}
