/*
 * Turns a stored key value into display text by looking it up, either with the component's SQL or
 * with data returned by a configured rule, and writes the search rows, paging output and
 * client-side script for that element. getShowValue(int, Object) does the core work: it resolves
 * the SQL parameters, builds key criteria and fetches rows through getLookupResultSet. Along the
 * way it sets ldataType and thereIsNoValueToDefine, which later masking, isNumeric and innerHTML
 * read. getLookupResultSet first asks executeGetDataListRule for rule data and falls back to a
 * database query chosen by a type code of 1, 2 or 3. searchResults stores its result set in data
 * under the component code and then calls navigateResults, which hands paging to the
 * HTMLNavigation built in the constructor.
 */
package wfr.sys.HTMLInterface;

import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDataType;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLLookup extends HTMLElement implements HTMLNavigationShow {
	
	/**
	 * Holder that lets getValueSequential return a data type next to its text; content stays null
	 * when the mask property is empty.
	 */
	private class Container {
		public Object content;
	};
	
	/**
	 * Takes one of three paths. A non-DB-aware element with a null value only fills in data fields
	 * and looks up no text, so it ends with the default text. A DB-aware element whose row set has
	 * no current data also gets the default text. In every other case the list column is looked up
	 * by key, either through criteria injected into the SQL or by a sequential scan.
	 */
	private String getShowValue(int type, Object value) {
		String text = null;
		// Cleared first so that a data type left over from an earlier call is never used for
		// masking at the end of this method.
		ldataType = null;
		try { 
			if (!component.isDBAware() && value == null) {
		    	PreparedSQL sqlLookup = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
		    	ResultSet resultSet = null;
		    	try {
		    		// A field is built only when the component has no data fields, or has just one
		    		// entry and that entry is null.
		    		if (
		    				component.getDataFields() == null || 
		    				component.getDataFields().length == 0 || 
		    				(component.getDataFields().length == 1 && component.getDataFields()[0] == null)) {
		    			resultSet = getLookupResultSet(2, sqlLookup, null);
		    			int t = resultSet.getMetaData().getColumnType(resultSet.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));				    		
		    			ldataType = new WFRDataType(t, sys);
		    			ldataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
		    			ldataType.setSQLType(resultSet.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), resultSet, sys);
		    			String mainTable = WFRData.getMainTable(component.getProperty(ComponentProperty.SQL));
		    			WFRField field; 
						// The system field for the SQL's main table and list column is preferred;
						// it is replaced by its cloneObj result before its SQL type is set. If no
						// such field exists, a new one is built from the query's column type.
						if ((field = sys.getField(mainTable, component.getProperty(ComponentProperty.CAMPO_LISTA))) == null) {
							WFRDataType dataType = new WFRDataType(WFRData.getIntDataType(resultSet, component.getProperty(ComponentProperty.CAMPO_LISTA)), sys);
							field = new WFRField(sys, component.getProperty(ComponentProperty.DESCRICAO), mainTable, component.getProperty(ComponentProperty.CAMPO_LISTA), "", dataType);							
						} else {
							field = field.cloneObj();
						}
		    			if (field.getDataType() == null) {
		    				WFRDataType dataType = new WFRDataType(WFRData.getIntDataType(resultSet, component.getProperty(ComponentProperty.CAMPO_LISTA)), sys);
		    				field.setDataType(dataType);
		    			}
		    			field.getDataType().setSQLType(resultSet.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), resultSet, sys);
		    			component.setDataFields(new WFRField[]{field});
		    		}
		    	} finally {
		    		DBConnection.close(resultSet);
		    	}
			} else if (!data.hasData(rs) && rs != null && component.isDBAware()) {
				thereIsNoValueToDefine = true;
			} else {
	  			/* se tiver valor, bota o valor */
				PreparedSQL sqlLookup = null;
	  			// SQL parameters come from the current row set if there is one, otherwise from the
	  			// form's values.
	  			if (rs != null) {
	  				sqlLookup = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);	  				
	  			} else {
	  				sqlLookup = data.parseParams(component.getProperty(ComponentProperty.SQL), component.getForm(), request);
	  			}
	  			// With a where placeholder the key criteria are added to the query; without one,
	  			// getValueSequential scans the returned rows instead.
	  			if (sqlLookup.hasWherePlaceHolder()) {
	  				String key = component.getProperty(ComponentProperty.CAMPO_CHAVE);		    			
	  				if (key.length() == 0) throw new WFRException(ExceptionMessage.ERROR_REQUIRED_PROPERTY, a.a(""));
	  				Criteria criteria = new Criteria();
	  				// A key property without the separator is a single key. Its name is qualified
	  				// in this order: the metadata's real field if known, else the table property,
	  				// else the SQL's main table. Every key criterion in this method uses operation
	  				// code 15.
	  				if (key.indexOf(a.a("")) == -1) {
	  					/* chave simples */
	  					if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE))) {
			    			key = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE)).getRealField();
			    		} else {
			    			if (component.getProperty(ComponentProperty.TABELA).length() > 0) {
			    				key = component.getProperty(ComponentProperty.TABELA) + a.a("") + key;
			    			} else {
			    				key = sqlLookup.getMainTable() + a.a("") + key;
			    			}
			    		}
		  				criteria.addItem(key, value, 15);
	  				} else if (value == null) {
		    			/* chave composta antes de tomar o click no cara, 
		    			 */
		    			String[] keys = key.split(a.a(""));
		    			// Before the user picks an entry, each part of a composite key gets a
		    			// criterion whose value is null.
		    			for (int i=0;i<keys.length;i++) {
		    				key = keys[i];
		    				if (component.containsSQLMetaData(key)) {
				    			key = component.getSQLMetaData(key).getRealField();
				    		} else {
				    			if (component.getProperty(ComponentProperty.TABELA).length() > 0) {
				    				key = component.getProperty(ComponentProperty.TABELA) + a.a("") + key;
				    			} else {
				    				key = sqlLookup.getMainTable() + a.a("") + key;
				    			}
				    		}
			  				criteria.addItem(key, value, 15);
		    			}
		    		} else {
		    			/* chave composta depois do click no cara, 
		    			 * a chave em si tem que sair do objeto Map */
		    			Map map = Functions.extractCompositeValue(value.toString());
		    			String[] mapKeys = component.getProperty(ComponentProperty.CAMPO_CHAVE).split(a.a(""));
		    			int counter = 0;
		    			for (Iterator it=map.keySet().iterator();it.hasNext();) {
		    				String mkey = (String) it.next();
		    				key = mapKeys[counter++];
		    				if (component.containsSQLMetaData(key)) {
				    			key = component.getSQLMetaData(key).getRealField();
				    		} else {
				    			if (component.getProperty(ComponentProperty.TABELA).length() > 0) {
				    				key = component.getProperty(ComponentProperty.TABELA) + a.a("") + key;
				    			} else {
				    				key = sqlLookup.getMainTable() + a.a("") + key;
				    			}
				    		}
				    		criteria.addItem(key, map.get(mkey), 15);
		    			}
		    		}
		            ResultSet combo = null;
		            try {
			            // Type 1 uses master-detail against rs; rule data is already positioned on
			            // its first row, so hasData reads the first matching row's list column.
			            combo = getLookupResultSet(1, sqlLookup, criteria);	
			            int t = combo.getMetaData().getColumnType(combo.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));
			            ldataType = new WFRDataType(t, sys);
			            ldataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
			            ldataType.setSQLType(combo.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), combo, sys);
			            if (data.hasData(combo)) {
				    		text = combo.getString(component.getProperty(ComponentProperty.CAMPO_LISTA));
				    		thereIsNoValueToDefine = false;
				    	}
		            } finally {
		            	DBConnection.close(combo);
		            }
	  			} else {
	  				// Every path into this branch clears the flag, because getValueSequential
	  				// itself falls back to the default text. ldataType stays null when no mask is
	  				// set, so the masking call at the end fails and the raw text is returned
	  				// trimmed.
	  				Container container = new Container();
	  				text = getValueSequential(type, container, value);
    				thereIsNoValueToDefine = false;
    				ldataType = (WFRDataType) container.content;
	  			}
		    } 
	    } catch (Exception e) {
			errors.add(Functions.formatHTMLError(e, component, component.getForm()));
			logger.error(htmli.getUser(), sys.getCode(), e);
			thereIsNoValueToDefine = true;
    	}
		// A lookup that found a row with a null list column also counts as having no value.
		thereIsNoValueToDefine = thereIsNoValueToDefine || text == null;
		if (thereIsNoValueToDefine) {
			text = getLookupDefaultText();
		}
		// An encrypted list column is decrypted and never masked. Otherwise masking uses
		// ldataType; if it is null or the mask fails, the trimmed raw text is returned.
		if (component.getProperty(ComponentProperty.CAMPO_LISTA_CRIPTOGRAFADO).compareToIgnoreCase(a.a("")) == 0) {
			if (thereIsNoValueToDefine) return text;
			return Functions.dencrypt(text);
		} else {
			try {
				if (thereIsNoValueToDefine) return text;
				return ldataType.getMaskedValue(text).trim();
			} catch (Exception e) {
				return text.trim();
			}
		}
	}
	
	@Override
	public boolean setValue(String value) throws Exception {
		// Closes the object result set held for this component, which is where searchResults
		// stores its rows, before the value changes.
		data.closeObjectResultSet(component);
		return super.setValue(value);
	}
	
	/**
	 * Resets the row counter that showResult increments for each written row.
	 */
	public void showResultsTop() {
		opti = 1;
	}
	
	/**
	 * Writes a header carrying the charset and the XML-escaped default text, then lets nav page
	 * through the rows using navigation type 2.
	 */
	public void navigateResults(String action, boolean refresh, boolean first) throws Exception {
		out.print(a.a("") + Settings.CHARSET + a.a(""));
		out.print(a.a(""));
		out.print(a.a("") + Functions.stringToXMLString(getLookupDefaultText()) + a.a(""));
		nav.navigateResults(String.valueOf(component.getCode()), action, 2, request);
		out.print(a.a(""));
	}
	
	public ResultSet getNavigationResultSet() throws Exception {
		return null;
	}
	
	/**
	 * Returns whether client script must react. When rs has a current row and the name is a
	 * dependent field or one of the component's fields, the row's value before and after
	 * super.setValue is compared. In the other cases the inherited return value is used, and the
	 * results are ORed across the loop.
	 */
	@Override
	public boolean setValue(String fieldName, String value) throws Exception {
		boolean mustFireJS = false;		
		data.closeObjectResultSet(component);
		boolean hasData = rs != null && data.hasData(rs);
		for (String fName:component.getFields()) {
			if (hasData && (component.getDependentFields().contains(fieldName) || fName.equals(fieldName))) {
				/* atualiza o remoteValue com o valor de rs->atualiza valor de tela
				 * atualiza a diferenca em mustFireJS */
				String oldValue = rs.getString(fieldName); if (oldValue == null) oldValue = "";
				super.setValue(fieldName, value);
				mustFireJS = mustFireJS || !oldValue.equals(rs.getString(fieldName));
			} else {
				mustFireJS = mustFireJS || super.setValue(fieldName, value);				
			}
		}
		return mustFireJS;
	}
	
	/**
	 * If the rule step returns a String equal, ignoring case, to the marker tested here, the query
	 * runs on the connection named by the data source property. Type 1 is master-detail with
	 * criteria, type 2 is a plain query without criteria, and type 3 is a search with criteria.
	 * Any other type, or any other kind of rule result, leaves the result null.
	 */
	protected ResultSet getLookupResultSet(int type, PreparedSQL sql, Criteria criteria) throws Exception {
		ResultSet resultSet = null;
		Object o = executeGetDataListRule(type, criteria);
		if (o instanceof String && o.toString().equalsIgnoreCase(a.a(""))) {
			switch (type) {
				case 1:
					resultSet = data.doMasterDetail(rs, sql, criteria, false, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)));
					break;
				case 2:
					resultSet = data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet(sql);
					break;
				case 3:
					resultSet = data.search(null, sql, criteria, a.a(""), false, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
					break;
			}
		} else {
			// Rule data needs both column names, so if either property is empty both are
			// overwritten on the component itself, and that change lasts beyond this call.
			if (component.getProperty(ComponentProperty.CAMPO_CHAVE).equals("") || component.getProperty(ComponentProperty.CAMPO_LISTA).equals("")) {
    			component.setProperty(ComponentProperty.CAMPO_CHAVE, a.a(""));
    			component.setProperty(ComponentProperty.CAMPO_LISTA, "");
    		}
			// Each map entry becomes a two-item row of key and value; for example {1:"A", 2:"B"}
			// becomes [[1,"A"],[2,"B"]]. The map the rule returned is then emptied.
			if (o instanceof Map) {
				Map c = Map.class.cast(o);
				List values;
				if (c.size() == 0) {
					values = Collections.emptyList();
				} else {
					values = new ArrayList(c.size());
					for (Iterator it=c.keySet().iterator();it.hasNext();) {
						Object value = it.next();
						List list = new ArrayList(2);
						list.add(value);
						list.add(c.get(value));
						values.add(list);
					}
					c.clear();
				}
				o = values;
			}
			// The rows are loaded with the key and list property names. Only type 1 moves to the
			// first row, which getShowValue then reads directly; types 2 and 3 leave the cursor
			// for next() loops.
			if (o instanceof List) {
				resultSet = new CachedRowSetImpl2();
				((CachedRowSetImpl2)resultSet).populate2((List)o, component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));
				if (type == 1) resultSet.first();
			}
		}
		return resultSet;
	}
	
	public String getShowValue(Object value) {
		return getShowValue(1, value);
	}
	
	/**
	 * Only the first entries of values and operations are used. An empty search value adds no
	 * criterion, so every row is returned. The operation must parse as an int, or a
	 * NumberFormatException is thrown.
	 */
	public boolean searchResults(List<String> fields, List<String> values, List<String> operations, boolean refresh, boolean first) throws Exception {
		PreparedSQL sql = null;
		if (rs != null) {
			sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);	  				
		} else {
			sql = data.parseParams(component.getProperty(ComponentProperty.SQL), component.getForm(), request);
		}
		// The list column is qualified the same way as the keys in getShowValue: by metadata real
		// field, then table property, then the SQL main table.
		String value = component.getProperty(ComponentProperty.CAMPO_LISTA);
		if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA))) {
			value = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_LISTA)).getRealField();
		} else {
			if (component.getProperty(ComponentProperty.TABELA).length() > 0) {
				value = component.getProperty(ComponentProperty.TABELA) + a.a("") + value;
			} else {
				value = sql.getMainTable() + a.a("") + value;
			}
		}
		String v = (String) values.get(0);
		Criteria criteria = new Criteria();
		if (v.length()>0) criteria.addItem(value, v, Integer.parseInt((String) operations.get(0))); 
		ResultSet resultSet = getLookupResultSet(3, sql, criteria);
		// Stores the rows under the component code before navigation starts; the method returns
		// true whenever nothing throws.
		data.setObjectResultSet(component.getCodeStr(), resultSet);
		navigateResults(a.a(""), refresh, first);
		return true;
	}
	
	@Override
	protected String toJs(String value) {
		// Removes every match of a regular expression from the value before the inherited
		// conversion.
		return super.toJs(value.replaceAll(a.a(""), ""));
	}
	
	@Override
	public boolean isNumeric() {
		if (ldataType == null) return false;
		if (style == 0 && !isReadOnly()) return false;
		return ldataType.isNumeric();
	}
	
	/**
	 * Needs a current row in rs and a non-empty value; otherwise it returns the default text. It
	 * fetches with type 2 and scans the rows for the first whose key column, read as a string,
	 * matches exactly and case-sensitively. The key property is used unsplit and unqualified.
	 */
	public String getValueSequential(int type, Container container, Object value) {
		String text = getLookupDefaultText(), newValue = "";
		if (value == null) newValue = ""; else newValue = value.toString();
		try {
			if (data.hasData(rs) && newValue.length() > 0) {
				PreparedSQL sql = null;
				sql = data.parseParams(component.getProperty(ComponentProperty.SQL), rs, request);
				Criteria criteria = new Criteria();
				criteria.addItem(component.getProperty(ComponentProperty.CAMPO_CHAVE), newValue, 15);
				ResultSet combo = null;
				try {
					combo =  getLookupResultSet(2, sql, criteria);
					// A data type is handed back only when a mask is set; otherwise
					// container.content stays null.
					if (component.getProperty(ComponentProperty.MASCARA).length() > 0) { 
						int t = combo.getMetaData().getColumnType(combo.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));
						WFRDataType dataType = new WFRDataType(t, sys);
						dataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
						dataType.setSQLType(combo.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), combo, sys);
						container.content = dataType;
					}
					String key = component.getProperty(ComponentProperty.CAMPO_CHAVE);
					String list = component.getProperty(ComponentProperty.CAMPO_LISTA);
					while (combo.next()) {
						// A row with a null key column makes compareTo throw; the catch below then
						// records the error and returns the default text.
						if (newValue.compareTo(combo.getString(key)) == 0) {
							text = combo.getString(list);
							break;
						}
					}
				} finally {
					DBConnection.close(combo);
				}
			} else {
				text = getLookupDefaultText();
			}
		} catch (Exception e) {
			errors.add(getResources().getString(ExceptionMessage.ERROR_LOOKUP_SHOW_ERROR, component.getProperty(ComponentProperty.NOME), component.getCode(), e.getMessage()));
			logger.error(htmli.getUser(), sys.getCode(), e);
			text = getLookupDefaultText();
		}
		// A matching row with a null list column also yields the default text.
		if (text == null) text = getLookupDefaultText();
		return text;
	}
	
	/**
	 * Reads the default text from configuration, supplying a fallback value.
	 */
	private String getLookupDefaultText() {
		return WFRConfig.config().get(a.a(""), a.a(""));
	}
	
	public void setStyle(int style) {
		this.style = style;
	}
	
	/**
	 * Converts the key text with the data type of the key's metadata field when one exists,
	 * otherwise returns the string unchanged. The whole key property is used as the metadata name.
	 */
	public Object convertKey(String value) throws Exception {
		Object text = null;
		if (component.containsSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE))) {
			WFRMetaData md = (WFRMetaData) component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE));
			if (md.getDataField() == null || md.getDataField().getDataType() == null) {
				text = value;
			} else {
				text = component.getSQLMetaData(component.getProperty(ComponentProperty.CAMPO_CHAVE)).getDataField().getDataType().getUpdateObjectValue(value);
			}
		} else {
			text = value;
		}
		return text;
	}
	
	/**
	 * Writes one option row. The list and key data types are built from the first row seen and
	 * cached in fields, so later rows and later searches reuse them.
	 */
	public void showResult(ResultSet rs) throws SQLException, Exception {
		if (component.getProperty(ComponentProperty.CAMPO_LISTA).length() > 0 && listDataType == null) {
			/* testa campo da lista pra ver se eh fixo */
			int t = rs.getMetaData().getColumnType(rs.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)));				    		
 			listDataType = new WFRDataType(t, sys);
 			listDataType.setFormatMask(component.getProperty(ComponentProperty.MASCARA));
 			listDataType.setSQLType(rs.findColumn(component.getProperty(ComponentProperty.CAMPO_LISTA)), rs, sys);
		}
		// Each key part gets its own data type, indexed in the same order as the split key
		// property.
		if (component.getProperty(ComponentProperty.CAMPO_CHAVE).length() > 0 && keyDataTypes == null) {
			/* testa campo da chave pra ver se eh fixo */
			String[] keys = component.getProperty(ComponentProperty.CAMPO_CHAVE).split(a.a(""));
			keyDataTypes = new WFRDataType[keys.length];
			for (int i=0;i<keys.length;i++) {
				String key = keys[i];
				int t = rs.getMetaData().getColumnType(rs.findColumn(key));
				keyDataTypes[i] = new WFRDataType(t, sys);
				keyDataTypes[i].setSQLType(rs.findColumn(key), rs, sys);
			}
		}
		String value = "";
		String show = "";
		String[] fields = {""};
		String[] values = {""};
		if (listDataType != null) {
 			if (component.getProperty(ComponentProperty.CAMPO_LISTA_CRIPTOGRAFADO).compareToIgnoreCase(a.a("")) == 0) {
				show = Functions.dencrypt(rs.getString(component.getProperty(ComponentProperty.CAMPO_LISTA)));
			} else {
				show = rs.getString(component.getProperty(ComponentProperty.CAMPO_LISTA));
			}
			// If masking fails, the raw column is shown, which is not decrypted even when the
			// column is marked as encrypted.
			try {show = listDataType.getMaskedValue(show);} catch (Exception e) {show = rs.getString(component.getProperty(ComponentProperty.CAMPO_LISTA));}
		} 
		// Key values are indexed by the component's fields, so there must be at least as many key
		// parts as fields. For example, fields [A, B] with two key parts give two masked values
		// joined by createCompositeValue. A single field uses values[0], and with no key property
		// the value stays empty.
		if (keyDataTypes != null) {
			String props = component.getProperty(ComponentProperty.CAMPO_CHAVE);
	    	String[] prop = props.split(a.a(""));
			fields = component.getFields(); values = new String[fields.length];
			for (int i=0;i<fields.length;i++) {
				String fieldValue = rs.getString(prop[i]);
				try {values[i] = keyDataTypes[i].getMaskedValue(fieldValue);} catch (Exception e) {values[i] = fieldValue;} 
			}
		}
		if (fields.length > 1) {
			value = Functions.createCompositeValue(fields, values);
		} else {
			value = values[0];
		}
		opti++;
		out.print(a.a("") + Functions.stringToHTMLString(value.trim()) + a.a("") + Functions.stringToHTMLString(show.trim()) + a.a(""));
	}
	
	
	/**
	 * Only the first action in the list can supply data, and only when its code is 12. A JS rule
	 * returns the marker, and so does the default when no rule runs. The rule gets the search type
	 * plus the first criterion's value and operation type, or null variants, so a composite key
	 * passes only one part.
	 */
	private Object executeGetDataListRule(int buscaTipo, Criteria criteria) throws Exception {
		List lista = getComponent().getActions(a.a(""));
		Object result = new String(a.a(""));
		if (lista != null && lista.size() > 0 ) {
			WFRAction wfr_action = (WFRAction) lista.get(0);
			if (wfr_action.getCode() == 12) {
				String rule_name = wfr_action.getParam(a.a(""));
				if (sys.getJSManager().isJSRule(rule_name)) return a.a("");
				Variant[] args = new Variant[3];
				args[0] = VariantPool.get(Long.valueOf(buscaTipo));
				if (criteria == null || criteria.size() == 0) {
					args[1] = Variant.VARIANT_NULL;
					args[2] = Variant.VARIANT_NULL;
				} else {
					String key = (String) criteria.getKeys().next();
					Criteria.CriteriaItem item = criteria.getItem(key);
					args[1] = VariantPool.get(item.value);
					args[2] = VariantPool.get(Integer.valueOf(item.type));
				}
				WFRRuleClient client = null;
				try {
					client = new WFRRuleClient(sys, data, null, request);
					WFRFormData wfrformdata;
					(wfrformdata = new WFRFormData((WFRResultSet) rs, request,component.getForm(), data, out)).fill((WFRResultSet)rs);
					WFRRule dll;
					dll = sys.getRuleManager().getRuleClass(rule_name, client, data.connection(), wfrformdata, htmli.isDevelopmentMode());
					// The rule runs inside a transaction that is committed on success. On failure
					// the error is logged, a rollback is tried (its own failure is only logged)
					// and the original exception is rethrown.
					data.connection().startTransactionIfNecessary();
					result = dll.execute(args).getObject();
					data.connection().commitTransaction();
				} catch (Exception e) {
					logger.error("", sys.getCode(), a.a("") + rule_name + a.a(""), e);
					try {
						if (data != null ) data.connection().rollbackTransaction();
					} catch (Exception ignore) {
						logger.error("", sys.getCode(), a.a("") + rule_name + a.a(""), ignore);
					}
					throw e;
				} 
			}
		}
		return result;
	}
	
    /**
     * Row counter: reset by showResultsTop and incremented by showResult.
     */
    private int opti = 0;
	private boolean openSubForm = false;
    private int style;
    private HTMLNavigation nav;
    private static Logger logger = Logger.getLogger(HTMLLookup.class);
    /**
     * Cached by showResult from the first row it writes and never cleared here.
     */
    private WFRDataType listDataType;
    private WFRDataType[] keyDataTypes;
    /**
     * Set by getShowValue and read for masking and by isNumeric.
     */
    private WFRDataType ldataType = null;
    
	private static final long serialVersionUID = 572971879040979874L;
	/**
	 * Style codes; of these, only 0 is compared in this class, by isNumeric and by the
	 * constructor's sub-form test.
	 */
	public static final int LK_COMBO_TYPE = 0;
	public static final int LK_EDIT_TYPE = 1;
	public static final int LK_MEMO_TYPE = 2;
    
	/**
	 * Reflects the most recent getShowValue call; innerHTML reads it to decide between clearing
	 * and showing the value.
	 */
	private boolean thereIsNoValueToDefine = true;
	
	public int getStyle() {
		return style;
	}
	
    /**
     * A non-DB-aware element is always looked up with a null value. Type 1 uses the current value
     * and any other type uses the old value.
     */
    private String getShowValue(int type) {
    	if (!component.isDBAware()) return getShowValue(type, null);
    	Object value = null;
    	if (type == 1) {
    		value = this.getObjectValue();
    	} else {
    		value = this.getOldObjectValue();
    	}
    	return getShowValue(type, value);
    }
    
	@Override
	public String getShowValue() {
		return getShowValue(1);
	}
	
	public void showResultsDown() throws Exception {
	}

    /**
     * Writes a script call built from the codes, geometry, description, value and show value,
     * followed by the style and, when isNumeric holds, a numeric marker. The sub-form details are
     * written only when openSubForm is set and the form is found.
     */
    @Override
    public void designJsObject() throws Exception {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append(a.a("")).append(component.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).append(a.a(""));
    	buffer.append(component.getForm().getSystem().getCode()).append(a.a(""));
    	buffer.append(component.getForm().getCode()).append(a.a(""));
    	buffer.append(component.getCode()).append(a.a(""));
    	buffer.append(getX()).append(a.a(""));
    	buffer.append(getY()).append(a.a(""));
    	buffer.append(getWidth()).append(a.a(""));
    	buffer.append(getHeight()).append(a.a(""));
    	buffer.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
    	buffer.append(getJsValue()).append(a.a(""));
    	buffer.append(getJsShowValue()).append(a.a(""));
    	buffer.append(a.a(""));
    	out.println(buffer);
    	out.println(a.a("") + component.getCode() + a.a("") + style + a.a(""));
    	if (isNumeric()) out.println(a.a("") + component.getCode() + a.a(""));
    	if (openSubForm) {
    		out.println(a.a("") + component.getCode() + a.a(""));
	    	WFRForm form = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
	    	if (form != null) {
	    		out.println(a.a("") + component.getCode() + a.a("") + form.getCodeStr() + a.a(""));
	    		out.println(a.a("") + component.getCode() + a.a("") + form.getWidth() + a.a(""));
	    		out.println(a.a("") + component.getCode() + a.a("") + form.getHeight() + a.a(""));
	    		out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(HTMLForm.getFormOpenCommand(form, ""))  + a.a(""));
	    	}    		
    	}
	}
    
	/**
	 * Writes output only for DB-aware elements. When no value was found and an advanced system
	 * property is true, a clearing line is written instead of the inherited show value. The stored
	 * object result set is closed afterwards.
	 */
	@Override
	public void innerHTML(WFRPrintWriter wfrout, String current) throws Exception {
		if (component.isDBAware()) {
			out.println(a.a("") + component.getCode() + a.a("") + getJsShowValue() + a.a(""));
			if (thereIsNoValueToDefine && Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), a.a(""))))
				out.println(a.a("") + component.getCode() + a.a(""));
			else 
				out.println(a.a("") + component.getCode() + a.a("") + super.getShowValue() + a.a(""));
			data.closeObjectResultSet(component);
     	}	
	}
	
	/**
	 * Style must parse as an int or construction fails. The page size comes from configuration
	 * unless the paging property is non-empty; for example, "20" gives 20. openSubForm requires
	 * style 0, a sub-form flag matching the marker, and a numeric form code greater than 0.
	 */
	public HTMLLookup(HTMLInterface htmlinterface, WFRData data, WFRSystem sys, WFRComponent com, 
			ResultSet rs, PrintWriter out) throws Exception {
		super(htmlinterface, data, sys, com, rs, out);
		style = Integer.parseInt(com.getProperty(ComponentProperty.ESTILO));
		int pageSize = WFRConfig.config().getInt(a.a(""), a.a(""));
		if (com.getProperty(ComponentProperty.PAGINACAO).length()>0 && !com.getProperty(ComponentProperty.PAGINACAO).equals("")) {
			pageSize = Integer.parseInt(com.getProperty(ComponentProperty.PAGINACAO));
	    }
		nav = new HTMLNavigation(htmlinterface, this, pageSize, data, sys, com, rs, a.a(""), out);
		nav.setNavigationType(2);
		openSubForm = Integer.parseInt(com.getProperty(ComponentProperty.ESTILO)) == 0 && 
		com.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase(a.a("")) == 0 &&
		Functions.isNumeric(com.getProperty(ComponentProperty.CODIGO_FORM)) && 
		Integer.parseInt(com.getProperty(ComponentProperty.CODIGO_FORM))>0;		
	}

	/**
	 * Uses the old object value, but non-DB-aware elements still look up with a null value.
	 */
	@Override
	public String getOldShowValue() {
			return getShowValue(2);
	}
}
