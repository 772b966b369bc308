/*
 * Runs a page's controller action before its body. doStartTag sets the response content type,
 * builds a JspAction from the request, response and servlet context, and copies all nine tag flags
 * onto it before calling doAction. On success the body is included. If anything throws,
 * Controller.handleException handles the exception and the body is skipped. If the handler itself
 * fails, its exception is wrapped in a JspException.
 */
package wfr.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import unnamed.StringDecoder;

import wfr.util.Settings;
import wfr.web.Controller;
import wfr.web.actions.JspAction;

public class JSPControllerTag  extends BodyTagSupport{
	/**
	 * The constructor does not reassign isCacheable or requiresAuthentication, so they start as
	 * true and false from these initializers.
	 */
	protected boolean isCacheable = true;
	protected boolean isInnerPrintWriter=false;
	protected boolean requiresManagerUser=false;
	protected boolean showLoadTime = true;
	protected boolean allowsExternalAccess = false;
	protected boolean checkFormAuthorization = false;
	protected boolean requiresAuthentication = false;
	protected boolean checkRuleAuthorization = false;
	protected boolean checkReportAuthorization = false;
	/**
	 * Computed once per class load by appending Settings.CHARSET to a decoded prefix.
	 */
	private static final String CONTENT_TYPE = StringDecoder.decode("") + Settings.CHARSET;
	private static final long serialVersionUID = 6400667157861808478L;
	
	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}
	public boolean isCheckRuleAuthorization() {
		return checkRuleAuthorization;
	}
	/**
	 * doStartTag returns only SKIP_BODY or EVAL_BODY_INCLUDE and never a buffered result, so the
	 * container does not call this method.
	 */
	public void doInitBody() throws JspException {
	
    }

	public void setCheckFormAuthorization(boolean checkFormAuthorization) {
		this.checkFormAuthorization = checkFormAuthorization;
	}
    
	public boolean isRequiresAuthentication() {
		return requiresAuthentication;
	}
	
	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser = requiresManagerUser;
	}
	
	public boolean isCheckReportAuthorization() {
		return checkReportAuthorization;
	}
	
	public int doStartTag() throws JspException {
		HttpServletRequest request  = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		// The content type is set before the action runs, so anything the action writes uses this
		// charset.
		response.setContentType(CONTENT_TYPE);
		// The action is declared outside the try so the handler still receives it; it is null when
		// the JspAction constructor itself threw.
		JspAction action=null;
		try {
			action=new JspAction(request,response,pageContext.getServletContext());
			action.setCacheable(isCacheable);
			action.setRequiresAuthentication(requiresAuthentication);
			action.setInnerPrintWriter(isInnerPrintWriter);
			action.setRequiresManagerUser(requiresManagerUser);
			action.setShowLoadTime(showLoadTime);
			action.setAllowsExternalAccess(allowsExternalAccess);
			action.setCheckFormAuthorization(checkFormAuthorization);
			action.setCheckRuleAuthorization(checkRuleAuthorization);
			action.setCheckReportAuthorization(checkReportAuthorization);
			
			// This call runs only after every flag is copied, because the flags shape what the
			// action does.
			action.doAction();
		} catch (Exception e) {
			try {
				Controller.handleException(request, response, action, e);
			} catch(Exception ex) {
				throw new JspException(ex);
			}
			// The body is skipped after a handled failure, so page content does not render beneath
			// the error handling.
			return SKIP_BODY;
		}
		return EVAL_BODY_INCLUDE;
	}
    
	public void setCheckReportAuthorization(boolean checkReportAuthorization) {
		this.checkReportAuthorization = checkReportAuthorization;
	}
	
	public void setAllowsExternalAccess(boolean allowsExternalAccess) {
		this.allowsExternalAccess = allowsExternalAccess;
	}
	
	public void setCacheable(boolean cacheable) {
		this.isCacheable = cacheable;
	}
	
	public boolean isInnerPrintWriter() {
		return isInnerPrintWriter;
	}
	
	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}

	public boolean isCacheable() {
		return isCacheable;
	}
	
	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime = showLoadTime;
	}
	
	public boolean isShowLoadTime() {
		return showLoadTime;
	}
	
	public boolean isCheckFormAuthorization() {
		return checkFormAuthorization;
	}
	
	public void setInnerPrintWriter(boolean isInnerPrintWriter) {
		this.isInnerPrintWriter = isInnerPrintWriter;
	}
	
	/**
	 * These assignments repeat the field initializers and leave isCacheable and
	 * requiresAuthentication unchanged.
	 */
	public JSPControllerTag() {
		super();
		isInnerPrintWriter=false;
		requiresManagerUser=false;
		showLoadTime = true;
		allowsExternalAccess = false;
		checkFormAuthorization = false;
		checkRuleAuthorization = false;
		checkReportAuthorization = false;
	}
	
	public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
		this.checkRuleAuthorization = checkRuleAuthorization;
	}
	
	public void setRequiresAuthentication(boolean requiresAuthentication) {
		this.requiresAuthentication = requiresAuthentication;
	}

}
