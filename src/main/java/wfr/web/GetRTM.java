/*
 * Returns the text of a file from the configured directory, found from the request URI. This
 * happens only when a system advanced property reads true and the report authorization check
 * passes for the path parameter. Exceptions go into the response as a stack trace.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Servlet que busca o RTM do disco e devolve ao cliente.
 * 
 *
 */
public class GetRTM extends HttpServlet {

    private static final long serialVersionUID = -1597007947583179496L;

    /**
     * @see HttpServlet#init()
     */
    public void init() throws ServletException {
    }

    /**
     * @see HttpServlet#destroy()
     */
    public void destroy() {
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        wfr.sys.HTMLInterface.HTMLInterface hi = null;
        try {
            String key = request.getParameter(a.a(""));
            // The interface stored in the session under a prefix plus the key is reused;
            // getInstance is called only when that attribute is absent.
            if ((hi = (wfr.sys.HTMLInterface.HTMLInterface) request.getSession().getAttribute(a.a("") + key)) == null)
                hi =  wfr.sys.HTMLInterface.HTMLInterface.getInstance(request);
            // When the property is not true, nothing is written and the response stays empty.
            if (Functions.stringToBoolean(hi.getSystem().getAdvancedProperty(a.a(""))))
            {
                String path = request.getParameter(a.a(""));
                hi.checkReportAuthorization(path);
                // With context path "/app" and URI "/app/r/x.rtm", the file read is dir() +
                // "/r/x.rtm"; replaceFirst treats the context path as a regular expression.
                response.getWriter().print(Functions.getFileContent(WFRConfig.dir() + request.getRequestURI().replaceFirst(request.getContextPath(),"")));
            }        	
        }
        catch (Exception e) {
            e.printStackTrace(response.getWriter());
        }
    }

}
