package wfr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLGrid;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;

/**
 * Manage automatic refresh of forms when values have been just chosen or introduced.
 */
public class GetDependences extends HttpServlet 
{
	private static final long	serialVersionUID = -5955398280814913761L;

	// Private,recursive function to update dependent fields
	private void doDependences(String origin,String value,HTMLInterface html,ResultSet rs,WFRForm form,WFRComponent c,HTMLElement element,PrintWriter out,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Check if the original field is associated with this component
		boolean found = false;
		for(String s : c.getFields())
		{
			if(s.equals(origin) == false)
			{
				// Get the list of components associated with the specified field
				List<WFRComponent> components = form.getComponentsByField(s);
			
				for(int i=0;i<components.size();i++)
				{
					if(components.get(i) == c) continue;
					
					WFRComponent component = components.get(i);
					
					// Get element interface
					HTMLElement dependent_element = HTMLElementFactory.getInstance(html,html.getData(),component,html.getSystem(),rs,out);
					dependent_element.setHttpServletRequest(request);
					dependent_element.setHttpServletResponse(response);
					
					// Set field automatic value
					found = dependent_element.setValue(origin,value) || found;
					
					if(found)
					{
						// Call the HTML generation method
						dependent_element.innerHTML(new WFRPrintWriter(out),"");

						// Recursive call to the same function
						this.doDependences(s,element.getValue(),html,rs,form,component,dependent_element,out,request,response);
					}
				}			
			}
		}
	}
	
	/**
	 * Process the HTTP request
	 * 
	 * @param request Object that encapsulates the request to the servlet
	 * @param response Object that encapsulates the response from the servlet
	 * 
	 * @throws ServletException If an error occurs while handling the request
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException 
	{		
		HTMLInterface html = null;
		try 
		{			
			response.setContentType(a.a("") + Settings.CHARSET);
			response.setHeader(a.a(""),a.a(""));
			response.setHeader(a.a(""),a.a(""));
			response.setDateHeader(a.a(""),0);
			PrintWriter out = new InnerPrintWriter(response.getWriter());
		
			String 				vteor = Functions.fromISOtoBASE(request.getParameter(a.a("")));	// Value of theor field
			String				theor = request.getParameter(a.a(""));							// Name of theor field
			String				form_name = Functions.fromISOtoBASE(request.getParameter(a.a("")));	// Full name of current form
			String				session_label = request.getParameter(a.a(""));					// Session id
			String				component_form_name = null;
			boolean 			can_insert = "".equalsIgnoreCase(request.getParameter(a.a(""))) ? true : false;	// Should we only get insert or editing forms?
			boolean				excluir = (request.getParameter(a.a("")) != null && !request.getParameter(a.a("")).equals(a.a(""))) ? true : false;	// Should the HTML of the current component be included as well?
			int 				code_component = -1;										// Code of the current component
	
			// Find the code of the current component (if available)
			if( (request.getParameter(a.a("")) != null) && (request.getParameter(a.a("")).equals("") == false) && (request.getParameter(a.a("")).equals(a.a("")) == false) )
				component_form_name = request.getParameter(a.a(""));
				
			// The HTMLInterface is retrieved from the session
			html = (HTMLInterface)request.getSession().getAttribute(a.a("") + session_label);

			WFRSystem sistema = html.getSystem();
			WFRComponent component = null;

			// Get data interface
			WFRData		data = html.getData();
			
			// Get current form
			WFRForm 	form = sistema.getForm(form_name,data.connection());
			
			// Store containers of the components
			Set<WFRComponent> components = new HashSet<WFRComponent>();			
				
			// Name(s) of the changed field(s)
			String campo = "";
			
			// Get the ResultSet to use in case we are dealing with queries
			ResultSet rs = data.getFormResultSet(form_name,request);	
		
			// If we are working on a component, use the form of that component
			boolean form_component = false;
			if(component_form_name != null)
			{
				form_component = true;
			
				form_name = Functions.fromISOtoBASE(request.getParameter(a.a("")));
				form = sistema.getForm(form_name,data.connection());
				component = form.getComponent(component_form_name);
				
				// Get the ResultSet to use in case we are dealing with queries
				rs = data.getFormResultSet(form_name,request);	
				
				for(String s : component.getFields())
					components.addAll(component.getForm().getComponentsByField(s)); 
			}
			else
			{
				if(theor.indexOf(a.a("")) != -1)
				{
					code_component = Integer.parseInt(theor.replace(a.a(""),"").replace(a.a(""),"").replace(a.a(""),""));
					component = form.getComponent(String.valueOf(code_component));
					
					for(String s : component.getFields())
					{
						if(campo.length() > 0)campo = campo.concat(a.a("")).concat(s);
						else campo = s;
						components.addAll(component.getForm().getComponentsByField(s));
					}
					
				}else
				{
					for(String s : theor.split(a.a("")))
					{					
						components.addAll(form.getComponentsByField(s));
					}
					
					campo = theor;
				}
			}
			Iterator<WFRComponent> iterator = components.iterator();
	
			
			//Loop through all the component
			boolean found = false;
			while(iterator.hasNext())
			{
				component = iterator.next();
				
				// Get element interface
				HTMLElement element = HTMLElementFactory.getInstance(html,data,component,sistema,rs,out);
				element.setHttpServletRequest(request);
				element.setHttpServletResponse(response);
				
				// Allow only editable fields if necessary
				if(can_insert && !HTMLGrid.isAllowed(element)) continue;
				
				
				// Set the new value unless we are working on a component
				if((form_component == false))
				{
					if(campo.indexOf(';') > 0)
					{									
						Map<String,String> teor_values = Functions.extractCompositeValue(vteor);
						
						for(String attr : campo.split(a.a("")))
						{
							String v = teor_values.get(attr);
							found = element.setValue(attr,v) || found;
						}
					}else found = element.setValue(campo,vteor) || found;
				}
	
				// The current component's own HTML is only written if requested
				if((component.getCode() != code_component) || excluir)
				{
					// Call the HTML generation method
					element.innerHTML(new WFRPrintWriter(out),"");
				}
				
				//2 = Recursive part!
				if((form_component == false) && found)
				{
					// Recursive call to the function
					this.doDependences(campo,vteor,html,rs,form,component,element,out,request,response);
				}
			}
			out.close();
		}catch(Exception e) 
		{
			throw new ServletException(e);
		}
	}
 
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		processRequest(request,response);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException 
	{
		processRequest(request,response);
	}
}
