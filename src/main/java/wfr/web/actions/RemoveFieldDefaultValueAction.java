/*
 * Removes one field's saved default value for the current user. beforeExecute sets the inherited
 * access flags. execute then reads a form name and a field name from request parameters and passes
 * them to WFRDefaultValue, together with the user's default-values map and the system code.
 * Nothing is written to the output.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRDefaultValue;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.web.Action;

public class RemoveFieldDefaultValueAction extends Action {

	private static final long serialVersionUID = 2511640178154034449L;
	private static Logger logger = Logger.getLogger(RemoveFieldDefaultValueAction.class);

	@Override
	protected void beforeExecute() throws Exception {
		// No login is demanded here; access rests on the form authorization check, and external
		// access is allowed.
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

	public RemoveFieldDefaultValueAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		
		try {
			// Only the form name goes through fromISOtoBASE; the field name is used exactly as
			// received.
			String formName = Functions.fromISOtoBASE(request.getParameter(a.a("")));
			String fieldName = request.getParameter(a.a(""));
			WFRDefaultValue defaultValue = new WFRDefaultValue(htmlInterface.getUser());
			defaultValue.removeFieldDefaultValue(htmlInterface.getDefaultValuesMap(), system.getCode(), formName, fieldName);
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller receives no exception and no
			// message.
			logger.error(htmlInterface.getUser(),system.getCode(),e.getMessage(),e);
		}
		
	}	

}
