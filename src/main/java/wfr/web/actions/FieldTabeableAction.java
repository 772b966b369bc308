/*
 * Authenticated action that adds a tabable-field entry or removes one for the current user, form
 * and system code, depending on an action parameter. Both branches build a WFRTabableField holding
 * only its code and pass it, along with the user's tabable field map, to WFRTabable. Errors are
 * logged and swallowed, so nothing about a failure reaches the response.
 */
package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.util.Logger;
import wfr.web.Action;

public class FieldTabeableAction extends Action {

	private static final long serialVersionUID = -5152732113714450906L;
	
	private static final Logger logger = Logger.getLogger(FieldTabeableAction.class);

	public FieldTabeableAction(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception {
		super(request, response, ctx);
	}	

	protected void execute() throws Exception {		
		String action = getParameter(a.a(""));
		// An action value that matches neither branch does nothing.
		if(action!=null){
			try{
				if(action.equals("")){					
					// The code is read straight from the request, so it can be null.
					String code = request.getParameter(a.a(""));
					WFRTabableField field = new WFRTabableField();
					field.setCodigo(code);
					WFRTabable field_ = new WFRTabable(htmlInterface.getUser());
					field_.saveTabableField(htmlInterface.getTabableFieldMap(), system.getCode(), form, field);
				}else if (action.equals("")){
					String code = request.getParameter(a.a(""));
					WFRTabableField field = new WFRTabableField();
					field.setCodigo(code);
					WFRTabable field_ = new WFRTabable(htmlInterface.getUser());
					field_.removeTabableField(htmlInterface.getTabableFieldMap(), system.getCode(), form, field);					
				}				
			} catch (Exception e) {
				logger.error(htmlInterface.getUser(), this.system.getCode(), e.getMessage(), e);
			}
		}				
	}

	@Override
	protected void beforeExecute() throws Exception {
		requiresAuthentication = true;
		isCacheable = false;
		isInnerPrintWriter = true;
	}
	
}
