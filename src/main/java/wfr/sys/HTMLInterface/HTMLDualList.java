/*
 * Renders a two-list selection component and saves the changes the user makes to it. getMap loads
 * a principal list and a selected list, each as a key-to-description map, from the component's two
 * SQL properties. Keys already in the selected list are dropped from the principal list, and
 * getValue turns each map into JavaScript arrays for innerHTML and designJsObject. On submit, post
 * first calls setFieldsAndValues, which fills three parallel lists of column names, values and SQL
 * types. It then calls delete and include, which bind those columns and then one key per execution
 * against the main table of the selected SQL.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;


import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Per-instance state comprises eight event-action lists filled by processEvents, two optional
 * description fonts, two flags saying whether each side's query is filtered by parameters, and
 * three index-aligned lists describing the fixed columns written alongside every selected key.
 */
public class HTMLDualList extends HTMLElement {

	/**
	 * Side markers passed to getMap, getFontDescription and setDecorationDescription; getMap tells
	 * the sides apart with == rather than equals, so callers pass these constants themselves.
	 */
	private static final String LEFT = "";
	private static final String RIGHT = "";
	/**
	 * Each on...Item/on...All list gathers the action scripts for one client event; processEvents
	 * appends to them from this.action and then hands them to doJsEvent.
	 */
	protected List<String> onAfterRemItem;
	
	protected List<String> onBeforeRemItem;
	
	/**
	 * Font for the principal list's descriptions; the constructor sets it to null when it matches
	 * the default look, and setDecorationDescription then prints nothing for that side.
	 */
	protected WFRAppearance.WFRFont fontPrincipal;
	
	/**
	 * True when PARAMETROS_PRINCIPAL is non-empty; getMap then filters the principal query through
	 * parseMasterDetail and data.search instead of running it directly.
	 */
	private boolean hasParamsLEFT;
	
	private boolean hasParamsRIGHT;
	
	protected WFRAppearance.WFRFont fontSelecionados;
	
	/**
	 * One column name per entry of PARAMETROS_SELECIONADOS, in listed order; entry i pairs with
	 * valuesList i and typesList i, and delete/include bind them as parameters 1..n, with the key
	 * at n+1.
	 */
	private ArrayList<String> fieldsList;
	
	protected List<String> onAfterRemAll;
	
	/**
	 * Values for fieldsList columns, taken from another component's request parameter, a literal
	 * in the entry, or the current record rs.
	 */
	private ArrayList<Object> valuesList;
	
	protected List<String> onBeforeRemAll;
	
	private static final long serialVersionUID = -8580739982870645581L;
	
	private static Logger logger = Logger.getLogger(HTMLDualList.class);
	
	protected List<String> onAfterAddAll;
	
	protected List<String> onAfterAddItem;
	
	protected List<String> onBeforeAddItem;
	
	protected List<String> onBeforeAddAll;
	
	/**
	 * java.sql.Types codes that setStatementValue uses to pick the setter and conversion for each
	 * value in valuesList.
	 */
	private ArrayList<Integer> typesList;

