/*
 * Turns the actions configured for one component event into a list of client command strings.
 * getAction asks the component interface for the event's actions, dispatches on each action's
 * numeric code to a builder (form open, stored procedure, field functions, report, digital
 * capture, rule execution) and collects the results in action order. The builders share the
 * system, data connection, form, element and result set given to the constructor, and they look up
 * components through the form, by name within formID or by bound field. A rule action sets a flag
 * that callers read through hasRuleAction after getAction, and setExecuteRuleType picks one of two
 * command prefixes for non-JS rules.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Encoder;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.LogicalExpression;
import wfr.util.Resources;

public class HTMLAction implements Serializable {

	private static final long serialVersionUID = 3958066271702799572L;

	public static final int ASYNC_EXECUTE_RULE = 2;

	/**
	 * Defaults to the asynchronous mode; executeRule reads it only when building a non-JS rule
	 * command.
	 */
	private int executeRuleType = ASYNC_EXECUTE_RULE;

	public void setExecuteRuleTypeAsDefault() {
		executeRuleType = ASYNC_EXECUTE_RULE;
	}

	public static final int SYNC_EXECUTE_RULE = 1;
	/**
	 * Record the component is showing; a stored-procedure action is emitted only when data.hasData
	 * reports a record here.
	 */
	private ResultSet rs;

	/**
	 * Set by getAction on the first rule action and never reset, so it stays true for every later
	 * call on the same instance.
	 */
	private boolean hasRuleAction = false;

	private static Logger logger = Logger.getLogger(HTMLAction.class);

	private WFRData data;
	private WFRSystem sys;
	private ComponentInterface componentInterface;

	/**
	 * executeRule tests each rule argument against this pattern first, then fieldNoDBAwarePattern,
	 * then fieldPattern; group 1 of the first match gives the literal text or the name.
	 */
	private static final Pattern literalPattern = Pattern
			.compile(a.a(""));

	/**
	 * Stays null when the constructor received no form.
	 */
	private String formID;

	private static final Pattern fieldPattern = Pattern
			.compile(a.a(""));

	private Resources resources;

	private static final Pattern fieldNoDBAwarePattern = Pattern
			.compile(a.a(""));

	private HTMLElement elem;

	/**
	 * Builds the command from the system code, the form code, one action parameter and an optional
	 * parameter string that defaults to empty when that parameter is absent.
	 */
	private String storedProcedureAfterSubmit(WFRAction action)
			throws Exception {
		String params = "";

		if (action.getParam(a.a("")) != null) {
			params = action.getParam(a.a(""))
					.replaceAll("", "");
		}

		return a.a("") + sys.getCode() + a.a("")
				+ this.componentInterface.getForm().getCode() + a.a("")
				+ action.getParam(a.a(""))
				+ a.a("") + params
				+ a.a("");
	}

	/**
	 * Returns an empty string when no report name is set, and an interaction error message instead
	 * of a command when the system has no report by that name.
	 */
	private String report(WFRAction action) throws Exception {
		String moduleName;
		moduleName = action.getParam(a.a(""));
		if (moduleName != null && !moduleName.equals("")
				&& !moduleName.equals("")) {
			WFRReport report;
			report = sys.getReport(moduleName, data.connection());
			if (report != null) {
				return a.a("") + sys.getCode()
						+ a.a("") + report.getID() + a.a("")
						+ this.componentInterface.getForm().getCode() + a.a("");
			} else {
				return Functions.getInteractionErrorMessage(resources
						.getString(
								ExceptionMessage.ERROR_REPORT_NAME_NOT_FOUND,
								moduleName));
			}
		}
		return "";
	}

    private String openForm(WFRAction action) throws Exception {
                
        String formName = action.getParam(a.a(""));
        if (formName == null || formName.equals("") || formName.equals("")) {
            return "";
        }
        String param = action.getParam(a.a(""));
        // Mode stays -1 when the parameter is absent, empty or matches neither recognised value; 1
        // and 0 are the two explicit modes handed to getFormOpenCommand.
        Integer mode = -1;
        
        if (param != null && !param.equals("")) {
            if (param.equals("")) {
                mode = 1;
            } else if (param.equals(a.a(""))) {
                mode = 0;
            }
        } else {
            mode = -1;
        }
        if (formName.length() > 0 && !formName.equals("")) {
            return HTMLForm.getFormOpenCommand(sys.getForm(formName, this.data.connection()), null, mode);
        }
        return "";
    }
    /**
     * Translates one expression of a function action into the string handed to the client.
     *
     * @param functionType client function name
     * @param expression target, optionally followed by a parameter and a condition
     * @param doReduce selects the output format
     * @return the translated expression, or an empty string if no target component was found
     * @throws Exception
     */
    private String translateExpression(String functionType, String expression,
			boolean doReduce) throws Exception {

        String function = "";
        
        String expressions = "";
        
        String field = "";

        String param = "";
        
        WFRComponent componentParam = null;

        // The expression is split at the first separator: the text before it names the target and
        // the rest holds an optional parameter and a condition; without a separator the whole
        // expression is a component name and the condition is empty.
        if (expression.indexOf("") != -1) {
        
			expressions = expression.substring(expression
            
					.indexOf("") + 1);
        
			field = expression.substring(0, expression.indexOf(""));
        
			// For every function type except one, the target is looked up by component name within
			// formID; for that one it is the first component bound to the named field, or none.
			if (!functionType.equals(a.a(""))) {
            
				componentParam = this.componentInterface.getForm()
                
						.getComponentByName(field, formID);
            
			} else {
            
				List<WFRComponent> fieldList = componentInterface.getForm()
                
						.getComponentsByField2(field);
            
				if (fieldList.size() > 0) {
                
					componentParam = fieldList.get(0);
            
				}
            
			}
        
			// When a second separator is present, the text before it becomes the parameter and the
			// text after it the condition.
			if (expressions.indexOf(a.a("")) != -1) {

				boolean reduceExpression = true;
    
				String expressionsAux = expressions;
    
				expressions = expressions.substring(expressionsAux.indexOf(a.a("")) + 1);
            
				param = expressionsAux.substring(0, expressionsAux
                
						.indexOf(a.a("")));
            
				if (param.trim().length() > 0) {
                
					if (functionType.equals(a.a(""))
                    
							&& (param.toUpperCase().startsWith(a.a(""))
                            
							|| param.toUpperCase().startsWith(a.a("")))) {
                
						param = param.trim();
                    
						// Drops the first five and the last two characters, so a 12-character
						// parameter keeps characters 5 to 9; the rest is Base64 encoded without
						// newlines, tied to this element's component code and left unwrapped.
						param = param.substring(5, param.length() - 2);
                    
						param = a.a("") + Base64Encoder.encode(param).replaceAll("\n", "") +
                        a.a("") + elem.getComponent().getCode() + a.a("");
                    
						reduceExpression = false;
                
					} else if (functionType.equals(a.a(""))) {
                
						param = WFRAppearance.getColor(param);
                
					}

				}

				// Any parameter not handled by the Base64 branch, including an empty one, is
				// wrapped in fixed text on both sides.
				if (reduceExpression) {

					param = a.a("") + param + a.a("");
                
				}
        
			}
					
        } else {

			componentParam = this.componentInterface.getForm()
					.getComponentByName(expression, formID);
					expressions = "";
        
		}

		// Without a target the function text stays empty, so function drops the expression unless
		// the wrapping below applies.
		if (componentParam != null) {
    		expressions = expressions.replaceAll(a.a(""), a.a(""));
			expressions = data.parseSystemParams(expressions);
    
			// Each condition variable that matches a form field is replaced everywhere by the code
			// of the first component bound to that field; names with no match are left as written.
			LogicalExpression logical = new LogicalExpression(expressions);
			
    
			for (int i = 0; i < logical.variableNames().length; i++) {
    
				List<WFRComponent> fieldList = componentInterface.getForm()
						.getComponentsByField(logical.variableNames()[i],
								formID);
                
				if (fieldList != null && fieldList.size() > 0) {
                
					WFRComponent auxComp = fieldList.get(0);
                
					expressions = expressions.replaceAll(logical
							.variableNames()[i], a.a("") + auxComp.getCode()
							+ a.a(""));
                
				}
            
			}

			expressions = expressions.replaceAll(a.a(""), a.a(""));
    		expressions = expressions.replaceAll(a.a(""), a.a(""));
    		expressions = expressions.replaceAll("", a.a(""));
    		expressions = expressions.replaceAll(a.a(""), a.a(""));
    		expressions = expressions.replaceAll(a.a(""), a.a(""));
    		expressions = expressions.replaceAll(a.a(""), a.a(""));
    		expressions = expressions.replaceAll(a.a(""), a.a(""));
    		expressions = expressions.replaceAll(a.a(""), a.a(""));

			// The reduced form carries component code, function type and condition; the full form
			// puts the condition first and adds the parameter at the end.
			if (doReduce) {

				function = a.a("") + componentParam.getCode() + a.a("") + functionType + a.a("") + expressions + a.a("");
            
			} else {
                
				function = a.a("") + expressions + a.a("") + componentParam.getCode() + a.a("") + functionType + a.a("") + param + a.a("");
            
			}
        
		}
        
		// This wrapping happens whether or not a target was found.
		if (functionType.equals(a.a(""))) {
        
			function = a.a("") +
				function +
				a.a("");
        
		}
        
		return function;
    
	}
	public boolean hasRuleAction() {
		return hasRuleAction;
	}

	/**
	 * Returns null when the rule's language is not allowed: a Java rule under JS-only or a JS rule
	 * under Java-only; JAVA_AND_JS lets both through.
	 */
	private String executeRule(String eventName, WFRAction action, WFRAvailableRuleType avaible) throws Exception{
		
		String action_os_params = null;
		String code = action.getParam(a.a(""));
		// This read is outside the try, so a missing language parameter throws a
		// NullPointerException to the caller instead of becoming an interaction message.
		boolean isJS = action.getParam(a.a("")).equals("");
		if ((!isJS && avaible == WFRAvailableRuleType.JS)
				|| (isJS && avaible == WFRAvailableRuleType.JAVA)) {
			return null;
		}

		StringBuilder result;

		try{

			// Each list item becomes one argument: literals are escaped for JS, fields are
			// replaced by a component code or a fixed fallback text, and an item matching no
			// pattern adds nothing but still gets its separator.
			List<?> info = Functions.stringToList(action.getParam(a.a("")), a.a(""));

			result = new StringBuilder();
			result.append("");
    
			for (Iterator<?> ite = info.iterator(); ite.hasNext();) {
        
       		String string = (String) ite.next();

				Matcher matcher;
				if ((matcher = literalPattern.matcher(string)).find()) {
					result.append(a.a("")).append(Functions.stringToJs(matcher.group(1))).append(a.a(""));
				} else if ((matcher = fieldNoDBAwarePattern.matcher(string)).find()) {
					action_os_params = matcher.group(1);
					WFRComponent auxComp = componentInterface.getForm().getComponentByName(action_os_params);
					if (auxComp != null) {
						result.append(auxComp.getCode());
					} else {
						result.append(a.a(""));
					}
				} else if ((matcher = fieldPattern.matcher(string)).find()) {

            		action_os_params = matcher.group(1);
            
            		if (action_os_params.length() > 0) {

						List<WFRComponent> fieldList = componentInterface.getForm().getComponentsByField2(action_os_params);

						if (fieldList != null && !fieldList.isEmpty()  && fieldList.get(0) != null) {
							result.append(fieldList.get(0).getCode());
    						} else {
    							result.append(a.a(""));
    						}
    					} else {
    						result.append(a.a(""));
    					}
    				}
    
    				if (ite.hasNext()) {
    					result.append(a.a(""));
    				}
			}
			result.append(a.a(""));
			// Collects the codes of every component on the form; the list stays empty when there
			// is no form.
			boolean hasForm = this.componentInterface.getForm() != null;
			StringBuilder componentList = new StringBuilder();
			componentList.append("");
			if (hasForm) {
				for (Iterator<WFRComponent> iterator = this.componentInterface.getForm().getAllComponents().iterator(); iterator.hasNext();)
				{
					WFRComponent component = iterator.next();
    				if (componentList.length() > 1) {
    					componentList.append(a.a(""));
    				}
				componentList.append(component.getCode());
			}
			}
			componentList.append(a.a(""));

			// JS rules name the rule through RulesFunctions.reduceVariable and send no component
			// list; Java rules send the escaped rule code plus the component list behind a prefix
			// chosen by executeRuleType.
			if (isJS) {

				result = new StringBuilder(a.a("")).append(sys.getCode())
    					.append(a.a("")).append((hasForm ? this.componentInterface.getForm().getCode() : a.a("")))
    					.append(a.a("")).append(RulesFunctions.reduceVariable(code, false))
    					.append(a.a("")).append(result).append(a.a(""));

			} else {

				if (executeRuleType == ASYNC_EXECUTE_RULE) {

					result = new StringBuilder(a.a(""));

				} else {

					result = new StringBuilder(a.a(""));

				}

    			result.append(a.a("")).append(sys.getCode()).append(a.a(""))
   						.append((hasForm ? this.componentInterface.getForm().getCode() : a.a(""))).append(a.a(""))
    							.append(Functions.stringToJs(code)).append(a.a("")).append(result)
    							.append(a.a("")).append(componentList).append(a.a(""));
			}
		} catch (Exception e) {
			// Failures are logged and returned as an interaction error message, so a failed rule
			// does not abort the other actions of the event.
			logger.error("", sys.getCode(), a.a("") + code + a.a(""), e);
			return Functions.getInteractionErrorMessage(resources.getString(ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, code), e, resources);
		}
		return result.toString();
	}

	/**
	 * Reads the expression parameter named by a fixed prefix plus paramName, normalises it by
	 * removing newlines among other replacements, splits it into single expressions and keeps only
	 * the non-empty translations.
	 */
	private List<String> function(WFRAction action, String functionType, String paramName, boolean doReduce) throws Exception{
		List<String> results = new ArrayList<String>();
		String expression = action.getParam(a.a("") + paramName);
		String aux;
		if (expression != null) {
    		aux = expression.replaceAll(a.a(""), a.a(""));
        
			aux = aux.replaceAll(a.a(""), a.a(""));
        
			aux = aux.replaceAll("\n", a.a(""));
        
			expression = aux.replaceAll(a.a(""), a.a(""));
		}

		List<String> list = Functions.stringToList(expression, a.a(""));
		for (int i = 0; i < list.size(); i++) {
			String paramFunction = translateExpression(functionType, list.get(i), doReduce);
			if (paramFunction.length() > 0) {
				results.add(paramFunction);
			}
		}
		return results;
	}

	/**
	 * Concatenates five action parameters into one command; an absent parameter appears as the
	 * text null through string concatenation.
	 */
	private String openDigitalCapture(WFRAction action) throws Exception{
		
		String name, title, description, type, bgColor;
		name = action.getParam(a.a(""));
		title = action.getParam(a.a(""));
		description = action.getParam(a.a(""));
		type = action.getParam(a.a(""));
		bgColor = action.getParam(a.a(""));
		return a.a("") + sys.getCode() + a.a("")+name+a.a("")+title+a.a("")+description+a.a("")+type+a.a("")+bgColor+a.a("");
	}
	
	public HTMLAction(WFRData data, WFRSystem sys, ComponentInterface componentInterface, ResultSet value,
			HTMLElement elem) throws Exception {
		this.data = data;
		this.sys = sys;
		this.componentInterface = componentInterface;
		this.elem = elem;
		this.rs = value;
		resources = sys.getResources();
		if (componentInterface != null && componentInterface.getForm() != null) {
			this.formID = String.valueOf(componentInterface.getForm().getCode());
		}
	}

	public void setExecuteRuleType(int executeRuleType) {
		this.executeRuleType = executeRuleType;
	}

	/**
	 * Codes with no case, such as 9 and 10, add nothing; report, digital capture and
	 * stored-procedure results are added even when empty.
	 */
	public List<String> getAction(String eventName, WFRAvailableRuleType rulesAvailable) throws Exception{

		WFRAction action;
		List<String> actionsToDo = new ArrayList<String>();
		List<WFRAction> actionsFunctionNew = componentInterface.getActions(eventName);

		if (actionsFunctionNew != null) {
			for (int i = 0; i < actionsFunctionNew.size(); i++) {
				action = actionsFunctionNew.get(i);
				switch (action.getCode()) {
				case 1:
					String openFormValue = openForm(action);
					if (openFormValue.length() > 0) {
						actionsToDo.add(openFormValue);
					}
					break;
				case 2:
					if (data.hasData(rs)) {
						actionsToDo.add(storedProcedureAfterSubmit(action));
					}
					break;
				case 3:
					actionsToDo.addAll(function(action, a.a(""), a.a(""), true));
					break;
				case 4:
					actionsToDo.addAll(function(action, a.a(""), a.a(""), true));
					break;
				case 5:
					actionsToDo.addAll(function(action, a.a(""), a.a(""), true));
					break;
				case 6:
					actionsToDo.addAll(function(action, a.a(""), a.a(""), false));
					break;
				case 7:
					actionsToDo.addAll(function(action, a.a(""), a.a(""), false));
					break;
				case 8:
					actionsToDo.add(report(action));
					break;
				case 11:
					actionsToDo.add(this.openDigitalCapture(action));
					break;					
				case 12:
					// The flag is set before the language check, so it is true even when
					// executeRule filters the rule out.
					hasRuleAction = true;
					String value;
					if ((value = executeRule(eventName, action,
							rulesAvailable)) != null) {
						actionsToDo.add(value);
					}
					break;
				}
			}
		}
		return actionsToDo;
	}

	/**
	 * Allows rules of both languages.
	 */
	public List<String> getAction(String eventName) throws Exception{

		return getAction(eventName, WFRAvailableRuleType.JAVA_AND_JS);

	}
}
