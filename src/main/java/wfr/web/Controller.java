/*
 * Handles GET and POST the same way. process works out an event name, asks ActionFactory for the
 * matching Action and runs it. Any Throwable is sent to handleException, which writes a response
 * chosen by the exception's type and logs it when an Action exists. handleException is public and
 * static, so it can also be called with a null Action; in that case nothing is logged, and some
 * branches write nothing.
 */
package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRRuleStopException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class Controller extends HttpServlet {

    private static final long serialVersionUID = 3956319911221254389L;

    /**
     * Built once at class load from a prefix plus Settings.CHARSET, and applied to every response
     * in process.
     */
    private static final String CONTENT_TYPE = a.a("") + Settings.CHARSET;

    /**
     * Static and cleared after the first process call, so the configured buffer size is set only
     * on the response of that first request.
     */
    private static boolean first = true;

    private static final Logger logger = Logger.getLogger(Controller.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    /**
     * Picks its writer first: the Action's own writer when there is one, so error output joins
     * what the action already wrote, else the response writer. It then rethrows e so the catch
     * clauses act as a type switch; the first matching clause wins, and the final Throwable clause
     * takes everything else.
     */
    public static void handleException(HttpServletRequest request, HttpServletResponse response,
                                       Action action, Throwable e) {
        Resources r = Resources.getInstance(request);
        PrintWriter out = null;

        if (action != null && action.getOut() != null) {
            out = action.getOut();
        } else {
            try {
                out = response.getWriter();
            } catch (Exception lex) {
                // A getWriter failure is only logged here, and out stays null.
                logger.error("", "", lex);
            }
        }

        String webKey = request.getParameter(a.a(""));

        try {
            throw e;
        } catch (WFRMustChangePassword wmue) {
            out.println(a.a("") +
                    JS.getPath(a.a("")) + a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + Functions.stringToJs(webKey) + a.a("") +
                    Functions.stringToJs(wmue.getShowMessage(r)) + a.a(""));
            out.println(a.a(""));
            out.println("");

            // User and system code for the log come from the Action's HTMLInterface, so logging
            // happens only when an Action exists.
            if (action != null) {
                HTMLInterface hi = action.htmlInterface;
                logger.error(hi.getUser(), hi.getSystem().getCode(), wmue);
            }
        } catch (WFRSystemExpired vt) {
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + Functions.stringToJs(webKey) + a.a("") +
                    Functions.stringToJs(vt.getShowMessage(r)) + a.a(""));
            out.println(a.a(""));
            out.println("");

            if (action != null) {
                HTMLInterface hi = action.htmlInterface;
                logger.error(hi == null ? "" : hi.getUser(), webKey,
                        vt.getMessage() == null ? a.a("") : vt.getMessage(), vt);
            }
        } catch (WFRUserNotLogged vt) {
            // The logon page is drawn only when an Action supplies the HTMLInterface; without one,
            // this branch writes nothing.
            if (action != null) {
                HTMLInterface hi = action.htmlInterface;
                hi.designLogon(out, request, vt, r);
            }
        } catch (WFRRuleStopException we) {
            if (action != null) {
                HTMLInterface hi = action.htmlInterface;
                logger.error(hi.getUser(), hi.getSystem().getCode(), we);
            }
        } catch (WFRCompileException we) {
            // With an Action, the error is logged, and a logon page is shown only to an
            // unauthenticated user. Without one, the message and stack trace are written after
            // escaping through stringToJs.
            if (action != null) {
                HTMLInterface hi = action.htmlInterface;
                logger.error(hi.getUser(), hi.getSystem().getCode(), we);
                if (!hi.isAuthenticated())
                    hi.designLogon(out, request, we, r, hi.getUser());
            } else {
                String stackTrace = Functions.stringToJs(Functions.getStackTrace(we, r));
                out.println(a.a("") +
                        JS.getPath(a.a("")) + a.a(""));
                out.println("");
                out.println(a.a(""));
                out.println(a.a("") + Functions.stringToJs(we.getShowMessage(r)) +
                        a.a("") + stackTrace + a.a(""));
                out.println(a.a(""));
                out.println("");
            }
        } catch (Throwable t) {
            // Stays null when there is no Action, so formatFinalException then gets neither
            // application resources nor a form.
            ApplicationResources ar = null;

            if (action != null) {
                ar = action.htmlInterface.getSystem().getApplicationResources();
                WFRForm form = null;
                try {
                    // The form is fetched again only to enrich the error output; if that fails,
                    // form stays null.
                    form = action.htmlInterface.getSystem().getForm(action.getForm(), action.getData().connection());
                } catch (Exception torm) {
                    //No importa si no se puede volver a obtener la forma.
                }
                Functions.formatFinalException(t, out, response, r, form, ar);
            } else
                Functions.formatFinalException(t, out, response, r, null, ar);

            if (action != null) {
                HTMLInterface hi = action.htmlInterface;
                logger
                        .error(hi == null ? "" : hi.getUser(), webKey,
                                t.getMessage() == null ? a.a("") : t
                                        .getMessage(), t);
            }
        }
    }

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(CONTENT_TYPE);
        WFRConfig.setContext(getServletContext(), request);

        if (first) {
            int buff = WFRConfig.config().getInt(a.a(""), a.a(""));
            // A value of -1 from the configuration means no buffer size is set.
            if (buff != -1)
                response.setBufferSize(buff);
            first = false;
        }

        Action act = null;

        try {
            // An empty or missing event parameter falls back to the servlet path without its
            // leading slash and with two substrings removed.
            String event = request.getParameter(a.a(""));
            if (event == null || event.length() == 0)
                event = request.getServletPath().substring(1).
                        replace(a.a(""), "").
                        replace(a.a(""), "");
            // If getAction throws, act is still null, and handleException runs without an Action.
            act = ActionFactory.getAction(request, response, getServletContext(), event);
            act.doAction();
            //!!! No se pone nada más después del act.doAction().!!!!
        } catch (Throwable e) {
            Throwable ex = e;

            // On the .NET platform, ThreadDeath is dropped without writing anything to the
            // response.
            if (Functions.isDotNetPlatform() && ex instanceof ThreadDeath) {
                //Do not propagate this exception to the response.
            } else {
                // Reflection wraps the action's own exception; unwrapping it when the cause is an
                // Exception lets handleException match the real type. Error causes stay wrapped.
                if (ex instanceof InvocationTargetException) {
                    if (ex.getCause() != null && ex.getCause() instanceof Exception) {
                        ex = ex.getCause();
                    }
                }
                handleException(request, response, act, ex);
            }
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }
}
