/*
 * Runs a named rule over HTTP. Parameters whose names match a position pattern are collected by
 * index. When a form is present, parameters matching a component pattern are converted through
 * each bound field's data type into WFRFormData. The rule is then loaded from the rule manager,
 * its arguments are turned into Variants using the rule's metadata, and it runs inside a
 * transaction that is committed afterwards. For form requests, the components the rule changed are
 * re-rendered. Wrapper markup is printed only when out is not an InnerPrintWriter.
 */
package wfr.web.actions;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.exceptions.WFRRuleStopException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleMetaData;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.web.Action;

/**
 * Action to execute the rule
 */
public class ExecuteRuleAction extends Action {

	private static final long serialVersionUID = 7223487945493127699L;

	private static final Logger logger = Logger.getLogger(ExecuteRuleAction.class);

	@Override
	protected void beforeExecute() throws Exception {
		// The method type has to be determined before isGetMethod can answer; GET requests use an
		// inner writer and disable caching.
		super.searchURLMethodType();
		if( super.isGetMethod() ){
			this.isInnerPrintWriter = true;
			this.isCacheable = false;
		}
		this.requiresAuthentication = false;
		this.allowsExternalAccess = true;
		this.checkFormAuthorization = true;
	}

	public ExecuteRuleAction(HttpServletRequest request, HttpServletResponse response, ServletContext ctx) throws Exception {
		super(request, response, ctx);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void execute() throws Exception {
		// An empty form name means the rule runs without form context.
		final boolean hasForm = (form.length() > 0);
		WFRFormData  formData = null;
		try {

			String ruleName = getParameter(a.a(""));
			WFRResultSet rs = null;

			// Parse all flow parameters
			Map<Long, String> parametros = new TreeMap<Long, String>();
			Pattern pattern = Pattern.compile(a.a(""));

			// If a form transaction, load the form and bind the component values
			if( hasForm ){
				// Get the form and its resultset
				WFRForm frmRef = system.getForm(form, data.connection());
				rs = (WFRResultSet) data.getFormResultSet(form, request);
				formData = new WFRFormData(rs, request, frmRef, data, out);

				Pattern compPatern = Pattern.compile(a.a(""));
				Enumeration<String> i = request.getParameterNames();

				while (i.hasMoreElements()) {
					String nomeParametro = i.nextElement();
					Matcher matcherFlow = pattern.matcher(nomeParametro);
					Matcher matcherComp = compPatern.matcher(nomeParametro);
					if ( matcherFlow.find() ) {
						Long indicePosParam = Long.parseLong(matcherFlow.group(1));
						String valor = request.getParameter(nomeParametro);
						// Only this form branch converts values with fromISOtoBASE; the branch
						// without a form reads values through getParameter instead.
						valor = Functions.fromISOtoBASE(valor);
						parametros.put(indicePosParam, valor);
					} else if( matcherComp.find() ){
						String componentName = matcherComp.group(2);
						String valor = request.getParameter(nomeParametro);
						valor = Functions.fromISOtoBASE(valor);
						WFRComponent component = frmRef.getComponent(componentName);
						if( component != null && component.getDataFields() != null ){
							for( WFRField field : component.getDataFields() ){
								if( field != null ){
									// Each data field of the component receives the converted
									// value and is flagged unchanged, so values taken from the
									// request are not counted as changes made by the rule.
									Object objectValue = field.getDataType().getUpdateObjectValue(valor);
									WFRFormData.FormFieldItem variant = formData.add(field.getField(), objectValue, component, false);
									variant.changed = false;
								}
							}
						}
					}
				}
			// Otherwise, just parse the parameters
			}else{

				// Without a form, the rule gets empty form data.
				formData = new WFRFormData();
				Enumeration<String> i = request.getParameterNames();

				while (i.hasMoreElements()) {
					String nomeParametro = i.nextElement();
					Matcher matcher = pattern.matcher(nomeParametro);
					if ( matcher.find() ) {
						Long indicePosParam = Long.parseLong(matcher.group(1));
						String valor = getParameter(nomeParametro);
						parametros.put(indicePosParam, valor);
					}
				}
			}

			// Create the client for running the flow
			WFRRuleClient ruleClient = new WFRRuleClient(system, data, out, request);

			// Get the flow and its data
			WFRRuleManager manager = system.getRuleManager();
			WFRRule rule = manager.getRuleClass(ruleName, ruleClient, data.connection(), formData, this.htmlInterface.isDevelopmentMode());

			WFRRuleMetaData meta = rule.getMetaData();

			// Convert all flow parameters string into their respective types
			Variant[] variantes = null;
			// When no positional parameters are sent, the rule receives one null Variant for each
			// metadata entry.
			if( parametros.size() == 0 ){
				variantes = new Variant[meta.size()];
				for( int i = 0 ; i < meta.size() ; i++ ){
					variantes[i] = Variant.VARIANT_NULL;
				}
			}else if( parametros.size() != meta.size() ){
				throw new WFRRuleException(ExceptionMessage.ERROR_WRONG_FLOW_PARAMS, ruleName, new Object[]{ruleName, meta.size(), parametros.size()} );
			}else{
				// Keys are read as 0 through n-1, so positions are expected to start at zero; an
				// empty string becomes VARIANT_NULL, and any other value is typed by the matching
				// metadata entry.
				variantes = new Variant[parametros.size()];
				for( int i = 0 ; i < parametros.size() ; i++ ){
					String valor = parametros.get( (long)i );
					if( "".equals(valor) ){
						variantes[i] = Variant.VARIANT_NULL;
					}else{
						variantes[i] = new Variant(meta.get(i), valor);
					}
				}
			}

			// Execute the flow
			data.connection().startTransactionIfNecessary();
			Variant result = rule.execute(variantes);
			data.connection().commitTransaction();

			// If a form transaction was run
			if( hasForm ){

				// Find which components got changed by the flow execution
				List<WFRComponent> changedComponents = formData.updateResultSetWithChanged(data);

				if (!(out instanceof InnerPrintWriter))
					out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));

				if (!(out instanceof InnerPrintWriter))
					out.println(a.a(""));
				// Print out all the changed components
				for( int i = 0 ; i < changedComponents.size() ; i++ ){
					// Each component gets its own renderer from the factory, and request and
					// response are set on it before innerHTML is called.
					HTMLElement element = HTMLElementFactory.getInstance(htmlInterface, data, changedComponents.get(i), system, rs, out);
					element.setHttpServletRequest(request);
					element.setHttpServletResponse(response);
					element.innerHTML(new WFRPrintWriter(out),"");
				}
				if (!(out instanceof InnerPrintWriter))
					out.println(a.a(""));
			}

			// Print out function's return value
			if (!(out instanceof InnerPrintWriter)) {
				out.println("");
				out.println(a.a(""));
				if( hasForm ){
					out.println(a.a(""));
				}
			}

			// The rule's result is printed as JS for both kinds of writer.
			out.println(a.a("")+result.toJS()+a.a(""));
			out.println(a.a(""));

			if (!(out instanceof InnerPrintWriter)) {
				out.println(a.a(""));
				out.println(a.a(""));
				out.println("");
			}

		} catch (WFRRuleStopException e) {
			// A stop exception ends the request in a controlled way: output is written only for a
			// non-empty message, and this branch neither commits nor rolls back.
			String msg = e.getShowMessage(resources);
			// Encerra a execucao de modo controlado
			if( msg != null && msg.length() > 0 ){
				if (!(out instanceof InnerPrintWriter)) {
					out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
					out.println("");
					out.println(a.a(""));
				}

				out.println(a.a("") + Functions.stringToJs(msg) + a.a(""));

				if (!(out instanceof InnerPrintWriter)) {
					out.println(a.a(""));
					out.println("");
				}
			}
		} catch (Exception e) {
			// After logging, the error is formatted with the form when form data was built, or
			// with null when it was not.
			logger.error(htmlInterface.getUser(), this.system.getCode(), e);
			if( this.data != null ){
				this.data.connection().rollbackTransaction();
			}
			if( formData == null ) {				
				Functions.formatFinalException(e, this.out, this.response, this.resources, null, this.system.getApplicationResources() );				
			}
			else {				
				Functions.formatFinalException(e, this.out, this.response, this.resources, formData.getForm(), this.system.getApplicationResources() );				
			}

			if (!(out instanceof InnerPrintWriter)) {
				out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
				out.println("");
				out.println(a.a(""));
			}
			// The extra form line is printed for both kinds of writer.
			if( hasForm ){
				out.println(a.a(""));
			}
			if (!(out instanceof InnerPrintWriter)) {
				out.println(a.a(""));
				out.println(a.a(""));
				out.println("");
			}
		}
	}
}
