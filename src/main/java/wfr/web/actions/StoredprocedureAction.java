/*
 * Runs a stored procedure for the current form and prints a reply with a success message and the
 * form's URL. execute creates the HTML form to get its WFR form and URL, then calls
 * exeStroredProcedure with the SQL and procedure parameters. When that call returns false, it
 * reloads the form's result set, refreshes the data and adds a note that the form was updated.
 * Only authentication is required.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.util.Functions;
import wfr.web.Action;

public class StoredprocedureAction extends Action {

	private static final long serialVersionUID = 5432674452737633167L;
	
	public StoredprocedureAction(HttpServletRequest request, 
			  HttpServletResponse response, 
			  ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void execute() throws Exception {
		HTMLForm htmlForm = this.htmlInterface.createForm(form, out, null, null, "", true);
		String extraInfo = "";
		String sql = getParameter(a.a(""));
		String procedure = getParameter(a.a(""));
		
		// A false return takes the refresh path; true leaves extraInfo empty.
		if (!data.exeStroredProcedure(htmlForm.getWFRForm(), sql, procedure, request)) {
			ResultSet forUpdateRS = data.getFormResultSet(form, request);
			// The cast expects getFormResultSet to return a WFRResultSet; any other type throws
			// ClassCastException.
			data.refreshData(form,(WFRResultSet)forUpdateRS);
			extraInfo = resources.getString(ExceptionMessage.INFO_ACTION_EXECUTION_UPDATED_FORM);
		}
		
		out.println("");
		// The success text, the separator and extraInfo are escaped together as one string.
		out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULLY_EXECUTED_ACTION) + a.a("") + extraInfo) + a.a(""));
		out.println(a.a("") + htmlForm.getURL() + a.a(""));
		out.println("");
	}
	
	protected void beforeExecute() throws Exception {
		this.requiresAuthentication = true;
	}
	
}
