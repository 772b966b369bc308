package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.util.Functions;

/**
 * A classe ReloadSystemAction oferecer a funcionalidade de recarregar
 * o sistema.
 *
 */
public class ReloadSystemAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = -9030588021489971391L;

	public ReloadSystemAction(HttpServletRequest request
					   		 ,HttpServletResponse response
					   		 ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext,false);
	}
	/**
	 * O método execute recarregará o sistema usando a função utilitária 
	 * WFRLoader.reloadSystem.
	 */
	protected void execute()throws Exception
	{
		Functions.createLoading(out,htmlInterface.getSkin().getDir(),true,resources);
		this.out.flush();
		
		String msg = wfr.sys.WFRLoader.reloadSystem(this.system.getCode());
		//remove da sessao o atributo do sistema recarregado.
		request.getSession().removeAttribute(Strings.get("")+this.system.getCode());
		
		out.println("");
		out.println(Strings.get(""));
		out.println(Strings.get("")
				   +this.system.getCode()+Strings.get("")
				   +Functions.stringToJs(msg)+Strings.get(""));
		out.println(Strings.get(""));
		out.println("");
	}
}
