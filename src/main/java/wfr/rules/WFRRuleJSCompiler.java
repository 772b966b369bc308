/*
 * Turns the XML of a client rule into the text of one javascript function. getJsFunction resets
 * the per-call state, collects the components that REFERENCE elements jump to, and writes the
 * parameters p0.., the variables v0.. (initialized to null), one inner function refN for each jump
 * target, and then the ACTION body. parseStatement translates each element; REFERENCE and
 * RULERETURN end their block by writing a return. Because the rule, the references and the methods
 * are instance fields shared by all helpers, getJsFunction is synchronized. Any invalid element
 * goes through error, which throws a WFRRuleException.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.util.Functions;

/**
 * Gera a função javascript de uma regra cliente a partir do seu XML (o mesmo
 * fluxo que {@link WFRRuleCompilerAb} traduz para java).
 */
public class WFRRuleJSCompiler implements RulesConstants {

	private WFRSystem sys;

	private Rule rule;

	/** Nome (maiúsculo) de parâmetros e variáveis -> referência no javascript */
	private Map<String, String> references;

	/** Componentes alvo de REFERENCE: cada um vira uma função interna */
	private List<String> methods;

	public WFRRuleJSCompiler(WFRSystem sys) {
		this.sys = sys;
	}

	/**
	 * Retorna a função javascript da regra.
	 * 
	 * @param rule
	 *            regra cliente com o XML carregado
	 * @return código javascript da função
	 */
	public synchronized String getJsFunction(Rule rule) throws Exception {
		// These fields are reset on every call so that nothing from the previous rule leaks into
		// this one.
		this.rule = rule;
		references = new TreeMap<String, String>();
		methods = new ArrayList<String>();
		Element root = rule.getRoot();
		if (root == null || root.getChild(ACTION) == null) {
			throw new WFRRuleException(ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, rule.getNomeOriginal());
		}
		// The distinct trimmed names are kept in document order, and the position in methods fixes
		// the inner function name (index 0 is ref1).
		Iterator<?> it = root.getChild(ACTION).getDescendants(new ElementFilter(REFERENCE));
		while (it.hasNext()) {
			String name = ((Element) it.next()).getAttributeValue(COMPONENTNAME);
			if (name != null && !methods.contains(name.trim())) {
				methods.add(name.trim());
			}
		}
		StringBuilder sb = new StringBuilder();
		comment(sb, rule.getDescricao(), "");
		sb.append("function ").append(rule.getNome()).append("(");
		List<?> params = root.getChildren(PARAM);
		for (int i = 0; i < params.size(); i++) {
			// Parameters are named by position, so the second PARAM becomes p1; key() makes
			// lookups ignore case and surrounding spaces.
			String reference = "p" + i;
			references.put(key(((Element) params.get(i)).getValue()), reference);
			sb.append(i > 0 ? ", " : "").append(reference);
		}
		sb.append(") {").append(NEW_LINE);
		List<?> vars = root.getChildren(VAR);
		for (int i = 0; i < vars.size(); i++) {
			String reference = "v" + i;
			// A VAR whose key matches a PARAM replaces that entry in the map, so later references
			// go to the variable.
			references.put(key(((Element) vars.get(i)).getValue()), reference);
			sb.append(TAB).append("var ").append(reference).append(" = null;").append(NEW_LINE);
		}
		for (int i = 0; i < methods.size(); i++) {
			Element start = findComponent(root.getChild(ACTION), methods.get(i));
			sb.append(TAB).append("function ").append(method(i)).append("() {").append(NEW_LINE);
			// If no component matches, the inner function stays empty.
			if (start != null) {
				parseFrom(start, TAB + TAB, sb);
			}
			sb.append(TAB).append("}").append(NEW_LINE);
		}
		parseAction(root.getChild(ACTION), TAB, sb);
		sb.append("}").append(NEW_LINE);
		return sb.toString();
	}

