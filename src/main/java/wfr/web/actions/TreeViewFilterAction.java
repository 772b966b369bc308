/*
 * Filters the nodes of a tree view component on the current form. execute loads the form
 * definition, looks up the component named by a parameter and fetches the form's result set. These
 * go, with the interface, data and system objects, into an HTMLTreeview, which gets the request
 * and response before filter runs with the filter text. Only the inner writer flag is set.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.sys.HTMLInterface.HTMLTreeview;
import wfr.web.Action;

public class TreeViewFilterAction extends Action {

	private static final long serialVersionUID = -194483397959528697L;

	public TreeViewFilterAction(HttpServletRequest request,
													  HttpServletResponse response, 
													  ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = true;
	}
	
	protected void execute() throws Exception {
		WFRForm wfrForm = system.getForm(form, htmlInterface.getData().connection());
		WFRComponent component = wfrForm.getComponent(getParameter(a.a("")));
		ResultSet formRs = data.getFormResultSet(form, request);
		String filter = getParameter(a.a(""));
		
		HTMLTreeview treeView = new HTMLTreeview(htmlInterface, data, system, component, formRs, out);
		// The request and response are attached before filter runs, so the tree view has them
		// during filtering.
		treeView.setHttpServletRequest(request);
		treeView.setHttpServletResponse(response);
		treeView.filter(filter);
	}
}
