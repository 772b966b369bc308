/*
 * Passes four request strings, a level and show and enabled flags to setAllPermission on the
 * access component, then prints one fixed line. Login and manager rights are required, and the
 * output is not cached.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class ChangeallaccessAction extends Action
{
  private static final long serialVersionUID = -8252667272131840773L;

  protected void beforeExecute() throws Exception
  {
    requiresAuthentication = true;
    isCacheable = false;
    isInnerPrintWriter = true;
    requiresManagerUser = true;
  }

  public ChangeallaccessAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }

  protected void execute() throws Exception
  {
    // This local named data hides the inherited data field, which is why this.data is passed first
    // in the call below and this string is passed second.
    String data = htmlInterface.checkNull(getParameter(a.a("")));
    String formulario = htmlInterface.checkNull(getParameter(a.a("")));
    String campo = htmlInterface.checkNull(getParameter(a.a("")));
    String grupo = htmlInterface.checkNull(getParameter(a.a("")));
    // Level, show and enabled are read with the typed getters and do not go through checkNull.
    int level = getIntegerParameter(a.a(""));
    boolean show = getBooleanParameter(a.a(""));
    boolean enabled = getBooleanParameter(a.a(""));

    system.getAccess().setAllPermission(this.data, data, formulario, campo, grupo, level, show, enabled);

    out.println(a.a(""));
  }
}
