/*
 * Finds the rules a form depends on and fingerprints them. process first loads the dependency
 * numbers for codForm into dependences. It then runs one query over those numbers and hashes the
 * concatenation of a per-rule column. getJSRules runs a similar query and builds a Rule from each
 * row, parsing its XML, which may be GZip-compressed. Until process has run, dependences is empty,
 * so getHash returns 0 and getJSRules returns an empty list.
 */
package wfr.rules;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.Settings;

public class WFRRuleJSDependence {

	public static final String FILE_NAME = "";
	public static final String TAB_NAME = "";
	/**
	 * Rule numbers read by createDependences. They drive both queries, in the order read.
	 */
	private List<Integer> dependences;
	private int codForm = 0;

	private String jsName;
	private int jsHash;
	private WFRSystem system;

	/**
	 * Replaces dependences with a new list. Each returned row adds the integer from one column,
	 * and the result set is closed even when reading fails.
	 */
	private void createDependences(DBConnection conn) throws Exception {
		ResultSet rs = null;
		try {
			// codForm is an int, so concatenating it adds only digits to the query text.
			rs = conn.getResultSet(
				a.a("")
				+ codForm
				);
			this.dependences = new ArrayList<Integer>();
			while (rs.next()) {
				this.dependences.add(Integer.valueOf(rs.getInt(a.a(""))));
			}
		}
		finally {
			DBConnection.close(rs);
		}
	}

	public WFRSystem getSystem() {
		return system;
	}

	/** Carrega as dependências do formulário e gera o hash das regras.
	 * @param conn
	 * @throws Exception
	 */
	public void process(DBConnection conn) throws Exception {
		this.createDependences(conn);
	  this.createRulesHash(conn);
		// After process, getJSFileName returns an empty string.
		this.jsName = "";
	}

