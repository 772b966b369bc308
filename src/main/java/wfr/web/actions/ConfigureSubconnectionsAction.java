/*
 * Manager-only action that reads up to ten subconnection definitions from system properties, picks
 * one by index, and applies the requested operation to its parameter set. Operations can add a
 * parameter, remove one, or overwrite values from the request. The chosen subconnection is then
 * passed to updateAsSubconnection and exposed as request attributes. Every branch appends text to
 * a message string, which is appended to the forward path at the end, so non-managers receive only
 * an error message.
 */
package wfr.web.actions;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFREFile;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;
import wfr.web.Action;

public class ConfigureSubconnectionsAction extends Action {

	private static final long serialVersionUID = 3003960214254188879L;

	private static final Logger logger = Logger.getLogger(ConfigureSubconnectionsAction.class);
	
	public ConfigureSubconnectionsAction(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception {
		super(request, response, ctx);
	}	

	protected void execute() throws Exception {

		// The message starts as a prefix plus a request value; later branches only append to it.
		String message = a.a("") + getParameter(a.a(""));
		// An empty index becomes null so the lowest configured slot is chosen later; a non-numeric
		// value throws NumberFormatException.
		Integer index = getParameter(a.a("")).equals("") ? null : Integer.valueOf(getParameter(a.a("")));
		String operation = getParameter(a.a(""));
		
		if(htmlInterface.isManager()){
			// LinkedHashMap keeps slots in insertion order, which is ascending from 1 to 10, so
			// the first key is the lowest configured slot.
			Map<Integer, WFREFile> subconexoens = new LinkedHashMap<Integer, WFREFile>();		
			for(int i = 1; i <= 10; i++) {
				ComponentProperty dbnameproperty = ComponentProperty.getByDescription(a.a("")+i+a.a(""));
				ComponentProperty fileProperty = ComponentProperty.getByDescription(a.a("")+i+a.a(""));
				// A slot counts only when its name property exists and has a non-empty value; the
				// file property for that slot is read without a null check.
				if(dbnameproperty != null && system.getProperty(dbnameproperty).length() > 0){
					String dbName = system.getProperty(dbnameproperty);
					StringBuilder file = new StringBuilder(system.getProperty(fileProperty));
					WFREFile wfrfile = new WFREFile(file);
					wfrfile.setName(dbName);
					subconexoens.put(i, wfrfile);
				}				
			}
						
			if(subconexoens.size()<1){
				message +=a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUBCONNECTIONS_DOES_NOT_EXISTS));
			}else{
				WFREFile subConnection = null;
				
				// For example, with slots 3 and 7 configured and no index given, index becomes 3.
				if(index==null)
					index = subconexoens.keySet().iterator().next();
				
				subConnection = subconexoens.get(index);
				
				request.setAttribute(a.a(""), index);
								
				// Adds a parameter with an empty value; a blank name or an existing name only
				// appends a message and changes nothing.
				if(operation.equals(a.a(""))){
					String n = getParameter("");
					if(n==null || n.trim().length() <= 0){
						n = "";
						message +=a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_UNDEFINED_PARAMETER));
					}else if(subConnection.hasParameter(n)){
						message +=a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_PARAMETER_ALREADY_EXIST));
					}else{
						subConnection.setParameter(n, "");
					}
				}
				
				// Removes the named parameter; a blank name is ignored.
				if(operation.equals(a.a("")) ){
					String n = getParameter("");
					if(n!=null && n.trim().length() > 0){
						subConnection.removeParameter(n);
					}
				}
								
				// Any non-empty operation copies submitted values onto existing parameters,
				// touching a key only when the request carries the prefixed name for it.
				if(operation.length()>0){
					Iterator it = subConnection.getParameters().keySet().iterator();
					
					boolean next = it.hasNext();
					while(next) {
						String k = (String) it.next();
						if(request.getParameter(a.a("") + k) == null) {
							next = it.hasNext();
							continue;
						}
						String v = getParameter(a.a("") + k);
						
						// For the key configured for this database type, a value equal to one
						// fixed string is not written, so the stored value stays as it was.
						if(k.equalsIgnoreCase(WFRConfig.database().get(subConnection.getDBType(), a.a("")))) {
							if (!v.equalsIgnoreCase(a.a("")))
								subConnection.setParameter(k, v);
						}else
							subConnection.setParameter(k, v);
						next = it.hasNext();
					}
				}
				
				// One operation passes false and adds a reload notice; every other operation,
				// including an empty one, passes true.
				if(operation.equals(a.a(""))) {
					subConnection.updateAsSubconnection(index, getParameter(a.a("")), false);
					message+=a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_INFO_UPDATED_SUCCESSFULL_RELOAD_SYSTEM));
				} else {
					subConnection.updateAsSubconnection(index, getParameter(a.a("")), true);
				}
				
				request.setAttribute(a.a(""), WFRConfig.database().get(subConnection.getDBType(), a.a("")).toUpperCase());
				request.setAttribute(a.a(""), subConnection);
				request.setAttribute(a.a(""), subconexoens);
			}
		}else{
			message +=a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_LOG_LIKE_MANAGER));
		}
		
		// Both the manager and non-manager branches reach this point, and the accumulated message
		// is appended to the target path.
		request.getRequestDispatcher(a.a("") + message).forward(request, response);		
	}

	@Override
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = false;
		isCacheable = false;
		requiresAuthentication = false;
		allowsExternalAccess = true;
		checkFormAuthorization = true;
	}
}
