/*
 * Runs a WebFlow rule named by the servlet path and returns its result as the HTTP response.
 * process reads the system code, form name and password from multipart fields or from plain
 * parameters. It then reuses a session HTMLInterface or creates one, refuses anything that is not
 * a WebFlow rule, and builds form data when a form is named. Request values are mapped to the
 * rule's inputs by name, and the rule runs inside a transaction. Rule output and re-rendered
 * components go to a private buffer, and only the rule's return value reaches the client. Every
 * failure is rethrown as a ServletException.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleMetaData;
import wfr.rules.WFRRuleType;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class ExternalRulesServlet extends HttpServlet {

    private static final long serialVersionUID = -5037974416177596278L;
    /**
     * Filled once at class load. On the plain-parameter path, a request fails if one of these
     * names is also a rule input name.
     */
    private static final List<String> FORBIDDEN_PARAMS = new ArrayList<String>();

    static {
        FORBIDDEN_PARAMS.add(a.a(""));
        FORBIDDEN_PARAMS.add(a.a(""));
        FORBIDDEN_PARAMS.add("");
        FORBIDDEN_PARAMS.add(a.a(""));
        FORBIDDEN_PARAMS.add(a.a(""));
    }

    /**
     * The order matters: the system must be resolved before the rule, and the rule's metadata must
     * exist before inputs can be mapped onto its positions.
     */
    public void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Resources r = null;

        try {
            String formName = "";
            String systemCode = "";
            String systemPassword = null;

            //upload files////////////////////////////////////////////////////
            String DIRECTORIO = WFRConfig.dir();
            // mkdirs ensures the upload repository exists before the file upload factory is given
            // it.
            File tempDir = new File(DIRECTORIO + a.a(""));
            tempDir.mkdirs();

            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            List<FileItem> items = null;

            if (isMultipart) {
                //Create a factory for disk-based file items
                /////////////////////////////////////////////
                DiskFileItemFactory factory = new DiskFileItemFactory();
                // 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB): uploaded parts below this size
                // stay in memory, and larger ones go to tempDir.
                factory.setSizeThreshold(1024 * 1024 * 1024);
                factory.setRepository(tempDir);

                //Create a new file upload handler
                //////////////////////////////////
                ServletFileUpload upload = new ServletFileUpload(factory);

                //Parse the request
                ///////////////////
                items = upload.parseRequest(request);
                // The first pass keeps only the three control fields; file parts and rule inputs
                // are handled after the rule is known.
                for (Iterator<FileItem> it = items.iterator(); it.hasNext(); ) {
                    FileItem item = it.next();
                    String fieldName = item.getFieldName();

                    if (item.isFormField()) {
                        String value = null;
                        value = item.getString(Settings.CHARSET);
                        if (fieldName.equals(a.a("")))
                            systemCode = value;
                        else if (fieldName.equals(a.a("")))
                            formName = value;
                        else if (fieldName.equals(""))
                            systemPassword = value;
                    }
                }
            } else {
                // Any of these can be null here; the system code is checked just below, and a
                // blank form name simply means no form.
                formName = request.getParameter(a.a(""));
                systemCode = request.getParameter(a.a(""));
                systemPassword = request.getParameter("");
            }
            ///////////////////////////////////////////////////////////////////

            if (systemCode == null || systemCode.trim().length() == 0)
                throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);

            boolean isForm = formName != null && formName.trim().length() > 0;

            //Crear instancia de HTMLInterface a partir del systemCode (para encontrar al WFRSystem)
            ////////////////////////////////////////////////////////////////////////////////////////
            HTMLInterface hi = (HTMLInterface) request.getSession().getAttribute(a.a("") + systemCode);
            // A session entry keyed by a prefix plus the system code is reused. Otherwise a new
            // instance is built with the password and tagged with the client address and host; it
            // is not put into the session here.
            if (hi == null) {
                hi = HTMLInterface.getInstance(request, systemCode, systemPassword);
                hi.setRemoteAddress(request.getRemoteAddr());
                hi.setRemoteHost(request.getRemoteHost());
            }
            WFRSystem system = hi.getSystem();
            // The StringWriter behind this writer is never read, so anything the rule or the
            // rendered components print is discarded.
            PrintWriter out = new PrintWriter(new StringWriter());

            //No se crea HTMLDocument, solo se ejecuta la regla WEBFLOW.
            ///////////////////////////////////////////////////////////////

            //Obtener el nombre de la regla
            ///////////////////////////////
            String ruleName = request.getServletPath().substring(1).replace(a.a(""), "");

            // Must run before the rule: an unauthenticated interface needs its own database
            // connection and session timeout.
            allowsAnonymousAccess(request, hi);

            //En esta categoría solo se ejecutan reglas de WebFlow
            //-----------------------------------------------------------------
            boolean isWebFlow = system.ruleTypeIsWebFlow(ruleName);

            // Any other rule type is rejected before any data is loaded.
            if (!isWebFlow)
                throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_WEB_RULE, ruleName);
            WFRData data = hi.getData();

            r = hi.getResources();

            WFRResultSet rs = null;
            WFRFormData formData;
            // With a form, the form's result set is loaded and copied into formData, so the rule
            // can read and change its fields.
            if (isForm) {
                WFRForm form = system.getForm(formName, data.connection());
                rs = (WFRResultSet) data.getFormResultSet(formName, request);
                formData = new WFRFormData(rs, request, form, data, out);
                formData.fill(rs);
            } else
                formData = new WFRFormData();

            WFRRuleClient client = new WFRRuleClient(system, data, out, request);
            WFRRule rule = system.getRuleManager().getRuleClass(ruleName, client, data.connection(), formData, hi.isDevelopmentMode());

            WFRRuleMetaData metaData = rule.getMetaData();
            // Slots follow the order of the rule's metadata, and inputNames gives the name for
            // each slot.
            Variant param[] = new Variant[metaData.size()];
            String inputNames[] = rule.getInputNames();

            //Obtener los parametros redundantes necesarios
            ///////////////////////////////////////////////
            if (metaData.size() > 0) {
                if (isMultipart && items != null) {
                    for (Iterator<FileItem> it = items.iterator(); it.hasNext(); ) {
                        FileItem item = it.next();
                        String fieldName = item.getFieldName();
                        // Fields that match no input, or whose position falls outside the array,
                        // are skipped.
                        int i = getParamPosition(inputNames, fieldName);
                        if (i < 0 || param.length <= i)
                            continue;
                        if (item.isFormField()) {
                            //Agregar el campo de forma al arreglo de
                            // parametros de la
                            // regla.
                            WFRRuleType param_type = metaData.get(i);
                            String fieldValue = item.getString(Settings.CHARSET);
                            param[i] = new Variant(param_type, fieldValue);
                        } else {
                            // An empty file part is deleted and leaves its slot null, which later
                            // becomes VARIANT_NULL.
                            if (item.getSize() > 0)
                                param[i] = new Variant(item.get());
                            else
                                item.delete();
                        }
                    }
                } else {
                    Enumeration<?> e = request.getParameterNames();

                    while (e.hasMoreElements()) {
                        String name = (String) e.nextElement();
                        boolean isAllowed = allowedParam(name);
                        int position = getParamPosition(inputNames, name);

                        // A forbidden name only causes an error when it matches a rule input;
                        // otherwise it is skipped like any unknown parameter.
                        if (!isAllowed && position >= 0) {
                            throw new WFRException(ExceptionMessage.ERROR_INVALID_RULE_INPUT_PARAMETER, name);
                        }
                        if (position < 0)
                            continue;

                        if (param.length <= position)
                            continue;

                        param[position] = new Variant(metaData.get(position), request.getParameter(name));
                    }
                }
            }
            // Every slot is filled, so the rule always gets exactly metaData.size() values, with
            // absent inputs as VARIANT_NULL.
            for (int i = 0; i < param.length; i++) {
                if (param[i] == null) {
                    param[i] = Variant.VARIANT_NULL;
                }
            }

            // If execute throws, the commit is skipped and the exception goes straight to the
            // catch block.
            data.connection().startTransactionIfNecessary();
            Variant value = rule.execute(param);
            data.connection().commitTransaction();

            if (isForm) {
                // Components the rule changed are rendered again, but into the discarded buffer,
                // so they only refresh server-side state.
                List<WFRComponent> changed = formData.updateResultSetWithChanged(data);
                for (int i = 0; i < changed.size(); i++) {
                    HTMLElement he = HTMLElementFactory.getInstance(hi, data, changed.get(i), system, rs, out);
                    he.setHttpServletRequest(request);
                    he.setHttpServletResponse(response);
                    he.innerHTML(new WFRPrintWriter(out), "");
                }
            }

            //Mostrar la salida desviada por la regla.
            //////////////////////////////////////////
            if (!value.isNull()) {
                Object resultValue = value.getObject();
                // A byte[] result is written raw to the output stream; anything else is written as
                // text through toString. A null result writes nothing.
                if (resultValue != null && resultValue instanceof byte[]) {
                    response.getOutputStream().write((byte[]) resultValue);
                } else {
                    response.getWriter().println(value.toString());
                }
            }
        } catch (Exception e) {
            // r is still null when the failure happened before the interface's resources were
            // obtained.
            if (r == null)
                r = Resources.getThreadResources();

            String errorMessage;

            // WebrunException provides a localized message; other exceptions use their plain
            // message, which may be null.
            if (e instanceof WebrunException)
                errorMessage = ((WebrunException) e).getShowMessage(r);
            else
                errorMessage = e.getMessage();

            System.out.println(errorMessage);
            // Only the message is carried on; the original exception is not attached as the cause.
            throw new ServletException(errorMessage);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    private boolean allowedParam(String name) throws Exception {
        return !FORBIDDEN_PARAMS.contains(name);
    }

    /**
     * Returns the first index whose name matches ignoring case, or -1 for a null or empty array or
     * no match; for example, inputs {"Id","Code"} and the name "code" give 1.
     */
    private int getParamPosition(String[] useParams, String name) {
        int pos = -1;
        if (useParams == null || useParams.length <= 0)
            return pos;
        for (int i = 0; i < useParams.length; i++) {
            if (useParams[i].equalsIgnoreCase(name)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    private void allowsAnonymousAccess(HttpServletRequest req, HTMLInterface hi) throws Exception {
        //Verificar el soporte anonimo.
        /////////////////////////////////
        if (!hi.isAuthenticated()) {
            HttpSession session = req.getSession();
            // The session timeout is changed only when it differs from the interface's session
            // time; the request attribute set below marks the request as anonymous.
            if (session.getMaxInactiveInterval() != hi.getSessionTime())
                session.setMaxInactiveInterval(hi.getSessionTime());
            //Crear la conexión a DB del hi para todos los accessos a la DB.
            ////////////////////////////////////////////////////////////////
            hi.connect();
            req.setAttribute(a.a(""), true);
        }
    }

    /**
     * The doPost method of the servlet. <br>
     * <p/>
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request  the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws javax.servlet.ServletException if an error occurred
     * @throws java.io.IOException            if an error occurred
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }
}