	private String key(String name) {
		// For example, " Total " becomes "TOTAL".
		return name.toUpperCase().trim();
	}

	private String method(int index) {
		// For example, index 0 gives "ref1".
		return "ref" + (index + 1);
	}

	private Element findComponent(Element action, String componentName) {
		Iterator<?> it = action.getDescendants(new ElementFilter());
		while (it.hasNext()) {
			Element e = (Element) it.next();
			// REFERENCE elements carry the same COMPONENTNAME as their target, so they are
			// skipped; the first match in depth-first order wins.
			if (!REFERENCE.equals(e.getName()) && componentName.equals(e.getAttributeValue(COMPONENTNAME))) {
				return e;
			}
		}
		return null;
	}

	/** Traduz os filhos de um ACTION; um REFERENCE encerra o bloco. */
	private void parseAction(Element action, String indent, StringBuilder sb) throws Exception {
		if (action == null) {
			return;
		}
		for (Object o : action.getChildren()) {
			// Once a statement returns, anything after it would be unreachable, so the block stops
			// there.
			if (parseStatement((Element) o, indent, sb)) {
				return;
			}
		}
	}

	/** Traduz um elemento e os irmãos seguintes (corpo de uma função interna). */
	private void parseFrom(Element start, String indent, StringBuilder sb) throws Exception {
		List<?> siblings = start.getParentElement().getChildren();
		// The inner function runs from its target through the rest of its siblings.
		for (int i = siblings.indexOf(start); i < siblings.size(); i++) {
			Element e = (Element) siblings.get(i);
			// Reaching another jump target calls that target's function instead of repeating its
			// code; the start element itself is excluded so the function does not call itself.
			if (e != start && methods.contains(e.getAttributeValue(COMPONENTNAME))) {
				sb.append(indent).append("return ").append(method(methods.indexOf(e.getAttributeValue(COMPONENTNAME))))
						.append("();").append(NEW_LINE);
				return;
			}
			if (parseStatement(e, indent, sb)) {
				return;
			}
		}
	}

