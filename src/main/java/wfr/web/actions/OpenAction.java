/*
 * Opens the current system for the caller and ends by forwarding to a built query string. With no
 * stored user or password, it either logs on through the HTML interface or throws
 * WFRUserNotLogged, depending on the system's authentication property. A manager may then set the
 * access level from a request parameter. The query string is made from the incoming one, or from
 * the system code when the request has none. A flag parameter that converts to false adds a suffix
 * to the query string.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.AccessType;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;

public class OpenAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -1409810866943829833L;

	public OpenAction(HttpServletRequest request
			 		 ,HttpServletResponse response
			 		 ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}

	protected void execute()throws Exception
	{
		String queryString = "";
		
		//se nao esta autenticado...
		if (htmlInterface.getUser().length()==0||htmlInterface.getPassword().length()==0)
		{
			// Logon runs only when the property equals the configured string, ignoring case; any
			// other value means a logged-in user is required.
			if (system.getProperty(ComponentProperty.REQUER_AUTENTICACAO)
					  .equalsIgnoreCase(Strings.get("")))
			{
				htmlInterface.logonSys(out
									  ,Strings.get("")
		                  			  ,Strings.get("")
		                  			  ,dataConnection
		                  			  ,request
		                  			  ,response
		                  			  ,false
		                  			  ,true);			
			}
			else
			{
				//autenticacao de usuario é obrigatoria.
				throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
			}
		}
		
		String access = null;
		
		//se for administrador. 
		//Poderá definir o nivel de acesso sem que este precare de validacao
		if (htmlInterface.isManager()&&(access=getParameter(Strings.get("")))!=null&&access.length()>0)
		{
			htmlInterface.setAccess(AccessType.get(access));
		}

		//recuperando todos os parametros da url ou definir o padrao com o codigo do sistema.
		queryString = Strings.get("");
		
		// A null or empty incoming query string falls back to the system code, so the forward
		// target always carries one of the two.
		if (getRequest().getQueryString()!=null&&getRequest().getQueryString().length()>0)
		{
			queryString += getRequest().getQueryString();
		}
		else
		{
			queryString += Strings.get("")+system.getCode();
		}
		
		boolean check = true;
		
		String value = null;
		// An empty parameter keeps check true and the query string unchanged; only a value that
		// stringToBoolean turns into false adds the extra suffix.
		if ((value=getTrimParameter(Strings.get(""))).length()>0)
		{
			check = Functions.stringToBoolean(value);
			if (!check)
			{
				queryString += Strings.get("");
			}
		}
		
		forward(queryString);		
	}
}
