/*
 * Asks the digital capture component for a code for a link given in the request, and writes a
 * response built from that code. A code of -1 or -2 adds an error line (unregistered fingerprint,
 * or fingerprint server not found). A positive code is logged and passed as the only argument to a
 * stored procedure named by a request parameter, with an optional message line after it. Apart
 * from that, a replace value of 2 writes a line that echoes the request values, and any other
 * value writes a fixed line.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.web.Action;

public class ActiondigitalcaptureAction extends Action
{
  private static final long serialVersionUID = 1391436036228506629L;
  private static final Logger logger = Logger.getLogger(ActiondigitalcaptureAction.class);

  protected void execute() throws Exception
  {
    String link = getParameter(a.a(""));
    String proc = getParameter(a.a(""));
    String msg = getParameter(a.a(""));
    int replace = getIntegerParameter(a.a(""));
    int min_size = getIntegerParameter(a.a(""));
    String rule = getParameter(a.a(""));
    // Only -1, -2 and positive codes are handled below; 0 or any value under -2 writes no error
    // and runs no procedure.
    int code = system.getDigitalCapture().query(link);

    out.println("");

    if (code == -1)
    {
      out.println(a.a("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_UNREGISTERED_FINGERPRINT)));
    }

    if (code == -2)
    {
      out.println(a.a("") + Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_FINGERPRINT_SERVER_NOT_FOUND)));
    }

    // For example, code 42 logs the procedure name with 42 and then calls that procedure with the
    // string "42".
    if (code > 0)
    {
      logger.info(htmlInterface.getUser(), system.getCode(), a.a("") + proc + a.a("") + code + a.a(""));

      data.exeStoredProcedure(proc, String.valueOf(code));

      if (msg.length() > 0)
      {
        out.println(a.a("") + Functions.stringToJs(msg)+ a.a(""));
      }
    }
    
    // This branch does not depend on code, so it also runs after an error line has been written.
    if (replace == 2)
    {
      // Text values go through stringToJs before they are joined in; the system code and the two
      // integers are appended unchanged.
      out.println(a.a("") + system.getCode() + a.a("") + Functions.stringToJs(proc) + a.a("") + replace + a.a("") +
                  min_size + a.a("") + Functions.stringToJs(rule) + a.a("") + Functions.stringToJs(msg) + a.a(""));
    }
    else
    {
      out.println(a.a(""));
    }
    
    out.println("");
  }

  public ActiondigitalcaptureAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception
  {
    super(request, response, servletContext);
  }
}
