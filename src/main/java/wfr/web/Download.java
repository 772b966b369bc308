package wfr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class Download extends HttpServlet {

    private static final long serialVersionUID = 8948337422938815258L;
    private static Logger logger = Logger.getLogger(Download.class);
    private static final String CONTENT_TYPE = "";

    /**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
    }

    /**
     * Initialization of the servlet. <br>
     *
     * @throws javax.servlet.ServletException if an error occure
     */
    public void init() throws ServletException {
    }

    /**
     * The doGet method of the servlet. <br>
     * <p/>
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request  the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws javax.servlet.ServletException if an error occurred
     * @throws java.io.IOException            if an error occurred
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        Resources r = Resources.getInstance(request);

        String fileName = "";
        String fullName = null;
        InputStream stream = null;
        boolean isServiceFile = false;
        File f;
        if ((fileName = Functions.fromISOtoBASE(request.getParameter(a.a("")))) != null && !fileName.trim().equals("")) {
            String DIRECTORIO = WFRConfig.dir();
            f = new File(DIRECTORIO + a.a("") + fileName);
            fullName = f.getName();

            //Cuando ya tengamos el path completo, verificar que coincida con
            //cualquiera de los directorios permitidos.
            //////////////////////////////////////////////////////////////////
            String canonicalPath = f.getCanonicalPath().toLowerCase().replace(a.a(""), a.a(""));

            File shortPath = new File(DIRECTORIO);
            String cp = shortPath.getCanonicalPath().toLowerCase();
            cp = cp.replace(a.a(""), a.a(""));
            cp += a.a("");

            boolean passed = canonicalPath.startsWith(cp + a.a(""));
            if (passed == false)
                passed = canonicalPath.startsWith(cp + a.a(""));
            if (passed == false)
                passed = canonicalPath.startsWith(cp + a.a(""));
            if (passed == false)
                passed = canonicalPath.startsWith(cp + a.a(""));
            if (passed == false)
                passed = canonicalPath.startsWith(cp + a.a(""));
            if (!passed) {
                response.getWriter().write(r.getString(ExceptionMessage.INFO_FILE_IN_DIRECTORY_NOT_PERMITTED));
                return;
            }
            response.setHeader(a.a(""), a.a("") + fullName + a.a(""));
            response.setHeader(a.a(""), f.length() + "");
            isServiceFile = true;
        } else {
            fileName = HTMLDownload.getRequest(request.getParameter(a.a("")));
            f = new File(fileName);
            fullName = Functions.fromISOtoBASE(request.getParameter(a.a("")));
        }

        if (isServiceFile || !(fileName.endsWith(a.a("")) || fileName.endsWith(a.a("")))) {
            response.setContentType(a.a(""));

            if (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals(""))
                response.setHeader(a.a(""), a.a("") + f.getName() + a.a(""));
            else {
                if (fullName == null)
                    response.setHeader(a.a(""), a.a("") + request.getParameter(a.a("")) + a.a(""));
                else
                    response.setHeader(a.a(""), a.a("") + fullName + a.a(""));
            }
        } else {
            response.setContentType(CONTENT_TYPE);
        }

        ServletOutputStream out = null;
        byte[] buf = new byte[1024];
        int i = 0;

        try {
            stream = new FileInputStream(f);
            out = response.getOutputStream();
            while ((i = stream.read(buf)) >= 0) {
                out.write(buf, 0, i);
            }
            out.flush();
        } catch (IOException e) {
            logger.error("", "", e);
        } finally {
            if (stream != null)
                stream.close();
        }
    }

}
