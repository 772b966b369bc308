/*
 * Releases the state kept for a form when it closes. This covers a session attribute keyed by a
 * prefix plus the form name, the form's result set held by the data object, and the form's
 * ordering entry keyed by a prefix, the system code and the form. In development mode a manager
 * check runs, the form is reloaded, and a success message is written.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.web.Action;

public class CloseformAction extends Action
{
  private static final long serialVersionUID = -1479107723389719650L;

  public CloseformAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext, false);
  }

  protected void execute() throws Exception
  {
    String resultKey = a.a("") + form;
   
    if (session.getAttribute(resultKey) != null)
    {
      session.removeAttribute(resultKey);
    }
    
    // When data is null, the form lookup and the result set close are skipped.
    if (data != null)
    {
      WFRForm obj = system.getForm(form, data.connection());
      
      data.closeFormResultSet(obj, session);
    }
    
    // The null and empty checks guard the remove. For example, form X in system S removes the key
    // made of the prefix, then S, then X.
    if (htmlInterface.getOrders() != null && !htmlInterface.getOrders().isEmpty())
    {
      htmlInterface.getOrders().remove(a.a("") + system.getCode() + form);
    }
    
    if (htmlInterface.isDevelopmentMode())
    {
      // The manager check comes before the reload and the message.
      checkManagerUser();

      system.reloadForm(form, data.connection());
      out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_RELOADED_FORM)) + a.a(""));
    }
  }

  protected void beforeExecute() throws Exception
  {
    isCacheable = false;
    isInnerPrintWriter = true;
  }
}
