package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action das paginas JSP (criada pela tag JSPControllerTag): faz as
 * verificacoes configuradas na tag; o conteudo e escrito pelo corpo da pagina.
 */
public class JspAction extends wfr.web.Action
{
	private static final long serialVersionUID = -2785311420853626214L;

	public JspAction(HttpServletRequest request
					,HttpServletResponse response
					,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	/**
	 * Na pagina JSP a falta de acesso e mostrada na propria pagina.
	 */
	protected void checkAuthentication()throws Exception
	{
		if (requiresAuthentication)
		{
			htmlInterface.checkJSPAccess(out, true);
		}
	}

	/**
	 * Entrega o que as verificacoes escreveram antes do corpo da pagina.
	 */
	protected void execute()throws Exception
	{
		out.flush();
	}
}
