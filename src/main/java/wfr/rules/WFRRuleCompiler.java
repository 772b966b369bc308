/*
 * Turns JDOM elements that describe SQL statements into SQL text appended to a shared
 * StringBuilder. INSERT, UPDATE and DELETE read a TABLE child, SQLFIELD children and an optional
 * RESTRICTIONS child. parseCompose walks COMPARE and COMPOSE nodes recursively, and each COMPOSE
 * passes its TYPE down as the operator that joins its children. Comparison types are resolved
 * through the operator map, which the constructor fills. The parameter list and the variable-codes
 * context pass through each call unchanged.
 */
package wfr.rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;

/**
 * Classe que gera regras SQL
 */
public class WFRRuleCompiler extends WFRRuleCompilerAb {

	/**
	 * Keys are upper-case names, and getSqlFunctionOp upper-cases the requested name before
	 * looking it up, so "soequal" and "SOEQUAL" resolve to the same entry.
	 */
	public final Map<String,RuleOperator> operators = new HashMap<String, RuleOperator>();

	/**
	 * Retorna o operador SQL correspondente ao nome informado
	 */
	@Override
	public RuleOperator getSqlFunctionOp(Element compose, String name) throws Exception {
		// A null name or an unknown key reports ERROR_SQL_FUNCTION_NOT_IMPLEMENTED against the
		// given element. The null test comes first, so the check itself never calls toUpperCase on
		// null.
		if(name == null || !operators.containsKey(name.toUpperCase())) {
			gerarMensagemErro(compose, ExceptionMessage.ERROR_SQL_FUNCTION_NOT_IMPLEMENTED);
		}

		return operators.get(name.toUpperCase());
	}
	
	/**
	 * Realiza o parser de um SQL de insert
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void parseSQLInsert(Element sql, List<String> parametros, String varCodesContext, StringBuilder str) throws Exception {
		// JDOM's getChild returns null when there is no TABLE child, so every statement element
		// must carry one.
		String tabela = sql.getChild("TABLE").getValue();
		str.append(a.a("") + tabela + a.a(""));
		
		// The same list is walked twice in the same order, first for the column names and then for
		// the values, which keeps each value in line with its column.
		List<Element> campos = sql.getChildren("SQLFIELD");
		
		if(campos != null && !campos.isEmpty()) {
			Iterator<Element> it = campos.iterator();
			while(it.hasNext()) {
				Element fld = (Element) it.next();
				
				str.append(fld.getAttributeValue("NAME"));
				// The separator is written only between items, so nothing follows the last one.
				if(it.hasNext()) {
					str.append(a.a(""));
				}
			}
			
			str.append(a.a(""));
			
			it = campos.iterator();
			while(it.hasNext()) {
				Element fld = (Element) it.next();
				
				// The compareFunction is null because insert values are not one side of a
				// comparison.
				parseSQLElement(fld, parametros, varCodesContext, null, str);
				if(it.hasNext()) {
					str.append(a.a(""));
				}
			}

			str.append(a.a(""));
		}
		str.append(a.a(""));
	}

	/**
	 * Realiza o parser de um SQL de delete
	 */
	@Override
	protected void parseSQLDelete(Element sql, List<String> parametros, String varCodesContext, StringBuilder str) throws Exception {
		String tabela = sql.getChild("TABLE").getValue();
		str.append(a.a("") + tabela);
		Element rest;
		// RESTRICTIONS is optional. Without it, only the table and the closing text are written.
		if((rest = sql.getChild("RESTRICTIONS")) != null) {
			str.append(a.a(""));
			parseCompose(rest,parametros,varCodesContext, null, str);
		}
		str.append(a.a(""));
	}
	
