/*
 * Prepares the administrator panel for a JSP page. It binds WFRConfig to the servlet context and
 * request, then reuses the HTMLAdminInterface kept in the session or creates and stores one. It
 * puts the panel in page scope and, while requiresAuthentication is true, asks it to check access.
 * If any step fails, it logs the error, writes a script block with the stack trace, then either
 * draws the logon form (for WFRUserNotLogged) or forwards the request. Either way it stops the
 * page with SkipPageException.
 */
package wfr.tags;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.SkipPageException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.StringDecoder;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class JSPAdminControllerTag extends SimpleTagSupport {
	private static final Logger logger = Logger.getLogger(JSPAdminControllerTag.class);
	/**
	 * Defaults to true, so a page that omits the attribute still gets the access check.
	 */
	private Boolean requiresAuthentication=true;
	
	public void doTag() throws JspException, IOException {
		PageContext pageContext = (PageContext) getJspContext();
	    HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
	    HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
	    // The error output goes through the response writer, while the access check writes through
	    // the page's JspWriter.
	    PrintWriter out = response.getWriter();
	    // load localized messages
		Resources resources=Resources.getInstance(request);
		WFRConfig.setContext(pageContext.getServletContext(), request);
		
		HTMLAdminInterface admin=null;
		try {
			// Keeping the panel in the session lets every admin page in one session share a single
			// instance, created only on the first request.
			admin = (HTMLAdminInterface) request.getSession().getAttribute(StringDecoder.decode(""));
	    	
	    	if (admin==null) {
	    		// initialize the Administrator panel
	    		admin=new HTMLAdminInterface(resources);
	    		request.getSession().setAttribute(StringDecoder.decode(""),admin);
	    	}
	    	// This exposes the panel to the rest of the JSP page.
	    	pageContext.setAttribute(StringDecoder.decode(""), admin);
	    	
	    	if (requiresAuthentication) {
	    		// If the custom tag attribute requiresAuthentication is set to
	    		// true, this code checks user authentication
		    	admin.checkJSPAccess(pageContext.getOut());
	    	}
		} catch (Exception e) {
			// A missing parameter becomes an empty string, so the log calls always receive a
			// non-null user name.
			String userName = request.getParameter(StringDecoder.decode(""))==null ? "" :request.getParameter(StringDecoder.decode(""));
			logger.error("SYSTEM", userName, e);
			// Shows the Stack Trace
	    	out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
	    	out.println(StringDecoder.decode(""));
	    	out.println(Functions.getStackTrace(e, resources));
	    	out.println(StringDecoder.decode(""));
	    	out.println("</script>");
	    	try {
				// Rethrowing inside a nested try selects a handler by the exception's real type: a
				// user who is not logged in gets the logon form, and any other failure gets a
				// forward.
				throw e;
			} catch(WFRUserNotLogged ue) {
		    	logger.error("SYSTEM", userName, ue);
				try {
					// the user is not logged in. Shows the login page
					if (admin!=null) {
						// admin is still null only when the failure came before the panel was
						// obtained, and then no logon form is drawn.
						admin.designLogon(out, userName, ue);
					}
				} catch(Exception ex) {
					logger.error("SYSTEM", userName, ex);
				}
			} catch(Exception ue) {
				try {
			    	request.getRequestDispatcher(StringDecoder.decode(""))
			    			.forward(request, response);
					logger.error("SYSTEM", userName, ue);
				} catch(ServletException se) {
					logger.error("SYSTEM", userName, se);
				}
			}
			// This is thrown after both branches, so the container stops evaluating the page once
			// the error output or the forward is done.
			throw new SkipPageException();
		}
	}
	
	public Boolean getRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setRequiresAuthentication(Boolean requiresAuthentication) {
		this.requiresAuthentication = requiresAuthentication;
	}

}
