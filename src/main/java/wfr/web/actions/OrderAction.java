package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.Strings;

import wfr.database.CachedResultSet;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;

public class OrderAction extends wfr.web.Action 
{ 
	private static final long serialVersionUID = 8416984207923968951L;

	protected void beforeExecute()throws Exception
	{
		this.requiresAuthentication = false;
		this.checkFormAuthorization = true;
		this.allowsExternalAccess = true;
	}
	
	public OrderAction(HttpServletRequest request
			     	  ,HttpServletResponse response
			     	  ,ServletContext servletContext)throws Exception
	{
		super(request, response, servletContext);
	}
	
	protected void execute()throws Exception
	{
		CachedResultSet restore;
		/* ***********************************************************************
		 * 
		 * 			ROTINA UTILIZADA PARA ORDENAR A GRADE ATIVA.
		 * 
		 * ***********************************************************************/
		
		ResultSet rs = null;
		String orFieldName = null;
		String orUrl = null;
		HTMLInterface.WFRGridOrder gridorder = null;
		
		orFieldName = getParameter(Strings.get(""));//OR = ORDERBY
		orUrl = getParameter(Strings.get(""));//OR = ORDERBY
		//RECUPERA A ORDENACAO DA GRADE. SE AINDA NAO EXISTIR, E CRIADA UMA NOVA.
		
		gridorder = (HTMLInterface.WFRGridOrder)htmlInterface.getOrders()
						   		 			 .get(Strings.get("")+orUrl+form);
		
		if (gridorder==null)
		{
			gridorder = htmlInterface.new WFRGridOrder();
			htmlInterface.getOrders()
						 .put(Strings.get("")+orUrl+form, gridorder);
		}
		
		String orderbyclause = "";

		orderby:
		{
			/*ESSA CONDICAO E EXECUTADA QUANDO A PARTIR DA ENTRADA DO USUARIO SEJA DESEJADO 
			 * REALIZAR A LIMPEZA DA ORDENACAO ATIVA*/ 
			if (orFieldName.equalsIgnoreCase(""))
			{
				orderbyclause = "";
				gridorder.fields.clear();
				gridorder.order.clear();
				break orderby;
			}

			
			if (gridorder.fields.containsKey(orFieldName))
			{
				String order = (String)gridorder.fields.get(orFieldName);
				
				if (order.length()==0)
				{
					gridorder.fields.remove(orFieldName);
					gridorder.fields.put(orFieldName, Strings.get(""));
				}
				else
				{
					/**
					 * SE O CAMPO AJA SIDO UTILIZADO PARA ORDENACAO DEVE SER REMOVIDO DA 
					 * LISTA DE COLUNAS
					 */
					gridorder.fields.remove(orFieldName);
					gridorder.order.remove(orFieldName);
				}
			}
			else
			{
				gridorder.fields.put(orFieldName, "");
				gridorder.order.add(orFieldName);
			}
			
			for(int i=0;i<gridorder.order.size();i++)
			{
				if (orderbyclause.length()>0)
				{
					orderbyclause += Strings.get("");
				}
				
				String desc = (String)gridorder.fields.get(gridorder.order.get(i));
				
				orderbyclause += gridorder.order.get(i);
				
				if (desc.length()>0)
				{
					orderbyclause += Strings.get("");
				}
			}
		}
		
		//ORDENACAO DO RESULTSET EM CACHE
		restore = (CachedResultSet)data.getFormResultSet(form, request);
		rs = data.order(restore,orderbyclause);
		//ENVIAR ESTE RESULTSET PARA AS VARIAVEIS GLOBAIS. SOBRESCREVENDO O EXISTENTE.
		data.setFormResultSet(form, rs);
		
		out.println("");
		out.println(Strings.get(""));
		out.println(Strings.get("")
							+Functions.stringToJs(orUrl)+Strings.get("")
							+form+Strings.get("")
							+Functions.stringToJs(orFieldName)+Strings.get(""));
		out.println(Strings.get(""));
		out.println("");		
	}
}
