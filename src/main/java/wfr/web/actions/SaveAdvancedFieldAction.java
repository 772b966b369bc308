/*
 * Saves the user's advanced-field values for the current form under a filter name. The list from
 * getAdvancedFieldNames fixes the order. Each field's value is read from a parameter whose name is
 * a fixed prefix followed by that field's index. Nothing is written to the output.
 */
package wfr.web.actions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.web.Action;

public class SaveAdvancedFieldAction extends Action {

	private static final long serialVersionUID = 6921267350992026222L;

	public SaveAdvancedFieldAction(HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}

	@Override
	protected void execute() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		List<String> fields = htmlInterface.getUserInfo().getAdvancedFieldNames(form);

		// Example: with two fields, the first gets the value of the prefix followed by 0 and the
		// second the prefix followed by 1, so the request must number its parameters in the same
		// order as the list.
		for (int i = 0; i < fields.size(); i++)
			values.put(fields.get(i), getParameter(a.a("") + i));

		String filterName = getParameter(a.a(""));
		htmlInterface.getUserInfo().saveAdvancedField(form, values, filterName);
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = false;
		checkFormAuthorization = true;
		allowsExternalAccess = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}

}
