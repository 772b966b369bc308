/*
 * Gathers the request's parameters, obtains an HTMLInterface for the request, checks access and
 * has it write the requested stream to the response. Two parameters become lists of strings, and a
 * third becomes a path string. Any exception is written into the response body as a stack trace.
 */
package wfr.web;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;

/**
 * Servlet que busca uma imagem e devolve ao cliente.
 *
 */
public class GetImage extends HttpServlet {

    private static final long serialVersionUID = -1597007947583179496L;

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @SuppressWarnings({"unchecked"})
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each list parameter is first converted with fromISOtoBASE, then split by stringToList on
        // a separator.
        List<String> streams = Functions.stringToList(Functions.fromISOtoBASE(request.getParameter(a.a(""))), a.a(""));
        List<String> params = Functions.stringToList(Functions.fromISOtoBASE(request.getParameter(a.a(""))), a.a(""));
        // The path is converted but not split, while the key is passed on raw, without conversion.
        String path = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        String key = request.getParameter(a.a(""));
        HTMLInterface hi = null;
        try {
            hi = HTMLInterface.getInstance(request);
            // Access is checked before writeStream; if the check throws, the catch block skips
            // writeStream.
            hi.checkAccess(true);
            hi.writeStream(path,
                           key,
                           streams,
                           params,
                           response,
                           this.getServletContext());
        } catch (Exception e) {
            // A failure in getInstance, checkAccess or writeStream ends here, so the client gets a
            // text trace instead of the stream.
            e.printStackTrace(response.getWriter());
        }
    } // end doGet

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

}