	/**
	 * Verifica os campos e juntamente os valores do SQL de Selecionados.
	 * 
	 * @throws Exception
	 *             - Caso ocorra algum erro
	 */
	public void setFieldsAndValues() throws Exception {
		// Opened only to read column types of the selected SQL; the finally block closes it even
		// when a lookup throws.
		ResultSet metadata = null;
		try {
			String params;
			// An empty PARAMETROS_SELECIONADOS leaves the three lists untouched; on a fresh
			// instance they are empty, so delete and include then bind only the key column.
			if ((params = this.component.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS)).length() > 0) {
				// Both ';' and newline separate entries; mapping ';' to '\n' lets one stringToList
				// call split either form, so "A;B\nC" yields three entries.
				params = params.replace(';', '\n');
		
				List<String> fields;
				fields = Functions.stringToList(params, "\n");
				// Clearing all three lists together keeps them index-aligned when this method runs
				// more than once on the same instance.
				this.fieldsList.clear();
				this.valuesList.clear();
				this.typesList.clear();

				DBConnection connection = this.data.connection();
				String sql = this.component.getProperty(ComponentProperty.SQL_SELECIONADOS);
				metadata = connection.getResultSet4Metadata(sql);
				for (String field : fields) {
					//Sets the field name
					String temp;
					// The column name is whatever follows the first occurrence of the marker in
					// the entry's first piece; if the marker is absent, indexOf gives -1 and
					// substring starts at 0, keeping the whole piece.
					String fieldName = (temp = field.split("")[0]).substring(temp.indexOf(a.a("")) + 1, temp.length());
					this.fieldsList.add(fieldName);

					//Adds to the values list.
					Object value = null;
					// Value sources are checked in order: the non-DB-aware field pattern reads
					// another component's posted value, then the literal pattern takes its
					// captured group 1, and otherwise the named column is read from the current
					// record.
					Matcher m = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(field);
					if (m.find()) {
						value = this.getColumnValueFromComponent(field);
						this.typesList.add(this.getColumnTypeFromComponent(metadata, field));
					} 
					else if ((m = WFRFormData.LITERAL_PATTERN.matcher(field)).find()) {
						value = m.group(1);
						this.typesList.add(this.getColumnTypeFromComponent(metadata, field));
					} 
					else {
						String key = field.split("")[1];
						// This branch reads from this.rs, the record the form is on, and takes the
						// type from rs's own metadata rather than from the selected SQL's
						// metadata.
						value = rs.getObject(key);
						this.typesList.add(this.getColumnType(this.rs, key));
					}
					// Appended after the branch so valuesList grows in step with fieldsList and
					// typesList for every entry.
					this.valuesList.add(value);
				}
			}
		}
		finally {
			DBConnection.close(metadata);
		}
	}
	
	/**
	 * Retorna o tipo de uma coluna.
	 * 
	 * @param resultSet
	 *            - ResultSet
	 * @param key
	 *            - Chave <b>String</b>
	 * @return int - Tipo da coluna
	 * @throws SQLException
	 *             - Caso ocorra algum erro
	 */
	public int getColumnType(ResultSet resultSet, String key) throws SQLException {
		int columnType;
		// The index comes from getColumnIdx (name first, then label) and is passed unchanged to
		// getColumnType, including -1 when no column matches key.
		int columnIdx = this.getColumnIdx(resultSet, key);
		columnType = resultSet.getMetaData().getColumnType(columnIdx);
		return columnType;
	}


	/**
	 * Remove os registros selecionados.
	 * 
	 * @param sql
	 *            - Sql <b>String</b>
	 * @param key
	 *            - Chave <b>String</b>
	 * @throws Exception
	 *             - Caso ocorra algum erro
	 */
	public void delete(String sql, String key) throws Exception {
		PreparedStatement stm = null;
		ResultSet metadata = null;
		DBConnection connection;
		String deleteSQL;
		String[] ones;
		StringBuilder builder;
		try {
			connection = this.data.connection();
			// Builds the statement from the main table of sql, one fragment per fieldsList column,
			// and then the key column from CAMPO_CHAVE_SELECIONADOS; parameter positions follow
			// that same order.
			builder = new StringBuilder();
			builder.append(a.a("")).append(WFRData.getMainTable(sql));
			builder.append(a.a(""));
			// With an empty fieldsList only the key part is written, so the statement has a single
			// parameter.
			if (this.fieldsList.size() > 0) {
				builder.append(this.fieldsList.get(0)).append(a.a(""));
				for (int idx = 1; idx < this.fieldsList.size(); idx++) {
					builder.append(a.a("")).append(this.fieldsList.get(idx)).append(a.a(""));
				}
				builder.append(a.a(""));
			}
			builder.append(this.component.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS)).append(a.a(""));
			deleteSQL = builder.toString();
			stm = connection.getPreparedStatement(deleteSQL);
			String sqlSelecionados = this.component.getProperty(ComponentProperty.SQL_SELECIONADOS);
			metadata = connection.getResultSet4Metadata(sqlSelecionados);
			// The fixed columns are bound once as parameters 1..n; JDBC keeps parameter values
			// across executions, so the loop below only rebinds position n+1.
			for (int idx = 0; idx < this.valuesList.size(); idx++) {
				setStatementValue(stm, idx + 1, this.valuesList.get(idx), this.typesList.get(idx));
			}
			// The key's type comes from the selected SQL's metadata, so each key string is
			// converted to match; for an INTEGER key, "42" goes through setInt, and a non-numeric
			// key throws inside the try.
			int keyType = this.getColumnType(metadata, this.component.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			// key carries several keys joined by a separator; each piece runs one executeUpdate,
			// so three keys mean three executions with the same fixed values.
			ones = key.split(a.a(""));
			for (String toRemove : ones) {
				setStatementValue(stm, this.valuesList.size() + 1, toRemove, keyType);
				stm.executeUpdate();
			}
		}
		catch (Exception e) {
			// Failures are logged and added to this.errors as formatted HTML instead of being
			// thrown; executions that finished before the failure are not undone here.
			logger.error(htmli.getUser(), this.sys.getCode(), e);
			this.errors.add(Functions.formatHTMLError(e, this.component, this.component.getForm()));
			return;
		}
		finally {
			DBConnection.close(metadata);
			DBConnection.close(stm);
		}
	}

	/**
	 * Retorna a fonte do componente.
	 * 
	 * @param side
	 *            - Lado da lista
	 * @return retorno <b>WFRFont.</b> - Retorna em formato WFRFont
	 */
	public WFRAppearance.WFRFont getFontDescription(String side) {
		WFRAppearance.WFRFont font;
		if ("".equals(side)) {
			font = this.fontPrincipal;
		}
		else {
			font = this.fontSelecionados;
		}
		return font;
	}

	/**
	 * Escreve o conteúdo interno do componente.
	 * 
	 * @param sourceCode
	 *            - <b>WFRPrintWriter</b>
	 * @param eventType
	 *            - Tipo do Evento
	 * @throws Exception
	 *             - Caso ocorra algum erro
	 */
	@Override
	public void innerHTML(WFRPrintWriter sourceCode, String eventType) throws Exception {
		// processEvents appends to the event lists without clearing them first.
		this.processEvents();
		Map<String, String> leftSide;
		Map<String, String> rightSide;
		PreparedSQL preparedSQL;
		// Each side's SQL is resolved against the current record and request before getMap runs
		// it.
		preparedSQL = this.data.parseParams(this.component.getProperty(ComponentProperty.SQL_PRINCIPAL), this.rs, this.request);
		leftSide = new LinkedHashMap<String, String>();
		leftSide = this.getMap(preparedSQL, this.hasParamsLEFT, LEFT);
		preparedSQL = this.data.parseParams(this.component.getProperty(ComponentProperty.SQL_SELECIONADOS), this.rs, this.request);
		rightSide = new LinkedHashMap<String, String>();
		rightSide = this.getMap(preparedSQL, this.hasParamsRIGHT, RIGHT);
		// These are the selected-side keys; removing each from the principal map keeps any item in
		// one list only, so principal {1:A,2:B,3:C} with selected {2:B} renders principal
		// {1:A,3:C}.
		Object[] leftObjects = rightSide.keySet().toArray();
		
		// Descartando o que já está nos selecionados
		for (int idx = 0; idx < leftObjects.length; idx++) {
			if (leftSide.containsKey(leftObjects[idx].toString())) {
				leftSide.remove(leftObjects[idx].toString());
			}
		}
		// The output line holds the component code and then the JavaScript arrays for the
		// principal side followed by the selected side, as produced by getValue.
		StringBuilder strSB = new StringBuilder();
		strSB.append(a.a("")).append(this.component.getCode()).append(a.a(""));
		strSB.append(a.a(""));
		strSB.append(a.a(""));
		strSB.append(a.a("")).append(this.getValue(leftSide)).append(a.a(""));
		strSB.append(a.a("")).append(this.getValue(rightSide)).append(a.a(""));
		out.println(strSB.toString());
	}

	/**
	 * Escreve a formatação da fonte da descrição de um dos lados.
	 * 
	 * @param side
	 *            - Lado da lista
	 */
	protected void setDecorationDescription(String side) {
		// A null font (unset, or default as decided in the constructor) prints nothing for that
		// side.
		if (this.getFontDescription(side) != null) {
			out.print(a.a("") + this.component.getCode() + a.a("")
					+ side + a.a(""));
			// Empty FONT, SIZE or COLOR values print as nothing between their fragments, while the
			// four style flags print as true or false.
			out.print(a.a("") + (this.getFontDescription(side).FONT.length() > 0 ? this.getFontDescription(side).FONT : "")
					+ a.a(""));
			out.print(a.a("") + (this.getFontDescription(side).SIZE.length() > 0 ? this.getFontDescription(side).SIZE : "")
					+ a.a(""));
			out.print(this.getFontDescription(side).BOLD + a.a(""));
			out.print(this.getFontDescription(side).ITALIC + a.a(""));
			out.print(this.getFontDescription(side).UNDERLINE + a.a(""));
			out.print(this.getFontDescription(side).STRIKEOUT + a.a(""));
			out.print(a.a("") + (this.getFontDescription(side).COLOR.length() > 0 ? this.getFontDescription(side).COLOR : "") + a.a(""));
			out.println(a.a(""));
		}
	}

	/**
	 * Retorna o tipo de uma coluna de algum Componente.
	 * 
	 * @param metadata
	 *            - Meta dados
	 * @param field
	 *            - Campo <b>String</b>
	 * @return int - Tipo da coluna
	 * @throws SQLException
	 *             - Caso ocorra algum erro
	 */
	private int getColumnTypeFromComponent(ResultSet metadata, String field) throws SQLException {
		// VARCHAR is the fallback when field matches neither the component pattern nor the literal
		// pattern.
		int columnType = Types.VARCHAR;
		boolean isFieldNoDBAwarePattern = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(field).find();
		boolean isLiteralPattern = WFRFormData.LITERAL_PATTERN.matcher(field).find();
		if (isFieldNoDBAwarePattern || isLiteralPattern) {
			String temp;
			// Uses the same name extraction as setFieldsAndValues, so the type is looked up by the
			// bare column name in the selected SQL's metadata.
			field = (temp = field.split("")[0]).substring(temp.indexOf(a.a("")) + 1, temp.length());
			columnType = this.getColumnType(metadata, field);
		}
		return columnType;
	}

	/**
	 * Every list is created here, and setFieldsAndValues, delete, include and processEvents assume
	 * they are non-null.
	 */
	public HTMLDualList(HTMLInterface htmlInterface, WFRData data, WFRSystem system, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmlInterface, data, system, component, rs, out);
		// Both flags are fixed at construction, so later changes to the parameter properties do
		// not affect getMap on this instance.
		this.hasParamsLEFT = component.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL).length() > 0;
		this.hasParamsRIGHT = component.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS).length() > 0;
		this.onBeforeAddItem = new ArrayList<String>();
		this.onBeforeAddAll = new ArrayList<String>();
		this.onAfterAddItem = new ArrayList<String>();
		this.onAfterAddAll = new ArrayList<String>();
		this.onBeforeRemItem = new ArrayList<String>();
		this.onBeforeRemAll = new ArrayList<String>();
		this.onAfterRemItem = new ArrayList<String>();
		this.onAfterRemAll = new ArrayList<String>();
		this.fieldsList = new ArrayList<String>();
		this.valuesList = new ArrayList<Object>();
		this.typesList = new ArrayList<Integer>();

		// Fontes com a aparência padrão são descartadas
		this.fontPrincipal = WFRAppearance.getFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO_PRINCIPAL));
		if ((this.fontPrincipal != null) && (this.fontPrincipal.FONT.length() > 0) && (this.fontPrincipal.FONT.equals(a.a(""))) && (this.fontPrincipal.SIZE.length() > 0) && (this.fontPrincipal.SIZE.equals(a.a(""))) && (this.fontPrincipal.COLOR != null) && (this.fontPrincipal.COLOR.length() == 0) && (!this.fontPrincipal.BOLD) && (!this.fontPrincipal.ITALIC) && (!this.fontPrincipal.STRIKEOUT) && (!this.fontPrincipal.UNDERLINE)) {
			this.fontPrincipal = null;
		}
		this.fontSelecionados = WFRAppearance.getFont(component.getProperty(ComponentProperty.FONTE_DESCRICAO_SELECIONADOS));
		if ((this.fontSelecionados != null) && (this.fontSelecionados.FONT.length() > 0) && (this.fontSelecionados.FONT.equals(a.a(""))) && (this.fontSelecionados.SIZE.length() > 0) && (this.fontSelecionados.SIZE.equals(a.a(""))) && (this.fontSelecionados.COLOR != null) && (this.fontSelecionados.COLOR.length() == 0) && (!this.fontSelecionados.BOLD) && (!this.fontSelecionados.ITALIC) && (!this.fontSelecionados.STRIKEOUT) && (!this.fontSelecionados.UNDERLINE)) {
			this.fontSelecionados = null;
		}
	}

	/**
	 * Insere os registros selecionados.
	 * 
	 * @param sql
	 *            - Sql <b>String</b>
	 * @param inserts
	 *            - Chaves a inserir
	 * @throws Exception
	 *             - Caso ocorra algum erro
	 */
	public void include(String sql, String inserts) throws Exception {
		// Set on entry and never reset in this method.
		this.includeMode = true;
		ResultSet metadata = null;
		PreparedStatement stm = null;
		StringBuilder builder;
		DBConnection connection;
		String[] ones;
		int keyType;
		try {
			connection = this.data.connection();
			builder = new StringBuilder();
			// Builds the statement from the main table of sql, the fieldsList columns and then the
			// key column, followed by one fragment per value; binding below uses positions 1..n+1,
			// so the text must supply that many parameters.
			builder.append(a.a("")).append(WFRData.getMainTable(sql));
			builder.append(a.a(""));
			// With an empty fieldsList only the key column is named, giving a one-parameter
			// statement.
			if (this.fieldsList.size() > 0) {
				builder.append(this.fieldsList.get(0));
				for (int idx = 1; idx < this.fieldsList.size(); idx++) {
					builder.append(a.a("")).append(this.fieldsList.get(idx));
				}
				builder.append(a.a(""));
			}
			builder.append(this.component.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			builder.append(a.a(""));
			builder.append(a.a(""));
			if (this.valuesList.size() > 0) {
				for (int idx = 0; idx < this.valuesList.size(); idx++) {
					builder.append(a.a(""));
				}
			}
			builder.append(a.a(""));
			String insertSQL = builder.toString();
			stm = connection.getPreparedStatement(insertSQL);
			String sqlSelecionados = this.component.getProperty(ComponentProperty.SQL_SELECIONADOS);
			metadata = connection.getResultSet4Metadata(sqlSelecionados);
			// Binds the fixed values once as 1..n, as in delete; only the key at n+1 changes
			// between executions.
			for (int idx = 0; idx < this.valuesList.size(); idx++) {
				setStatementValue(stm, idx + 1, this.valuesList.get(idx), this.typesList.get(idx));
			}
			keyType = this.getColumnType(metadata, this.component.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS));
			// Each key in inserts adds one row with the same fixed column values, so keys 5 and 9
			// run two executions.
			ones = inserts.split(a.a(""));
			for (int idx = 0; idx < ones.length; idx++) {
				setStatementValue(stm, this.valuesList.size() + 1, ones[idx], keyType);
				stm.executeUpdate();
			}
		}
		catch (Exception e) {
			// As in delete, the error is logged and recorded in this.errors rather than thrown,
			// and rows already inserted stay.
			logger.error(htmli.getUser(), this.sys.getCode(), e);
			this.errors.add(Functions.formatHTMLError(e, this.component, this.component.getForm()));
			return;
		}
		finally {
			DBConnection.close(metadata);
			DBConnection.close(stm);
		}
	}

	/**
	 * Recebe um evento, faz os tratamentos associados e retorna.
	 * 
	 * @param eventType
	 *            - Tipo do evento
	 * @param events
	 *            - Lista que recebe as ações do evento
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void processEvents(String eventType, List<String> events)
			throws Exception {
		List list;
		// getAction returns null when no action exists for the event, and the list is then left
		// unchanged.
		if ((list = this.action.getAction(eventType)) != null) {
			events.addAll(list);
		}
	}

	/**
	 * Monta o mapa chave/descrição de um dos lados da lista.
	 * 
	 * @param preparedSQL
	 *            - SQL da lista
	 * @param hasParams
	 *            - Indica se a lista possui parâmetros
	 * @param path
	 *            - Lado da lista
	 * @return Map - Chaves e descrições
	 * @throws Exception
	 *             - Caso ocorra algum erro
	 */
	private Map<String, String> getMap(PreparedSQL preparedSQL, boolean hasParams, String path) throws Exception {
		Map<String, String> hashMap;
		// LinkedHashMap keeps rows in query order for display; a repeated key replaces the earlier
		// description but keeps the first position.
		hashMap = new LinkedHashMap<String, String>();
		ResultSet sqlRS = null;
		Criteria criteria = null;
		String key = null;
		String value = null;
		String params = null;
		try {
			// Chooses the key, description and parameter properties of the side being loaded.
			if (path == LEFT) {
				key = this.component.getProperty(ComponentProperty.CAMPO_CHAVE_PRINCIPAL);
				value = this.component.getProperty(ComponentProperty.CAMPO_LISTA_PRINCIPAL);
				params = this.component.getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
			}
			else {
				key = this.component.getProperty(ComponentProperty.CAMPO_CHAVE_SELECIONADOS);
				value = this.component.getProperty(ComponentProperty.CAMPO_LISTA_SELECIONADOS);
				params = this.component.getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
			}
			if (hasParams) {
				// The parameter filter is built from the current record and request and joined
				// with AND by data.search.
				criteria = this.data.parseMasterDetail(rs, params, request);
				sqlRS = this.data.search(rs, preparedSQL, criteria, "AND", false);
				// first() handles row one explicitly, and the while loop's next() then resumes
				// from row two; for three rows, first() maps row 1 and next() maps rows 2 and 3.
				if (sqlRS.first()) {
					Object keyValue = this.getResultSetFieldValue(sqlRS, key, this.getColumnType(sqlRS, key));
					Object valueValue = this.getResultSetFieldValue(sqlRS, value, this.getColumnType(sqlRS, value));
					// For columns read as objects (strings, decimals, dates), a NULL key or
					// description reaches toString and throws; the catch then records the error
					// and returns the rows mapped so far.
					hashMap.put(keyValue.toString(), valueValue.toString());
				}
			}
			else {
				// Without parameters the result set starts before the first row, so the loop below
				// reads every row.
				sqlRS = this.data.connection().getResultSet(preparedSQL);
			}
			while (sqlRS.next()) {
				Object keyValue = this.getResultSetFieldValue(sqlRS, key, this.getColumnType(sqlRS, key));
				Object valueValue = this.getResultSetFieldValue(sqlRS, value, this.getColumnType(sqlRS, value));
				hashMap.put(keyValue.toString(), valueValue.toString());
			}
			return hashMap;
		}
		catch (Exception e) {
			// Errors go to this.errors and the log, and a partial or empty map is returned so
			// rendering can still finish.
			this.errors.add(Functions.formatHTMLError(e, this.component, this.component.getForm()));
			logger.error(htmli.getUser(), this.sys.getCode(), e);
			return hashMap;
		}
		finally {
			DBConnection.close(sqlRS);
		}
	}

	/**
	 * Converte o mapa nos vetores JavaScript de descrições e chaves.
	 * 
	 * @param map
	 *            - Chaves e descrições
	 * @return String - Código JavaScript
	 */
	private String getValue(Map<String, String> map) {
		// Both arrays come from the same LinkedHashMap iteration, so keys[i] and values[i] belong
		// to the same row.
		Object[] keys = map.keySet().toArray();
		Object[] values = map.values().toArray();
		StringBuilder builder = new StringBuilder();
		StringBuilder sourceCodeKey = new StringBuilder();
		StringBuilder SourceCodeValue = new StringBuilder();
		sourceCodeKey.append("");
		SourceCodeValue.append("");
		for (int i = 0; i < keys.length; i++) {
			// Each key and description is trimmed and escaped by stringToJs before being wrapped.
			sourceCodeKey.append(a.a("")).append(Functions.stringToJs(keys[i].toString().trim())).append(a.a(""));
			SourceCodeValue.append(a.a("")).append(Functions.stringToJs(values[i].toString().trim())).append(a.a(""));
		}
		if (sourceCodeKey.length() > 1) {
			// When entries were written, everything from the last occurrence of the wrapping
			// fragment to the end is cut, which drops the trailing piece after the final entry.
			sourceCodeKey.delete(sourceCodeKey.lastIndexOf(a.a("")), sourceCodeKey.length());
			SourceCodeValue.delete(SourceCodeValue.lastIndexOf(a.a("")), SourceCodeValue.length());
		}
		sourceCodeKey.append(a.a(""));
		SourceCodeValue.append(a.a(""));
		// The descriptions array comes first and the keys array second.
		builder.append(SourceCodeValue);
		builder.append(a.a(""));
		builder.append(sourceCodeKey);
		return builder.toString();
	}

	/**
	 * Escreve a criação do objeto JavaScript do componente.
	 */
	@Override
	public void designJsObject() throws Exception {
		PreparedSQL preparedSQL;
		Map leftMap;
		Map rightMap;
		Object[] rightKeys;
		StringBuilder sb = new StringBuilder();
		// The constructor call carries the class's simple name, the system, form and component
		// codes, position and size, and both escaped list captions.
		sb.append(a.a("")).append(this.component.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
		sb.append(this.component.getForm().getSystem().getCode()).append(a.a(""));
		sb.append(this.component.getForm().getCode()).append(a.a(""));
		sb.append(this.component.getCode()).append(a.a(""));
		sb.append(this.getX()).append(a.a(""));
		sb.append(this.getY()).append(a.a(""));
		sb.append(this.getWidth()).append(a.a(""));
		sb.append(this.getHeight()).append(a.a(""));
		sb.append(Functions.stringToJs(this.component.getDescriptionPrincipal())).append(a.a(""));
		sb.append(Functions.stringToJs(this.component.getDescriptionSelecionados())).append(a.a(""));
		preparedSQL = this.data.parseParams(this.component.getProperty(ComponentProperty.SQL_PRINCIPAL), this.rs, this.request);
		PreparedSQL preparedSelectedSQL = this.data.parseParams(this.component.getProperty(ComponentProperty.SQL_SELECIONADOS), this.rs, this.request);
		leftMap = new LinkedHashMap<String, String>();
		// Repeats the query and de-duplication done by innerHTML, so each call queries the
		// database again for both sides.
		leftMap = this.getMap(preparedSQL, this.hasParamsLEFT, LEFT);
		rightMap = new LinkedHashMap<String, String>();
		rightMap = this.getMap(preparedSelectedSQL, this.hasParamsRIGHT, RIGHT);
		rightKeys = rightMap.keySet().toArray();
		for (int j = 0; j < rightKeys.length; j++) {
			if (leftMap.containsKey(rightKeys[j].toString())) {
				leftMap.remove(rightKeys[j].toString());
			}
		}
		sb.append(this.getValue(leftMap)).append(a.a(""));
		sb.append(this.getValue(rightMap)).append(a.a(""));
		// The double-click and four button properties are lower-cased, so "TRUE" is emitted as
		// true.
		sb.append(this.component.getProperty(ComponentProperty.DUPLO_CLICAR).toLowerCase()).append(a.a(""));
		sb.append(this.component.getProperty(ComponentProperty.ADICIONAR_ITEM).toLowerCase()).append(a.a(""));
		sb.append(this.component.getProperty(ComponentProperty.ADICIONAR_TODOS).toLowerCase()).append(a.a(""));
		sb.append(this.component.getProperty(ComponentProperty.REMOVER_ITEM).toLowerCase()).append(a.a(""));
		sb.append(this.component.getProperty(ComponentProperty.REMOVER_TODOS).toLowerCase()).append(a.a(""));
		out.println(sb);
		// Font rules are printed after the object line, and a side with a null font prints
		// nothing.
		this.setDecorationDescription(LEFT);
		this.setDecorationDescription(RIGHT);
	}


	/**
	 * Retorna o SQL preparado de uma das propriedades de SQL do componente.
	 */
	public PreparedSQL getPreparedSQL(ComponentProperty property) throws Exception {
		// Only the two SQL properties are resolved; any other property gets null, which getSQL
		// turns into "".
		switch (property) {
		case SQL_PRINCIPAL:
		case SQL_SELECIONADOS:
			return this.data.parseParams(this.component.getProperty(property), this.rs, this.request);
		default:
			return null;
		}
	}

	/**
	 * Retorna o índice da coluna.
	 * 
	 * @param resultSet
	 *            - RC <b>ResultSet</b>
	 * @param key
	 *            - Chave <b>String</b>
	 * @return int - Retorna o índice em int
	 * @throws SQLException
	 *             - Caso ocorra algum erro
	 */
	public int getColumnIdx(ResultSet resultSet, String key) throws SQLException {
		// Matching is case-insensitive, by column name first and then by label, returning the
		// first match or -1; the second pass lets an alias reported only as a label still be
		// found.
		int columnIdx = -1;
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		for (int idx = 1; idx <= resultSetMetaData.getColumnCount(); idx++) {
			if (resultSetMetaData.getColumnName(idx).equalsIgnoreCase(key)) {
				columnIdx = idx;
				return columnIdx;
			}
		}
		for (int idx = 1; idx <= resultSetMetaData.getColumnCount(); idx++) {
			if (resultSetMetaData.getColumnLabel(idx).equalsIgnoreCase(key)) {
				columnIdx = idx;
				return columnIdx;
			}
		}
		return columnIdx;
	}

	/**
	 * Grava as remoções e inclusões feitas na lista.
	 * 
	 * @param insert
	 *            - Inserir
	 * @param update
	 *            - Atualizar
	 * @param row
	 *            - Linha
	 * @param form
	 *            - Formulário <b>WFRForm</b>
	 * @throws Exception
	 *             - Caso ocorra algum erro
	 */
	@Override
	public void post(boolean insert, boolean update, int row, WFRForm form) throws Exception {
		String includes;
		String sqlSelecionados = this.component.getProperty(ComponentProperty.SQL_SELECIONADOS);
		// Must run before delete and include, because both bind from fieldsList, valuesList and
		// typesList.
		this.setFieldsAndValues();
		String deletes = null;
		// A missing or empty parameter skips that step; removals run before inclusions, so a key
		// sent in both is deleted and then inserted again.
		if (((deletes = this.request.getParameter(a.a("") + this.component.getCode())) != null) && (deletes.length() > 0)) {
			this.delete(sqlSelecionados, deletes);
		}
		if (((includes = this.request.getParameter(a.a("") + this.component.getCode())) != null) && (includes.length() > 0)) {
			this.include(sqlSelecionados, includes);
		}
	}

	/**
	 * Carrega as ações dos eventos.
	 * 
	 */
	@Override
	protected void processEvents() throws Exception {
		// Nine event codes are loaded into their lists, but only eight lists are then passed to
		// doJsEvent; onDblClick is loaded without being passed here.
		this.processEvents(a.a(""), this.onBeforeAddItem);
		this.processEvents(a.a(""), this.onBeforeAddAll);
		this.processEvents(a.a(""), this.onBeforeRemItem);
		this.processEvents(a.a(""), this.onBeforeRemAll);
		this.processEvents(a.a(""), this.onDblClick);
		this.processEvents(a.a(""), this.onAfterAddItem);
		this.processEvents(a.a(""), this.onAfterAddAll);
		this.processEvents(a.a(""), this.onAfterRemItem);
		this.processEvents(a.a(""), this.onAfterRemAll);
		this.doJsEvent(a.a(""), this.onBeforeAddItem);
		this.doJsEvent(a.a(""), this.onBeforeAddAll);
		this.doJsEvent(a.a(""), this.onAfterAddItem);
		this.doJsEvent(a.a(""), this.onAfterAddAll);
		this.doJsEvent(a.a(""), this.onBeforeRemItem);
		this.doJsEvent(a.a(""), this.onBeforeRemAll);
		this.doJsEvent(a.a(""), this.onAfterRemItem);
		this.doJsEvent(a.a(""), this.onAfterRemAll);
	}

	/**
	 * Retorna o valor de um campo do ResultSet.
	 * 
	 * @param resultSet
	 *            - RC <b>ResultSet</b>
	 * @param key
	 *            - Chave <b>String</b>
	 * @param type
	 *            - Tipo da coluna
	 * @return Object - Objeto do valor do resultado.
	 * @throws SQLException
	 *             - Caso ocorra algum erro
	 */
	public Object getResultSetFieldValue(ResultSet resultSet, String key, int type) throws SQLException {
		Object value = null;
		// The getter is chosen by the java.sql.Types code; getInt, getFloat, getDouble and
		// getBoolean give 0 or false for SQL NULL, while the string, decimal and date getters give
		// null, and any other type is read as a string.
		switch (type) {
		case Types.CHAR:
			value = resultSet.getString(key);
			return value;
		case Types.NUMERIC:
			value = resultSet.getBigDecimal(key);
			return value;
		case Types.INTEGER:
			value = resultSet.getInt(key);
			return value;
		case Types.FLOAT:
			value = resultSet.getFloat(key);
			return value;
		case Types.DOUBLE:
			value = resultSet.getDouble(key);
			return value;
		case Types.VARCHAR:
			value = resultSet.getString(key);
			return value;
		case Types.BOOLEAN:
			value = resultSet.getBoolean(key);
			return value;
		case Types.DATE:
			value = resultSet.getDate(key);
			return value;
		case Types.TIMESTAMP:
			value = resultSet.getTimestamp(key);
			return value;
		default:
			value = resultSet.getString(key);
			return value;
		}
	}

	/**
	 * Seta o valor de um parâmetro da query.
	 * 
	 * @param stm
	 *            - Comando <b>PreparedStatement</b>
	 * @param idx
	 *            - Índice do parâmetro
	 * @param value
	 *            - Valor
	 * @param type
	 *            - Tipo
	 * @throws SQLException
	 *             - Caso ocorra algum erro
	 */
	public void setStatementValue(PreparedStatement stm, int idx, Object value, int type) throws SQLException {
		// Each value goes through toString before conversion, so a null value throws. NUMERIC
		// "12.50" becomes BigDecimal 12.50, DATE expects yyyy-mm-dd, TIMESTAMP expects yyyy-mm-dd
		// hh:mm:ss, and BOOLEAN is true only for "true" in any case.
		switch (type) {
		case Types.CHAR:
			stm.setString(idx, value.toString());
			return;
		case Types.NUMERIC:
			stm.setBigDecimal(idx, new BigDecimal(value.toString()));
			return;
		case Types.INTEGER:
			stm.setInt(idx, Integer.parseInt(value.toString()));
			return;
		case Types.FLOAT:
			stm.setFloat(idx, Float.parseFloat(value.toString()));
			return;
		case Types.DOUBLE:
			stm.setDouble(idx, Double.parseDouble(value.toString()));
			return;
		case Types.VARCHAR:
			stm.setString(idx, value.toString());
			return;
		case Types.BOOLEAN:
			stm.setBoolean(idx, Boolean.valueOf(value.toString()));
			return;
		case Types.DATE:
			stm.setDate(idx, Date.valueOf(value.toString()));
			return;
		case Types.TIMESTAMP:
			stm.setTimestamp(idx, Timestamp.valueOf(value.toString()));
			return;
		default:
			stm.setString(idx, value.toString());
			return;
		}
	}

	/**
	 * Retorna o Valor da Coluna de certo campo.
	 * 
	 * @param field
	 *            - <b>String</b>
	 * @return String - Valor da coluna
	 */
	private String getColumnValueFromComponent(String field) {
		Matcher fieldNoDBAware = WFRFormData.FIELD_NO_DBAWARE_PATTERN.matcher(field);
		String fieldValue = null;
		if (fieldNoDBAware.find()) {
			// Group 1 names a component on the same form, and its posted value is read by its
			// code; the result is null when the pattern or the component is not found.
			String componentName = fieldNoDBAware.group(1);
			WFRComponent hc;
			if ((hc = this.component.getForm().getComponentByName(componentName)) != null) {
				HttpServletRequest localServletRequest;
				if ((localServletRequest = this.request) == null) {
					// Falls back to the thread's current request when this element has none.
					localServletRequest = HTMLInterface.CURRENT_REQUEST.get();
				}
				fieldValue = localServletRequest.getParameter(a.a("") + hc.getCode());
			}
		}
		return fieldValue;
	}

	/**
	 * @param code
	 * @return String
	 * @throws Exception
	 */
	public String getSQL(ComponentProperty code) throws Exception {
		PreparedSQL preparedSQL;
		// Properties that getPreparedSQL does not handle give an empty string instead of null.
		return (preparedSQL = this.getPreparedSQL(code)) != null ? preparedSQL.getSQL() : "";
	}
}