  /** Cria um hash com os dados das regras que estão sendo usadas.
  * @throws Exception
  */
 private void createRulesHash(DBConnection conn)
		 throws Exception {
	 // With no dependences, no query runs and jsHash keeps the 0 set by the constructor.
	 if (this.dependences.size() == 0) { return; }
	 ResultSet rs = null;
	 PreparedStatement pstmt = null;
	 try {
		 StringBuilder sbSelectRules = new StringBuilder();
		 sbSelectRules.append(a.a(""));
		 sbSelectRules.append(a.a(""));
		 sbSelectRules.append(a.a(""));

		 // Each number is appended after fixed text. The first number gets a different connector
		 // from the rest, and closing text follows the last number, so [4, 9] gives
		 // first-connector 4, connector 9, then the closing text.
		 for (int i = 0, l = this.dependences.size(); i < l; i++) {
			 Integer num = this.dependences.get(i);
			 if (i == 0) {
				 sbSelectRules.append(a.a(""));
			 }
			 else {
				 sbSelectRules.append(a.a(""));
			 }
				 sbSelectRules.append(a.a("") + num.intValue());
			 if (i == dependences.size() - 1) {
				 sbSelectRules.append(a.a(""));
			 }
		 }

		 // Gerando o hashcode das regras
		 pstmt = conn.getPreparedStatement(sbSelectRules.toString());
		 rs = pstmt.executeQuery();
		 String hashRules = "";
		 // Values are concatenated in row order, so the same rules in a different order give a
		 // different hash. A null column value adds the text "null".
		 for (; rs.next(); ) {
			 hashRules += rs.getString(a.a(""));
		 }
		 // String.hashCode can be negative, so getHash returns the absolute value.
		 this.jsHash = hashRules.hashCode();
	 }
	 catch (Exception e) {
		 // Any failure while building, running or reading the query is rethrown as one
		 // WFRException carrying no cause.
		 throw new WFRException(ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
	 }
	 finally {
		 DBConnection.close(pstmt);
		 DBConnection.close(rs);
	 }
 }


	public List<Rule> getJSRules(DBConnection conn) throws Exception {

	  // Collections.emptyList returns an immutable list, so callers must not add to it.
	  if (this.dependences.size() == 0) { return Collections.emptyList(); }

		List<Rule> result = new ArrayList<Rule>();
		ResultSet rs = null;
		PreparedStatement pstmt = null;
    // Kept outside the loop so the catch can name the rule that was being read. It stays empty if
    // the failure happens before the first row.
    String ruleName = "";
		try {
		StringBuilder sbSelectRules = new StringBuilder();
			 sbSelectRules.append(a.a(""));
			 sbSelectRules.append(a.a(""));
			 sbSelectRules.append(a.a(""));

			 for (int i = 0, l = this.dependences.size(); i < l; i++) {
				 Integer num = this.dependences.get(i);
				 if (i == 0) {
					 sbSelectRules.append(a.a(""));
				 }
				 else {
					 sbSelectRules.append(a.a(""));
				 }
					 sbSelectRules.append(a.a("") + num.intValue());
				 if (i == dependences.size() - 1) {
					 sbSelectRules.append(a.a(""));
				 }
			 }

			 pstmt = conn.getPreparedStatement(sbSelectRules.toString());
			 for (rs = pstmt.executeQuery(); rs.next(); ) {
			   Rule rule = new Rule();
				 rule.setCodigo(rs.getLong(a.a("")));
         ruleName = rs.getString(a.a(""));
				 rule.setNome(RulesFunctions.reduceVariable(ruleName));
         rule.setNomeOriginal(ruleName);
				 rule.setDescricao(rs.getString(a.a("")));

			   String hash = rs.getString(a.a(""));
			   rule.setHash(hash);
			   String xml = null;
				 int col = rs.findColumn(a.a(""));
				 // The XML column is read according to its JDBC type: binary and BLOB types as
				 // bytes, all other types as a string.
				 switch (rs.getMetaData().getColumnType(col)) {
					 case Types.LONGVARBINARY:
					 case Types.VARBINARY:
					 case Types.BINARY:
					 case Types.BLOB:
				 	 // Se o XML está compactado com GZip descompacta o array
					 blobfor:
					 for (;;) {
						 // The labelled loop runs at most once. GZip data is uncompressed; any
						 // other bytes are decoded with Settings.CHARSET.
						 byte[] zip = rs.getBytes(col);
				 		 if (Functions.isGZipCompressed(zip)) {
						   xml = Functions.uncompressing(zip);
						   break blobfor;
				 		 }
						 xml = new String(rs.getBytes(col), Settings.CHARSET); break;
					 }
				 break;
				 default: xml = rs.getString(col);
			 }
			   // A rule with missing or blank XML is still added to the result. It is flagged with
			   // setCompressedError and gets no parsed root.
			   if (xml == null || xml.trim().equals("")) {
				   rule.setCompressedError(true);
			   }
			   else {
					 SAXBuilder builder = new SAXBuilder();
					 // Não resolve entidades externas
					 builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					 builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
               Document root = builder.build(new StringReader(xml.trim()));
           Element element = root.getRootElement();
					 rule.setRoot(element);
					}
					result.add(rule);
			 }
	 }
		catch (Exception e) {
			// Any failure, including XML parse errors, abandons the whole list and is wrapped
			// together with the current rule name.
			throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, ruleName);
		}
		finally {
			DBConnection.close(pstmt);
			DBConnection.close(rs);
		}
		return result;
	}

	/** Retorna o valor absoluto do hash das regras do formulário, ou 0 se não houver dependências
	 * @return int
	 */
	public int getHash() {
    return Math.abs(this.jsHash);
 }

	/**
	 * Starts with an empty dependency list and a zero hash, so getHash returns 0 and getJSRules
	 * returns an empty list until process is called.
	 */
	public WFRRuleJSDependence(WFRSystem system, int codForm) {
	  this.dependences = new ArrayList<Integer>();
	  this.jsHash = 0;
		this.system = system;
		this.codForm = codForm;
	}

   /** Retorna o nome do arquivo
    * @return String
    */
   public String getJSFileName() {
     return this.jsName;
   }

}
