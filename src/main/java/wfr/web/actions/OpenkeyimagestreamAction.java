/*
 * Streams an image for one record of the current form. The field name and the key value both come
 * from request parameters. They are passed, with the form, request, response and servlet context,
 * to the HTML interface's designImageStream.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class OpenkeyimagestreamAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = 433332413045429489L;

	/**
	 * Only external access and output type 1 are set here; the other access flags keep the values
	 * the base Action gives them.
	 */
	protected void beforeExecute()throws Exception
	{
		this.allowsExternalAccess = true;
		this.outputType = 1;
	}
	
	public OpenkeyimagestreamAction(HttpServletRequest request
			       				   ,HttpServletResponse response
			       				   ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		String field = this.getParameter(Strings.get(""));
		String keyValue = this.getParameter(Strings.get(""));
		
		this.htmlInterface.designImageStream(this.form
						   					,field
						   					,keyValue
						   					,this.response
						   					,this.request
						   					,this.servletContext);
	}
}
