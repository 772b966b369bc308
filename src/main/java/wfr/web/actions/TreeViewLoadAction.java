/*
 * Writes one level of a tree view component. execute finds the component and reads the parent code
 * and root id. loadTreeView gets the child rows through getResultsetFiltered and writes a header
 * with the component code and the escaped root id. For each row it then writes the label and key,
 * runs a second query to learn whether the node has children, and picks the node type and icon.
 * getResultsetFiltered converts the code to the key column's SQL type and builds the parent-field
 * criteria.
 */
package wfr.web.actions;

import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRForm;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.web.Action;

public class TreeViewLoadAction extends Action {

	private static final long serialVersionUID = -194483397959528697L;

	/**
	 * Null becomes an empty string; other text is trimmed, then escaped for JavaScript.
	 */
	private String toJavascript(String text) {
		return text == null ? "":Functions.stringToJs(text.trim());
	}

	public TreeViewLoadAction(HttpServletRequest request,
													  HttpServletResponse response, 
													  ServletContext servletContext) throws Exception {
		super(request, response, servletContext);
	}
	
	protected void beforeExecute() throws Exception {
		isInnerPrintWriter = true;
	}
	
	public ResultSet getResultset(WFRComponent component) throws Exception{
		ResultSet rs = null;
		// The parameters are parsed while rs is still null, so no row values can fill them.
		PreparedSQL sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
		rs = data.connection().getResultSet(sql);
		return rs;
	}
	
	public ResultSet getResultsetFiltered(WFRComponent component, String code) throws Exception {
		
		ResultSet formRs = null;
		ResultSet metaDataRs = null;
		
		try{
			formRs = data.getFormResultSet(form, null);
			Object sql = data.parseParams(component.getProperty(ComponentProperty.SQL),formRs,request);
			
			DBConnection cnx = data.connection();

			String systemSql = component.getProperty(ComponentProperty.SQL);
			
			// This metadata query on the raw SQL is used only to learn the key column's SQL type,
			// so the code can be converted to a matching value.
			metaDataRs = cnx.getResultSet4Metadata(systemSql);

			String keyField = component.getProperty(ComponentProperty.CAMPO_CHAVE);
			// findColumn throws if the key field is not a column of that SQL.
			int column = metaDataRs.findColumn(keyField);

			int sqlType = metaDataRs.getMetaData().getColumnType(column);
			WFRDataType dataType = new WFRDataType(sqlType, system);
			dataType.setSQLType(column, metaDataRs, system);

			Object keyValue = dataType.getUpdateObjectValue(code);

			String parameters = component.getProperty(ComponentProperty.PARAMETROS);
			Criteria  criteria = null;
			// With no converted key, a non-empty parameter list builds criteria against the form
			// result set; otherwise the parent field is added with a null value.
			if (keyValue == null) {
				if (parameters.length() > 0){
					criteria = new Criteria(parameters, formRs);
				}else{
					criteria = new Criteria();
					criteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), null);
				}
			} else {
				criteria = new Criteria();
				// Otherwise the children are the rows whose parent field matches the converted
				// key.
				criteria.addItem(component.getProperty(ComponentProperty.CAMPO_PAI), keyValue);
			}

			return data.search(formRs, sql, criteria, "AND", false, null, 1, data.connection());
		}
		finally {
			// Only the metadata set is closed here; the returned result set stays open for the
			// caller.
			DBConnection.close(metaDataRs);
		}
	}
	
	protected void execute() throws Exception {
		WFRForm wfrForm = system.getForm(form, htmlInterface.getData().connection());
		WFRComponent component = wfrForm.getComponent(getParameter(a.a("")));
		String code = getParameter(a.a(""));
		String idRoot = getParameter(a.a(""));
		
		loadTreeView(component, code, idRoot);
	}

	protected void loadTreeView(WFRComponent component, String code, String idRoot) throws Exception {
		ResultSet rs = getResultsetFiltered(component, code);
		String keyField = component.getProperty(ComponentProperty.CAMPO_CHAVE);
		String listField = component.getProperty(ComponentProperty.CAMPO_LISTA);

		out.println(a.a("") + component.getCode() + a.a(""));
		out.println(a.a("") + Functions.stringToJs(idRoot) + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));

		while (rs.next()) {
			String listValue = toJavascript(rs.getString(listField));
			String keyValue = toJavascript(rs.getString(keyField));

			out.println(a.a("") + listValue + a.a(""));
			out.println(a.a("") + keyValue + a.a("") + listValue + a.a(""));
			out.println(a.a(""));
			
			// This is one extra query per row to check for children, so a level of 20 rows runs 21
			// searches. The set is closed right after next, so only the existence of a child is
			// used.
			ResultSet sonRs = getResultsetFiltered(component, rs.getString(keyField));

			boolean hasSon = sonRs.next();
			sonRs.close();
			
			int nodeType = 2;
			String icon = null;
			
			try {
				// If the type column can be read, its value wins even when children exist. If
				// reading fails, the type becomes 1 when a child exists and stays 2 otherwise.
				nodeType = rs.getInt(a.a(""));
			} catch (Exception e) {
				if (hasSon) nodeType = 1;
			}
			
			try{
				// The optional icon column is read, and any error is ignored so a missing column
				// leaves icon null. A non-empty value is wrapped with the system code.
				if( ((icon = rs.getString(a.a(""))) != null) && 
						 icon.length() > 0){
					icon = a.a("") + system.getCode() + a.a("") + icon + a.a("");
				}
			}catch(Exception e){}
			
			// A non-empty value in the CAMPO_ICONE column overrides the earlier icon. Values with
			// the given prefix and suffix are wrapped with the system code; others are used as
			// they are.
			if( component.getProperty(ComponentProperty.CAMPO_ICONE).length() > 0 ){
				String columnValue = rs.getString(component.getProperty(ComponentProperty.CAMPO_ICONE));
				
				if( (columnValue != null) &&  
						 columnValue.length() > 0){
				
					if(columnValue.startsWith(a.a("")) && 
							 columnValue.endsWith(a.a(""))){
						icon = a.a("") + system.getCode() + a.a("") + columnValue + a.a("");
					}else{
						icon = columnValue;
					}					
				}
			}
			
			// Type 1 with no children and no icon writes two fixed lines, while type 1 with
			// children writes the localized loading label. Type 2 writes neither.
			if (nodeType == 1) {
				if (!hasSon) {
					if (icon == null) {
						out.println(a.a(""));
						out.println(a.a(""));
					}
				} else {
					out.println(a.a("") + Resources.getInstance(request).getString(ExceptionMessage.LABEL_LOADING) + a.a(""));
					out.println(a.a(""));
				}
			}
			
			if (icon != null) {
				out.println(a.a("") + icon + a.a(""));
				out.println(a.a(""));
			}

			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		}
	}
}
