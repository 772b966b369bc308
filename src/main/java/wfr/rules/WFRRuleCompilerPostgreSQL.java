/*
 * Extends the generic rule compiler so that SQL constants are written in the literal form used for
 * this database. parseSQLConstant turns one constant node into SQL text chosen by its TYPE
 * attribute and appends it to the caller's builder. getSqlFunctionOp puts this compiler's
 * SQLCONCAT operator into the shared operators map and then defers to the parent.
 */
package wfr.rules;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.util.Functions;

/**
 * Regras compiladas específicas para o PostgreSQL.
 */
public class WFRRuleCompilerPostgreSQL
    extends WFRRuleCompiler {
  public WFRRuleCompilerPostgreSQL(WFRSystem sys, boolean preferredSQL) {
    super(sys, preferredSQL);
  }

  /**
   * parseSQLConstant
   *
   * @param node Element
   * @param key String
   * @param operator String
   * @param sql StringBuilder
   */
  protected void parseSQLConstant(Element node, String key, String operator, StringBuilder sql) throws Exception {
    // A NULL attribute of "true" in any case wins over TYPE and value. A missing attribute reads
    // as false.
    boolean blNull = Boolean.valueOf(node.getAttributeValue("NULL")).booleanValue();
    if (blNull) {
      sql.append("NULL");
    }
    else {
      // A TYPE that matches no branch below leaves sql unchanged.
      String type = RulesFunctions.reduceVariable(node.getAttributeValue("TYPE"), true);
      String value = node.getValue();
      if ("INTEIRO".equals(type)) {
        // intValue drops any fractional part of the parsed number.
        sql.append(Functions.toNumber(value).intValue());
      }
      else if ("FRACIONADO".equals(type) || "NUMERO".equals(type)) {
        sql.append(Functions.toNumber(value).doubleValue());
      }
      else if ("DATA".equals(type)) {
        // The date text is not parsed. It is placed between fixed delimiters exactly as the node
        // holds it.
        sql.append(a.a("")).append(value).append(a.a(""));
      }
      else if ("HORA".equals(type)) {
        // Times are handled the same way as dates: raw text between delimiters.
        sql.append(a.a("")).append(value).append(a.a(""));
      }
      else if ("LOGICO".equals(type)) {
        boolean valueBool = new Boolean(value).booleanValue();
        // Any text other than "true" in any case becomes 0.
        sql.append(valueBool ? "1" : "0");
      }
      else if ("LETRAS".equals(type) || "CAMPO".equals(type) || "COMPONENTE".equals(type)) {
        sql.append(a.a(""));
        // SOLIKE and SOLIKEEND add text before the value, and SOLIKE and SOLIKESTARTING add text
        // after it, so SOLIKE pads both sides.
        if ("SOLIKE".equals(operator) || "SOLIKEEND".equals(operator)) {
          sql.append(a.a(""));
        }
        // Single quotes are doubled so the value cannot close the SQL literal.
        sql.append(value.replace("'", "''"));
        if ("SOLIKE".equals(operator) || "SOLIKESTARTING".equals(operator)) {
          sql.append(a.a(""));
        }
        sql.append(a.a(""));
      }
    }
  }


  /**
   * getSqlFunctionOp
   *
   * @param node Element
   * @param key String
   * @return RuleOperator
   * @throws Exception
   */
  public RuleOperator getSqlFunctionOp(Element node, String key) throws Exception {
    // Overwrites SQLCONCAT in the shared operators map on each call, before the parent lookup.
    operators.put("SQLCONCAT", new RuleOperator(a.a("")));
    return super.getSqlFunctionOp(node, key);
  }

}
