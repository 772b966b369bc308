/*
 * Streams a gallery image whose file name comes from a request parameter. It requires no
 * authentication or form authorization and sets output type 1, then hands the cleaned name to the
 * HTML interface's designImageStream with the response and servlet context.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

public class OpenImageStreamFromGaleryAction extends wfr.web.Action
{ 
	private static final long serialVersionUID = -2369515242714898041L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = false;
		this.outputType = 1;
	}
	
	public OpenImageStreamFromGaleryAction(HttpServletRequest request
										  ,HttpServletResponse response
										  ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}
	
	protected void execute()throws Exception
	{
		String filename;
		
		filename = getParameter(Strings.get(""));
		
		// String.replace removes every occurrence of the configured substring, not just the first,
		// before the name reaches designImageStream.
		filename = filename.replace(Strings.get("")
								   ,"");
		
		htmlInterface.designImageStream(filename,response,servletContext);
	}
}
