/*
 * Reads, writes or removes one session attribute, chosen by a type parameter. The attribute lives
 * either in the caller's HTTP session or, when the global flag is true, behind WFRRule's global
 * session methods. Key and value are wrapped by VariantPool. Each branch keeps the attribute's
 * previous or current value, and execute prints one of two replies depending on whether that value
 * is null. beforeExecute turns on the inner writer and disables caching only for GET requests.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.util.Functions;
import wfr.web.Action;

public class SessionManagerAction extends Action {

	private static final long serialVersionUID = 3003960214254188879L;

	protected void beforeExecute() throws Exception {
		searchURLMethodType();
		if (isGetMethod()) {
			isInnerPrintWriter = true;
			isCacheable = false;
		}	
		requiresAuthentication = false;
		allowsExternalAccess = true;
		checkFormAuthorization = true;
	}
	

	public SessionManagerAction(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		Variant varKey = VariantPool.get(request.getParameter(a.a("")));
		Variant varValue = VariantPool.get(request.getParameter(a.a("")));
		boolean global = getBooleanParameter(a.a(""));
		
		String type = getTrimParameter(a.a(""));
		Object value = null;
		
		if (a.a("").equals(type)) {
			if (global)
				value = WFRRule.setGlobalSessionAttribute(varKey, varValue);
			else {
				// The old value is read before it is overwritten so the reply reports what was
				// replaced; a new key gives null.
				value = request.getSession().getAttribute(varKey.getString());
				request.getSession().setAttribute(varKey.getString(), varValue.getObject());
			}
		} else if (a.a("").equals(type)) {
			if (global)
				value = WFRRule.getGlobalSessionAttribute(varKey);
			else
				value = request.getSession().getAttribute(varKey.getString());
		} else if (a.a("").equals(type)) {
			if (global)
				value = WFRRule.removeGlobalSessionAttribute(varKey);
			else {
				// The value is read before removal so the reply can still show what was removed.
				value = request.getSession().getAttribute(varKey.getString());
				request.getSession().removeAttribute(varKey.getString());
			}
		}
		
		// A type that matches no branch leaves value null and gives the same reply as a missing
		// attribute.
		if (value == null) {
			out.print(a.a(""));
		} else {
			// The value is turned into a string with toString and escaped with stringToJs before
			// it is wrapped.
			out.print(a.a("") + Functions.stringToJs(value.toString(), true) + a.a(""));
		}
		
	}

}