	/**
	 * Realiza o parser de um SQL de update
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void parseSQLUpdate(Element sql, List<String> parametros, String varCodesContext, StringBuilder str) throws Exception {
		String value = sql.getChild("TABLE").getValue();
		str.append(a.a("") + value + a.a(""));
		
		List<Element> elements = sql.getChildren("SQLFIELD");
		if(elements != null && !elements.isEmpty()) {
			Iterator<Element> it = elements.iterator();
			while(it.hasNext()) {
				Element el = it.next();
				
				// Each field writes its NAME, a separator and then its rendered value, and the
				// pairs themselves are separated.
				str.append(el.getAttributeValue("NAME")).append(a.a(""));
				parseSQLElement(el, parametros, varCodesContext,null, str);
				if(it.hasNext()) {
					str.append(a.a(""));
				}
			}
		}
		
		Element rest;
		if((rest = sql.getChild("RESTRICTIONS")) != null) {
			str.append(a.a(""));
			parseCompose(rest,parametros,varCodesContext, null, str);
		}
		str.append(a.a(""));
	}
	
	/**
	 * Construtor
	 */
	public WFRRuleCompiler(WFRSystem sys, boolean developmentMode) {
		this.sys = sys;
		this.developmentMode = developmentMode;
		// Runs after sys and developmentMode are set, so later parsing always finds a filled
		// operator map.
		fillOperators();
	}
	
	/**
	 * Realiza o parse das restrições (COMPARE e COMPOSE) de um SQL
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void parseCompose(Element sql, List<String> parameters, String codesVariables,String currentOp, StringBuilder str) throws Exception {
		Iterator<Element> it = sql.getChildren().iterator();
		
		while(it.hasNext()) {
			Element el = (Element) it.next();
			String name = el.getName();
			// The TYPE is reduced for COMPARE checks. COMPOSE reads the raw TYPE again and uses it
			// as the joining operator.
			String type = RulesFunctions.reduceVariable(el.getAttributeValue("TYPE"),true);
			
			if("COMPARE".equals(name)) {
				if(currentOp!=null && "NOT".equals(currentOp)) {
					str.append(a.a(""));
				}
				
				List<Element> fields = el.getChildren("SQLFIELD");
				// Two SQLFIELD children mean a field-to-field comparison, and both sides are
				// written by NAME. LIKE types write their own text around the operands instead of
				// an operator from the map, and any other type is looked up, with sql given for
				// error reporting.
				if(!fields.isEmpty() && fields.size()==2) {
					Iterator<Element> itflds = fields.iterator();
					Element left = (Element) itflds.next();
					Element right = (Element) itflds.next();
					str.append(left.getAttributeValue("NAME"));
					if("SOLIKEEND".equals(type) || "SOLIKE".equals(type)) {
						str.append(a.a(""));
					} else if("SOLIKESTARTING".equals(type)) {
						str.append(a.a(""));						
					} else {
						str.append(a.a("") + getSqlFunctionOp(sql, type) + a.a(""));
					}
					str.append(right.getAttributeValue("NAME"));

					if("SOLIKEEND".equals(type)) {
						str.append(a.a(""));
					} else if("SOLIKE".equals(type) || "SOLIKESTARTING".equals(type)) {
						str.append(a.a(""));						
					}
					
				} else {
				
					// With any other number of fields, the first SQLFIELD is the left side. The
					// right side is rendered from the COMPARE element with the type passed along.
					Element f = el.getChild("SQLFIELD");
					str.append(f.getAttributeValue("NAME"));
					if("SOLIKEEND".equals(type) || "SOLIKE".equals(type)) {
						str.append(a.a(""));
					} else if("SOLIKESTARTING".equals(type)) {
						str.append(a.a(""));						
					} else {
						str.append(a.a("") + getSqlFunctionOp(sql, type) + a.a(""));
					}
					
					// SOISNULL has no right operand, so no value is rendered for it.
					if(!"SOISNULL".equals(type)) {
						parseSQLElement(el, parameters, codesVariables, type, str, true);
		
						if("SOLIKEEND".equals(type)) {
							str.append(a.a(""));
						} else if("SOLIKE".equals(type) || "SOLIKESTARTING".equals(type)) {
							str.append(a.a(""));						
						}
					}
				}
				
				// Under NOT, each comparison is closed on its own and no joining operator is
				// written. Otherwise the operator is added only when a sibling follows and an
				// operator is set. At the top level, currentOp is null, so siblings there get no
				// operator.
				if(currentOp!=null && "NOT".equals(currentOp)) {
					str.append(a.a(""));					
				} else {
					if(it.hasNext() && currentOp != null) {
						str.append(a.a("") + currentOp + a.a(""));
					}
				}
			} else if("COMPOSE".equals(name)) {
				String opComp = el.getAttributeValue("TYPE");
				str.append(a.a(""));
				// Recursion gives each nested group its own operator. For example, an SQLOR
				// compose inside an SQLAND one joins its own children with SQLOR.
				this.parseCompose(el,parameters,codesVariables,opComp,str);
				str.append(a.a(""));
				if(it.hasNext() && currentOp != null && !"NOT".equals(currentOp)) {
					str.append(a.a("") + currentOp + a.a(""));
				}
			}
		}
	}	
	
	/**
	 * Realiza o parse de uma constante SQL
	 * @param el elemento que contém a constante
	 * @param parameters não utilizado
	 * @param compareFunction função de comparação caso sql seja a segunda parte de uma expressão
	 * @param str texto do SQL
	 */
	@Override
	protected void parseSQLConstant(Element el, String parameters, String compareFunction, StringBuilder str) throws Exception {
		// Boolean.valueOf accepts "true" in any letter case. The literal NULL is then written
		// whatever the TYPE.
		if(Boolean.valueOf(el.getAttributeValue("NULL")) ) {
			str.append("NULL");
		} else {
			String type = RulesFunctions.reduceVariable(el.getAttributeValue("TYPE"),true);
			String val =  el.getValue();
			
			if("INTEIRO".equals(type) || "FRACIONADO".equals(type) || "NUMERO".equals(type)) {
				str.append(val);
			} else if("DATA".equals(type) || "HORA".equals(type)) {
				str.append(a.a("") + val + a.a(""));
			} else if("LOGICO".equals(type)) {
				// "true" in any letter case becomes 1, and any other text becomes 0.
				Boolean b = new Boolean(val);
				str.append((b ? "1" : "0"));
			} else if("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type)) {
				str.append(a.a(""));
				if("SOLIKE".equals(compareFunction) || "SOLIKEEND".equals(compareFunction)) {
					str.append(a.a(""));
				}
				
				str.append(val.replace("'", "''"));
	
				if("SOLIKE".equals(compareFunction) || "SOLIKESTARTING".equals(compareFunction)) {
					str.append(a.a(""));
				}
				str.append(a.a(""));
			}
		}
	}
	
