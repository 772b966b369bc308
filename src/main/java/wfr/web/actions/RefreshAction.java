/*
 * Redraws one component of the current form. It loads the form definition with the data
 * connection, finds the component named by a request parameter, and builds an HTML element for it.
 * The element is bound to the form's result set and output writer and then refreshed.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;

public class RefreshAction extends wfr.web.Action
{
	private static final long serialVersionUID = -6841048146351839753L;

	protected void beforeExecute()throws Exception
	{
		this.isCacheable = false;
		this.isInnerPrintWriter = true;
	}
	
	public RefreshAction(HttpServletRequest request
						,HttpServletResponse response
						,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}
	
	protected void execute()throws Exception
	{
		String fieldName = this.getParameter(Strings.get(""));
				
		wfr.com.WFRForm wfrform = system.getForm(this.form,this.data.connection());
		ResultSet rs = data.getFormResultSet(this.form, request);
		wfr.com.WFRComponent component = wfrform.getComponent(fieldName);

		// The element is built from the component with the interface, data, system, result set and
		// writer. It gets the request and response before refresh is called.
		HTMLElement element = HTMLElementFactory.getInstance(this.htmlInterface
															,this.data
															,component
															,this.system
															,rs
															,this.out);

		element.setHttpServletRequest(request);
		element.setHttpServletResponse(response);
		
		// Only components whose isDBAware is true take the submitted value from the request before
		// refreshing.
		if (component.isDBAware())
		{
			element.setValue(this.getParameter(Strings.get("")));
		}
		
		element.refresh();
	}
}