	/** @return true se o elemento desvia o fluxo (REFERENCE) */
	private boolean parseStatement(Element e, String indent, StringBuilder sb) throws Exception {
		String name = e.getName();
		if (REFERENCE.equals(name)) {
			// The jump becomes "return refN();" and ends the current block.
			sb.append(indent).append("return ").append(method(methods.indexOf(e.getAttributeValue(COMPONENTNAME).trim())))
					.append("();").append(NEW_LINE);
			return true;
		}
		comment(sb, e.getAttributeValue(DESCRIPTION), indent);
		if (EXPRESSION.equals(name)) {
			// Each child becomes a separate statement; all of them assign to the same RETURN, so
			// with two children the second value is the one kept.
			for (Object o : e.getChildren()) {
				sb.append(indent).append(assignment(e.getAttributeValue(RETURN), e)).append(expression((Element) o))
						.append(";").append(NEW_LINE);
			}
		} else if (CALLRULE.equals(name)) {
			sb.append(indent).append(assignment(e.getAttributeValue(RETURN), e)).append(expression(e)).append(";")
					.append(NEW_LINE);
		} else if (DECISION.equals(name)) {
			// Only the first child of CONDITION is used as the test.
			sb.append(indent).append("if (").append(condition(e, ExceptionMessage.ERROR_RULE_INVALID_DECISION))
					.append(") {").append(NEW_LINE);
			parseAction(branch(e, IFTRUE), indent + TAB, sb);
			Element ifFalse = branch(e, IFFALSE);
			// The else branch is written only when IFFALSE has an ACTION with at least one child.
			if (ifFalse != null && ifFalse.getChildren().size() > 0) {
				sb.append(indent).append("} else {").append(NEW_LINE);
				parseAction(ifFalse, indent + TAB, sb);
			}
			sb.append(indent).append("}").append(NEW_LINE);
		} else if (WHILE.equals(name)) {
			sb.append(indent).append("while (").append(condition(e, ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION))
					.append(") {").append(NEW_LINE);
			parseAction(e.getChild(ACTION), indent + TAB, sb);
			sb.append(indent).append("}").append(NEW_LINE);
		} else if (RULERETURN.equals(name)) {
			List<?> children = e.getChildren();
			sb.append(indent).append("return");
			if (!children.isEmpty()) {
				// Only the first child is returned; with no children, a bare return is written.
				sb.append(" ").append(expression((Element) children.get(0)));
			}
			sb.append(";").append(NEW_LINE);
			// Returning true drops the siblings that follow, since they could never run.
			return true;
		} else if (REMARK.equals(name)) {
			// The text of a REMARK becomes comment lines, after its description comment written
			// above.
			comment(sb, e.getValue(), indent);
		} else {
			error(e, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
		}
		return false;
	}

	private Element branch(Element decision, String name) {
		Element e = decision.getChild(name);
		// Gives null when the branch or its ACTION is missing, and parseAction then writes
		// nothing.
		return e == null ? null : e.getChild(ACTION);
	}

	private String condition(Element e, ExceptionMessage missing) throws Exception {
		Element condition = e.getChild(CONDITION);
		if (condition == null || condition.getChildren().isEmpty()) {
			// error always throws, so the get(0) below is reached only when the condition is not
			// empty.
			error(e, missing);
		}
		return expression((Element) condition.getChildren().get(0));
	}

	private String assignment(String returnName, Element e) throws Exception {
		if (returnName == null || returnName.length() == 0) {
			// With no RETURN, the expression is written as a plain statement.
			return "";
		}
		return reference(returnName, e) + " = ";
	}

	private String reference(String name, Element e) throws Exception {
		String reference = references.get(key(name));
		if (reference == null) {
			// Names declared as neither PARAM nor VAR are rejected here.
			error(e, ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}
		return reference;
	}

	/** Traduz VARIABLE, CONSTANT, FUNCTION ou CALLRULE em uma expressão */
	private String expression(Element e) throws Exception {
		String name = e.getName();
		if (VARIABLE.equals(name)) {
			return reference(e.getAttributeValue(NAME), e);
		}
		if (CONSTANT.equals(name)) {
			return constant(e);
		}
		if (FUNCTION.equals(name)) {
			return function(e);
		}
		if (CALLRULE.equals(name)) {
			String ruleName = e.getAttributeValue(NAME);
			if (ruleName == null || ruleName.length() == 0) {
				error(e, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
			}
			// a regra cliente só chama funções que existem no cliente
			String function = RulesFunctions.reduceVariable(ruleName);
			// The called rule must be known to the JS manager under its reduced name; otherwise
			// the build fails.
			if (!sys.getJSManager().isJSRule(function)) {
				error(e, ExceptionMessage.ERROR_RULE_NOT_FOUND);
			}
			return function + "(" + join(params(e), ", ") + ")";
		}
		error(e, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
		// Never reached, because error always throws.
		return null;
	}

	private List<String> params(Element e) throws Exception {
		List<String> result = new ArrayList<String>();
		Element params = e.getChild(PARAMS);
		// Without PARAMS the call has no arguments, as in "f()".
		if (params != null) {
			for (Object o : params.getChildren()) {
				result.add(expression((Element) o));
			}
		}
		return result;
	}

	private String join(List<String> values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			// For example, ["a", "b"] joined with " && " gives "a && b", and an empty list gives
			// "".
			sb.append(sb.length() > 0 ? separator : "").append(value);
		}
		return sb.toString();
	}

	private String function(Element e) throws Exception {
		String realName = e.getAttributeValue(REALNAME);
		List<String> params = params(e);
		// IF with exactly three arguments becomes a ternary, so IF(c, a, b) gives "(c ? a : b)";
		// any other count falls through to a plain call.
		if (OPRIF.equalsIgnoreCase(realName) && params.size() == 3) {
			return "(" + params.get(0) + " ? " + params.get(1) + " : " + params.get(2) + ")";
		}
		// Logical and bitwise operators become infix expressions over all arguments, so AND(a, b,
		// c) gives "(a && b && c)".
		String[][] operators = { { OPRAND, " && " }, { OPROR, " || " }, { OPRXOR, " ^ " }, { OPRANDBIT, " & " },
				{ OPRORBIT, " | " }, { OPRSHIFTLEFT, " << " }, { OPRSHIFTRIGHT, " >> " },
				{ OPRUNSIGNEDSHIFTRIGHT, " >>> " } };
		for (String[] operator : operators) {
			if (operator[0].equalsIgnoreCase(realName)) {
				return "(" + join(params, operator[1]) + ")";
			}
		}
		// Any other function is written as a call under its REALNAME.
		return realName + "(" + join(params, ", ") + ")";
	}

	private String constant(Element e) throws Exception {
		// Boolean.valueOf takes "true" in any case as the null literal.
		if (Boolean.valueOf(e.getAttributeValue(NULL))) {
			return "null";
		}
		String type = RulesFunctions.reduceVariable(e.getAttributeValue(TYPE), true);
		String value = e.getValue();
		if (INTEIRO.equals(type) || FRACIONADO.equals(type) || NUMERO.equals(type)) {
			// A decimal comma becomes a point, so "1,5" becomes "1.5".
			return value.trim().replace(',', '.');
		}
		if (DATA.equals(type) || HORA.equals(type)) {
			// The text is split on runs of non-digits; DATA fills day, month, year, hour, minute
			// and second, while HORA starts at the hour slot; fields that are missing stay 0.
			String[] parts = value.trim().split("\\D+");
			int[] fields = new int[6];
			// DATA: dd/MM/yyyy [HH:mm:ss], HORA: HH:mm[:ss]
			int offset = DATA.equals(type) ? 0 : 3;
			for (int i = 0; i < parts.length && offset + i < fields.length; i++) {
				if (parts[i].length() > 0) {
					fields[offset + i] = Integer.parseInt(parts[i]);
				}
			}
			if (HORA.equals(type)) {
				// For a time, the date part is fixed at day 1, month 1, 1970, so "14:05" gives new
				// Date(1970, 0, 1, 14, 5, 0).
				fields[0] = 1;
				fields[1] = 1;
				fields[2] = 1970;
			}
			// The month is reduced by one because javascript months count from 0.
			return "new Date(" + fields[2] + ", " + (fields[1] - 1) + ", " + fields[0] + ", " + fields[3] + ", "
					+ fields[4] + ", " + fields[5] + ")";
		}
		if (LOGICO.equals(type)) {
			return String.valueOf(Functions.stringToBoolean(value));
		}
		if (LETRAS.equals(type) || CAMPO.equals(type) || COMPONENTE.equals(type) || FORMULARIO.equals(type)) {
			// Text values are escaped by stringToJs and wrapped in double quotes.
			return "\"" + Functions.stringToJs(value) + "\"";
		}
		error(e, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
		return null;
	}

	private void comment(StringBuilder sb, String text, String indent) {
		if (text != null && text.trim().length() > 0) {
			// Blank text writes nothing; each line of the trimmed text, split on \n or \r\n,
			// becomes its own "// " line.
			for (String line : text.trim().split("\r?\n")) {
				sb.append(indent).append("// ").append(line).append(NEW_LINE);
			}
		}
	}

	private void error(Element e, ExceptionMessage message) throws Exception {
		// The exception carries the rule's original name and the element's component name and
		// description.
		throw new WFRRuleException(message, rule.getNomeOriginal(), e.getAttributeValue(COMPONENTNAME),
				e.getAttributeValue(DESCRIPTION));
	}
}
