/*
 * Removes from the session the attribute whose key is a fixed prefix joined to a request
 * parameter, so a parameter value F gives the prefix followed by F. The output is not cached and
 * uses the inner print writer.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class ClosesystemAction extends Action
{
  private static final long serialVersionUID = -1009649729120167650L;

  public ClosesystemAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext, false);
  }

  protected void execute() throws Exception
  {
    String fileName = a.a("") + getParameter(a.a(""));

    session.removeAttribute(fileName);
  }

  protected void beforeExecute() throws Exception
  {
    isCacheable = false;
    isInnerPrintWriter = true;
  }
}
