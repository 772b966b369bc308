/*
 * Sets up each request before it reaches the rest of the chain. It first publishes the request and
 * response through HTMLInterface's thread-local holders. On the first request seen, it loads
 * configuration, JS and the locale resources; later requests only bind resources. When the request
 * carries an id parameter, it fetches the matching HTMLInterface from the session, exposes it as a
 * request attribute and brackets the chain call with beginWork and endWork.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class ContextFilter implements Filter {
    private static final Logger logger = Logger.getLogger(ContextFilter.class);
    /**
     * Static and shared by every request, so the one-time setup below runs only until one request
     * finishes it.
     */
    private static boolean contextLoaded = false;

    /* (non-Javadoc)
      * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
      */
    public void doFilter(ServletRequest req, ServletResponse res,
                         FilterChain chain) throws IOException, ServletException {
        String _id;
        HTMLInterface hi = null;
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // Used as the suffix of the session attribute key that locates this request's
        // HTMLInterface.
        _id = req.getParameter(a.a(""));

        // Set before the chain runs so that code further down can reach the current request and
        // response without having them passed in.
        HTMLInterface.CURRENT_REQUEST.set(request);
        HTMLInterface.CURRENT_RESPONSE.set(response);
        try {
            if (!contextLoaded) {
                WFRConfig.setContext(request.getSession().getServletContext(), request);
                JS.load();
                String locale;
                // A blank or missing WebrunLocale cookie falls back to the locale from the
                // configuration.
                if ((locale = Functions.getCookie(request, "WebrunLocale")) == null || locale.trim().length() == 0)
                    locale = WFRConfig.config().get(a.a(""), a.a(""));
                Resources.getInstance(request, locale);
                // Set only after every setup step has returned, so an exception in them leaves the
                // flag false and the next request tries again.
                contextLoaded = true;
            } else {
                Resources.getInstance(request);
            }

            // With no id, or no session entry for it, hi stays null and the finally block skips
            // endWork.
            if (_id != null && _id.length() > 0) {
                if ((hi = (HTMLInterface) request.getSession().getAttribute(a.a("") + _id)) != null) {
                    request.setAttribute(a.a(""), hi);
                    hi.beginWork(request);
                }
            }
            chain.doFilter(req, res);
        } finally {
            // An endWork failure is only logged, so it cannot replace an exception thrown by the
            // chain.
            try {
                if (hi != null)
                    hi.endWork(request);
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /* (non-Javadoc)
      * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
      */
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /* (non-Javadoc)
      * @see javax.servlet.Filter#destroy()
      */
    public void destroy() {
    }

}
