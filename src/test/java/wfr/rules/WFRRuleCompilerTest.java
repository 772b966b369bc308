/*
 * Builds rule XML with JDOM and feeds it to pieces of WFRRuleCompiler, mostly its PostgreSQL
 * subclass, and to WFRRuleJSCompiler. Each test then compares the generated SQL, Java or
 * JavaScript text exactly, so any change in spacing or separators shows up as a failure.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import wfr.exceptions.WFRRuleException;
import wfr.util.Resources;

public class WFRRuleCompilerTest {

	private static Element xml(String text) throws Exception {
		// Detaching removes the root from its Document, because JDOM refuses to attach an element
		// that still has a parent.
		return (Element) new SAXBuilder().build(new StringReader(text)).getRootElement().detach();
	}

	private static Rule rule(String xml) throws Exception {
		Rule rule = new Rule();
		rule.setNome("Soma");
		rule.setNomeOriginal("Soma");
		rule.setRoot(xml(xml));
		return rule;
	}

	@Test
	public void sqlOperatorsBetweenOrBeforeOperands() throws Exception {
		WFRRuleCompiler compiler = new WFRRuleCompilerPostgreSQL(null, false);
		StringBuilder sql = new StringBuilder();
		compiler.parseCompose(xml("<R><COMPARE TYPE='SOEQUAL'><SQLFIELD NAME='A'/><SQLFIELD NAME='B'/></COMPARE></R>"),
				new ArrayList<String>(), "", null, sql);
		// A SOEQUAL comparison writes its two fields around "=" with no spaces.
		assertEquals("A=B", sql.toString());
		// the group's brackets are emptied literals; its operator still joins a nested group to what follows
		sql.setLength(0);
		compiler.parseCompose(xml("<R><COMPOSE TYPE='AND'><COMPOSE TYPE='OR'><COMPARE TYPE='SOEQUAL'><SQLFIELD NAME='A'/>"
				+ "<SQLFIELD NAME='B'/></COMPARE></COMPOSE><COMPARE TYPE='SOEQUAL'><SQLFIELD NAME='C'/><SQLFIELD NAME='D'/>"
				+ "</COMPARE></COMPOSE></R>"), new ArrayList<String>(), "", null, sql);
		// The inner OR has one comparison and gives A=B. The outer AND then appends "AND" and C=D.
		assertEquals("A=BANDC=D", sql.toString());

		sql.setLength(0);
		compiler.parseSQLFunction(xml("<F REALNAME='SQLAND'><PARAMS><SQLFIELD NAME='A'/><SQLFIELD NAME='B'/></PARAMS></F>"),
				new ArrayList<String>(), "", null, sql);
		// SQLAND writes its operator between its two parameters.
		assertEquals("AANDB", sql.toString());
		// the key of the NOT function is an emptied literal: it is found under ""
		sql.setLength(0);
		compiler.parseSQLFunction(xml("<F REALNAME=''><PARAMS><SQLFIELD NAME='A'/></PARAMS></F>"),
				new ArrayList<String>(), "", null, sql);
		assertEquals("NOTA", sql.toString());

		// An unknown SQL function name such as SQLFOO is refused with WFRRuleException.
		compiler.rule = new Rule();
		try {
			compiler.getSqlFunctionOp(xml("<F/>"), "SQLFOO");
			fail();
		} catch (WFRRuleException e) {
		}
	}

	@Test
	public void ruleCompileStopsAtTheResourcesBundle() throws Exception {
		WFRRuleCompiler compiler = new WFRRuleCompiler(null, false) {
			@Override
			protected Resources getResources() {
				return Resources.getThreadResources();
			}
		};
		// The rule has one parameter, one variable, an expression and the component Calc
		// referenced twice.
		Rule rule = rule("<RULE><PARAM TYPE='Inteiro'>Valor</PARAM><VAR TYPE='Inteiro'>Total</VAR><ACTION>"
				+ "<EXPRESSION RETURN='Total'><VARIABLE NAME='Valor'/></EXPRESSION>"
				+ "<REFERENCE COMPONENTNAME='Calc'/><REFERENCE COMPONENTNAME='Calc'/></ACTION></RULE>");
		// the compiler reaches Resources, whose bundle base name is an emptied literal, and stops there
		try {
			compiler.getFunction(rule, "wfr.rules.teste", "WFRRule");
			fail();
		} catch (LinkageError e) {
		}
		// a component referenced twice gets one method
		assertEquals(java.util.Arrays.asList("Calc"), compiler.methods);
	}

	@Test
	public void textOfAnSQLConstantKeepsItsQuotes() throws Exception {
		StringBuilder sql = new StringBuilder();
		new WFRRuleCompilerPostgreSQL(null, false).parseSQLConstant(xml("<C TYPE='Letras'>O'Brien</C>"), "", null, sql);
		// The single quote is doubled, as an SQL string literal needs.
		assertEquals("O''Brien", sql.toString());
	}

	@Test
	public void activityAssignsItsReturnAttribute() throws Exception {
		WFRRuleCompiler compiler = new WFRRuleCompilerPostgreSQL(null, false);
		compiler.putVariable("Total", "v0");
		StringBuilder sb = new StringBuilder();
		compiler.parseActivity(xml("<ACTIVITY REALNAME='soma' RETURN='Total'/>"), "", sb);
		// putVariable maps the rule variable Total to the Java name v0. The activity's text starts
		// with that assignment target, then the activities class and the activity name.
		assertTrue(sb.toString(), sb.toString().startsWith("v0WFRRuleActivitiessoma"));
	}

	@Test
	public void referenceOfAnActionWithNoBuilderGoesIntoTheClass() throws Exception {
		WFRRuleCompiler compiler = new WFRRuleCompilerPostgreSQL(null, false);
		compiler.parseAction(xml("<ACTION><REFERENCE COMPONENTNAME='Calc'/></ACTION>"), "  ", null);
		// With no builder, the reference's call goes into classContent, indented by the given
		// prefix and ended by a newline.
		assertEquals("  Calc\n", compiler.classContent.toString());
	}

	@Test
	public void ruleNameReductionStopsOnEmptiedLiterals() throws Exception {
		// With true, a one-word name comes back in upper case.
		assertEquals("INTEIRO", RulesFunctions.reduceVariable("Inteiro", true));
		// the separator searched for in the name is emptied: the loop eats the name and fails
		try {
			RulesFunctions.reduceVariable("Soma Valores");
			fail();
		} catch (StringIndexOutOfBoundsException e) {
		}
	}

	@Test
	public void clientRuleBecomesJavascriptFunction() throws Exception {
		Rule rule = rule("<RULE><PARAM TYPE='Inteiro'>A</PARAM><VAR TYPE='Letras'>T</VAR><ACTION>"
				+ "<DECISION><CONDITION><FUNCTION REALNAME='OPRAND'><PARAMS><VARIABLE NAME='A'/>"
				+ "<CONSTANT TYPE='Inteiro'>2</CONSTANT></PARAMS></FUNCTION></CONDITION>"
				+ "<IFTRUE><ACTION><EXPRESSION RETURN='T'><CONSTANT TYPE='Letras'>x</CONSTANT></EXPRESSION></ACTION></IFTRUE>"
				+ "</DECISION><RULERETURN><VARIABLE NAME='t'/></RULERETURN></ACTION></RULE>");
		// The parameter becomes p0, and the variable becomes v0 set to null. OPRAND compiles to
		// &&, and the text constant is double-quoted. The RULERETURN names t yet returns v0, so
		// variable names match regardless of case.
		assertEquals("function Soma(p0) {\n  var v0 = null;\n  if ((p0 && 2)) {\n    v0 = \"x\";\n  }\n  return v0;\n}\n",
				new WFRRuleJSCompiler(null).getJsFunction(rule));
		try {
			// Assigning to X, which the rule never declares, throws WFRRuleException.
			new WFRRuleJSCompiler(null).getJsFunction(rule("<RULE><ACTION><EXPRESSION RETURN='X'>"
					+ "<CONSTANT TYPE='Inteiro'>1</CONSTANT></EXPRESSION></ACTION></RULE>"));
			fail();
		} catch (WFRRuleException e) {
		}
	}
}