	/**
	 * Preenche o nome dos operators
	 */
	protected void fillOperators() {
		operators.put("SQLADD",new RuleOperator(a.a("")));
		operators.put("SQLCONCAT",new RuleOperator(a.a("")));
		operators.put("SQLAND",new RuleOperator("AND"));
		operators.put("", new RuleFunctionOperator(a.a("")));
		operators.put("SQLDIVIDE",new RuleOperator(a.a("")));
		operators.put("SQLMULTIPLY",new RuleOperator(a.a("")));
		operators.put("",new RuleFunctionOperator("NOT"));
		operators.put("SQLOR",new RuleOperator(a.a("")));
		operators.put("SQLSUBTRACT",new RuleOperator(a.a("")));
		operators.put("SQLSUM",new RuleFunctionOperator(a.a("")));

		operators.put("SOEQUAL",new RuleOperator("="));
		operators.put("SONOTEQUAL", new RuleOperator(a.a("")));
		operators.put("SOLESSTHAN", new RuleOperator(a.a("")));
		operators.put("SOLESSTHANOREQUALTO",new RuleOperator(a.a("")));
		operators.put("SOGREATERTHAN", new RuleOperator(a.a("")));
		operators.put("SOGREATERTHANOREQUALTO", new RuleOperator(a.a("")));
		operators.put("SOBETWEEN", new RuleOperator(a.a("")));
		operators.put("SOINLIST", new RuleFunctionOperator(a.a("")));
		operators.put("SOISNULL", new RuleOperator(a.a("")));		
	}

}
