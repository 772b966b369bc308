/*
 * Holds the form, component, exception and element of a rendering error. toString formats these
 * through Functions.formatError, using the resources given to setResources, which getRequest also
 * returns.
 */
package wfr.sys.HTMLInterface;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.util.Functions;
import wfr.util.Resources;

/** 
 * Error in a system. 
 */
public class HTMLError {

	// Attributes
	public WFRForm FORM;
	public WFRComponent COMPONENT;
	private Resources res;
	public Exception EXCEPTION;
	public HTMLElement ELEMENT;

	// Constructors
	public HTMLError() {
	
	}
	
	public String toString() {
	    return Functions.formatError(this.EXCEPTION, this.COMPONENT, this.FORM, res);
	}
	
	// Class Methods
	public void setResources(Resources res) {
		this.res = res;
	}
	
	public Resources getRequest() {
		return res;
	}
}
