/*
 * Abstract base for form elements that turns a component definition into client-side script and
 * reads and writes the component's value. It holds the component, the current result set or the
 * data cache, the access permission and the output writer, and every design step prints script
 * lines to that writer. designJs(true) is the main path: it checks the manager and permission
 * rules, writes the creation script, and merges action-defined handlers into the event lists
 * before printing them. It then writes flags, field names, decoration, masks, z-index, init and
 * hint, and finally lists the other components that its SQL and parameter strings refer to. Value
 * getters read the result set when one is set and the data cache otherwise, and setValue writes
 * back along the same two paths.
 */
package wfr.sys.HTMLInterface;

import com.oreilly.servlet.Base64Decoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRComponent;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRGridShowInterface;
import wfr.com.WFRSystem;
import wfr.com.WFRTabable;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;
import wfr.util.Logger;
import wfr.util.Resources;

/**
 * Elements sort by tab index through compareTo, so sorting a list of elements gives their tab
 * order.
 */
public abstract class HTMLElement implements Comparable<HTMLElement>, Cloneable, Serializable, WFRGridShowInterface {
	private static final long serialVersionUID = 7434101934140084726L;
	protected static Logger logger = Logger.getLogger(HTMLElement.class);

	/**
	 * When non-null, value reads and writes go to this result set's current row; when null they go
	 * to the data cache, keyed by the component's form and field name.
	 */
	protected ResultSet rs;
	protected WFRData data;
	protected WFRComponent component;
	protected WFRSystem sys;
	protected PrintWriter out;
	/**
	 * Each list holds script fragments for one event, joined in order by doJsEvent. In both
	 * constructors onChangeIsolated is the same list object as onChange, so anything added to
	 * onChange is visible through getOnChange.
	 */
	protected List<String> onClick, onDblClick, onChange, onBlur, onFocus, onKeyPress, onGetDataList, onChangeIsolated;
	protected HTMLForm parentForm;
	/**
	 * A value of -1 means no override, and getZIndex and setZIndexJS then fall back to the ORDEM
	 * property.
	 */
	protected int fzIndex = -1;
	/**
	 * fX and fY at -1 mean the component's own position is used; the left and top offsets are
	 * always added. Example: component X 120 with left 10 gives getX 130, and after setX(40) it
	 * gives 50.
	 */
	protected int fX = -1, fY = -1, left = 0, top = 0;
	protected Integer tabIndex = new Integer("");
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	private boolean gridshow = true;
	/**
	 * Filled with HTMLError records by designJsComponent and read back through getErrors; nothing
	 * here clears it.
	 */
	protected List<Object> errors = new ArrayList<Object>();
	/**
	 * Set to true by cancel, error and post; this class never sets it back to false.
	 */
	protected boolean cancelEdit;
	/**
	 * Starts from the TABULAR property. designJsComponent(boolean) and designJsInit can only turn
	 * it off, never back on.
	 */
	protected boolean tabable = true;

	protected String name;
	protected int grid_width = 0;
	/**
	 * When true, designJsComponent records an error instead of designing if the component itself
	 * is not database-bound.
	 */
	protected boolean dBAware = false;
	protected String div = "";
	protected boolean report = false;
	protected HTMLInterface htmli;
	protected boolean enabled = true;
	protected WFRAccessPermission perm;
	/**
	 * Start time for the design step, reset by designJsComponent; in DEVELOPMENT access the
	 * elapsed milliseconds are written out.
	 */
	protected long tini=System.currentTimeMillis();
	protected boolean visible=true;
	/**
	 * Set through setReadOnly and OR-ed into isReadOnly, so it can force read-only but cannot lift
	 * other read-only causes.
	 */
	protected boolean forceReadonly=false;
	protected HTMLAction action;
	/**
	 * True after include, and false again after cancel, error or post.
	 */
	protected boolean includeMode;
	/**
	 * Parsed from the CONTEUDO property in the constructor; it picks the branch that designJsMask
	 * takes when the data type has no web mask.
	 */
	protected int contentType=CONTENT_TYPE_FREE;
	
	/**
	 * Type codes compared with component.getType(); getField checks LOOKUP.
	 */
	public static final char EDIT = 'E';
	public static final char LOOKUP = 'K';
	public static final char GRID = 'G';
	public static final char COMBOBOX = 'C';
	public static final char LABEL = 'L';
	public static final char BUTTON = 'B';
	public static final char CHECKBOX = 'H';
	public static final char RADIOGROUP = 'R';
	public static final char DETAILPANEL = 'D';
	public static final char DUALLIST = 'U';
	public static final char MEMO = 'M';
	public static final char TREEVIEWLEVEL = 'N';
	public static final char IMAGE = 'I';
	public static final char CHART = 'A';
	public static final char HIDDEN = 'Z';
	public static final char BEVEL = 'V';
	 
	/**
	 * Codes matched against the parsed CONTEUDO property value; any other number takes the default
	 * mask branch.
	 */
	public static final int CONTENT_TYPE_FREE = 0;
	public static final int CONTENT_TYPE_NUMBER = 1;
	public static final int CONTENT_TYPE_DATE = 2;
	public static final int CONTENT_TYPE_UPPERCASE = 3;
	public static final int CONTENT_TYPE_LOWERCASE = 4;

	public String getName() {
		return name;
	}
	
	public void setTabIndex(int i) {
		tabIndex = new Integer(i);
	}

	/**
	 * Runs designJs and catches any exception, including the database-binding check below. The
	 * exception is wrapped in an HTMLError with the component, element and form, stored in errors
	 * and logged, but not rethrown, so callers must inspect getErrors to learn that design failed.
	 */
	public final void designJsComponent() throws Exception {
		tini=System.currentTimeMillis(); 
		try {
			if (dBAware && !component.isDBAware()) throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_SELECT_QUERY_FIELD);
			designJs();
		} catch (Exception e) {
			HTMLError error;
			error = new HTMLError();
			error.COMPONENT = this.component;
			error.ELEMENT = this;
			error.FORM = this.component.getForm();
			error.EXCEPTION = e;
			errors.add(error);			
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
	}

	public void setGridShow(boolean show) {
		this.gridshow = show;
	}
	 
    /**
     * False for multi-field components and whenever the data fields, the first field or its type
     * is null; otherwise the first field's type decides. The component must be non-null.
     */
    public boolean isDate() {
	    if (component.isMultipleField()) return false;
		if ((component.getDataFields()!=null)
			&& (component.getDataFields()[0]!=null)
			&& (component.getDataFields()[0].getDataType()!=null)) {
			return component.getDataFields()[0].getDataType().isDate();
		}
		return false;
    }

	public boolean isTime() {
	    if (component.isMultipleField()) return false;
		if ((component.getDataFields()!=null)
			&& (component.getDataFields()[0]!=null)
			&& (component.getDataFields()[0].getDataType()!=null)) {
			return component.getDataFields()[0].getDataType().isTime();
		}
		return false;
	}
	
	public boolean isNumeric() {
	    if (component.isMultipleField()) return false;
		if ((component.getDataFields()!=null)
			&& (component.getDataFields()[0]!=null)
			&& (component.getDataFields()[0].getDataType()!=null)) {
			return component.getDataFields()[0].getDataType().isNumeric();
		}
		return false;
	}
	
	public void setOffSetTop(int value) {
		top = value;
	}

	/**
	 * In PERMISSION access nothing is read-only. Otherwise any one of permission, component flag,
	 * setReadOnly or an auto-increment placeholder in the current row makes it read-only. Any
	 * exception, such as a field missing from the result set, yields false.
	 */
	protected boolean isReadOnly() {
		try {
			if (htmli.getAccess()==AccessType.PERMISSION) {  //quando for apenas verificação de permissão de acessos, mostra todos os objetos habilitados
				return false;
			}
			boolean hasReadOnlyField = false;
			if (rs!=null && data.hasData(rs) && component.isDBAware()) {
				// Each field is checked in turn, so one auto-increment field in a multi-field
				// component makes the whole element read-only.
				for (String field : component.getFields()) {
					hasReadOnlyField = hasReadOnlyField||(rs.getObject(field)instanceof Criteria.AutoincValue);
				}
			}
			return accessReadOnly() || component.isReadOnly() || forceReadonly || hasReadOnlyField;
		} catch (Exception e) {
			return false;
		}	
	}

	/**
	 * Compares the Integer tab indexes. The constructor adds (tab+1)*1000, so TABULACAO 5 on tab 0
	 * gives 1005 and on tab 1 gives 2005, which keeps each tab's elements together.
	 */
	public int compareTo(HTMLElement element) {
		return tabIndex.compareTo(element.getTabIndex());
	}

	public List<String> getOnDblClick() {
		return onDblClick;
	}
	public boolean hasRuleAction() {
		if (this.action!=null) {
			return this.action.hasRuleAction();
		}
		return false;
	}
	
	/**
	 * Has two exclusive branches: editable, visible, database-bound components whose first data
	 * type has a web mask write that mask; other editable, visible components use the MASCARA_JS
	 * property by content type. The data type's regular expression block after them runs even for
	 * read-only or hidden components. Multi-field components write nothing.
	 */
	private void designJsMask() throws Exception {
		if (component.isMultipleField()) return;
		// The first data type's web mask is checked for null before its length, so a null mask
		// falls through to the property-based branch.
		if (!isReadOnly() && component.isDBAware() && !component.getHidden() && component.getDataFields()[0].getDataType().getWebMask()!=null && component.getDataFields()[0].getDataType().getWebMask().length()>0) {
			String mask="";
			out.println(a.a("")+component.getCode()+a.a("")+component.getDataFields()[0].getDataType().getTypeName()+a.a(""));
			out.print(a.a("")+component.getCode()+a.a(""));
			// The date branch is also taken when the SQL type property equals java.sql.Types.DATE,
			// even if the data type itself is not a date.
			if (isDate()  || component.getSQLTypeProperty()==Types.DATE ) {
				mask=component.getDataFields()[0].getDataType().getWebMask();
				if (mask.equals("")) {
					out.println(a.a(""));
				} else {
					out.println(a.a("")+mask+a.a(""));
				}
			} else if (component.getDataFields()[0].getDataType().getMaskType()==1){
				out.println(a.a("")+component.getDataFields()[0].getDataType().getWebMask()+a.a(""));
			} else {
				out.println(a.a("")+component.getDataFields()[0].getDataType().getWebMask()+a.a(""));
			}
		} else if (!isReadOnly() && !component.getHidden()) {
			String mask=component.getProperty(ComponentProperty.MASCARA_JS);
			// For NUMBER, UPPERCASE and LOWERCASE an unset property is replaced by a fixed mask,
			// for DATE it stays empty, and the default case writes nothing unless the property is
			// set.
			switch (contentType) {
			case CONTENT_TYPE_NUMBER: {
				if (mask==null || mask.length()==0) {
					mask=a.a("");
				}
				out.println(a.a("")+component.getCode()+a.a(""));
				out.println(a.a("")+component.getCode()+a.a("")+mask+a.a(""));
				break;
			}
			case CONTENT_TYPE_DATE: {
				if (mask==null || mask.length()==0) {
					mask="";
				}
				out.println(a.a("")+component.getCode()+a.a(""));
				out.println(a.a("")+component.getCode()+a.a("")+mask+a.a(""));
				break;
			}
			case CONTENT_TYPE_UPPERCASE: {
				if (mask==null || mask.length()==0) {
					mask=a.a("");
				}
				out.println(a.a("")+component.getCode()+a.a(""));
				out.println(a.a("")+component.getCode()+a.a("")+mask+a.a(""));
				break;
			}
			case CONTENT_TYPE_LOWERCASE: {
				if (mask==null || mask.length()==0) {
					mask=a.a("");
				}
				out.println(a.a("")+component.getCode()+a.a(""));
				out.println(a.a("")+component.getCode()+a.a("")+mask+a.a(""));
				break;
			}				
			default: {
				if (mask!=null && mask.length()>0) {
					out.println(a.a("")+component.getCode()+a.a(""));
					out.println(a.a("")+component.getCode()+a.a("")+mask+a.a(""));
				} 
			}
			}
			String reg;
			// This component-level expression is escaped with stringToJs and written in addition
			// to any expression from the field's data type below.
			if ((reg=component.getProperty(ComponentProperty.REGULAR_EXPRESSION))!=null && reg.length()>0 ) { 
				out.println(a.a("")+component.getCode()+a.a("")+Functions.stringToJs(reg)+a.a(""));
			}
		}
		//Se houver regex na fonte do campo
		if (component.getDataFields()!=null && component.getDataFields()[0]!=null &&
				component.getDataFields()[0].getDataType()!=null && component.getDataFields()[0].getDataType().getRegularExpression().length() > 0) {
			out.println(a.a("")+component.getCode()+a.a("")+
					Functions.stringToJs(component.getDataFields()[0].getDataType().getRegularExpression())+a.a(""));
		}
	}

	/**
	 * With a result set, only database-bound components with a current row give a value; null
	 * values and read failures become empty strings. Multi-field values are read one by one and
	 * joined with their names by createCompositeValue. Without a result set the cache is read, and
	 * isDBAware is not checked on that path.
	 */
	public String getValue() {
		String result = "";
		if (rs!=null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {		
					if ((data!=null) && (data.hasData(rs))) {
						try {
							result = rs.getString(component.getFields()[0]);
						} catch (Exception e) {
							result = "";
						}
					}
					if ((result==null) || (result.length()==0)) result = "";
				} else {
					String[] names=component.getFields();
					String[] values = new String[names.length];
					for (int i=0; i<names.length; i++) {
						if ((data!=null) && (data.hasData(rs))) {
							try {
								values[i] = rs.getString(names[i]);
							} catch (Exception e) {
								values[i] = "";
							}
						}
						if ((values[i]==null) || (values[i].length()==0)) values[i] = "";
					}
					result = Functions.createCompositeValue(names,values);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				// A field missing from the cache leaves the result empty.
				if ((data!=null) && (data.getCachedValue(component.getForm(),component.getFields()[0])!=null)) {
					result = data.getCachedValue(component.getForm(),component.getFields()[0]);
				}
			} else {
				String[] names=component.getFields();
				String[] values = new String[names.length];
				for (int i=0; i<names.length; i++) {
					if ((data!=null) && (data.getCachedValue(component.getForm(),names[i])!=null)) {
						values[i] = data.getCachedValue(component.getForm(),names[i]);
					} else {
						values[i] = "";
					}
				}
				result = Functions.createCompositeValue(names,values);
			}
		}
		return result;
	}
	
	public void setOffSetLeft(int value) {
		left = value;
	}

	public HttpServletRequest getRequest() {
		return request;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return this;
	}

	/**
	 * Builds a property fragment with the enabled flag, the read-only flag and the escaped hint;
	 * because isReadOnly is evaluated, this may read the current result set row.
	 */
	protected String getGridJSONProperties() {
		StringBuilder properties=new StringBuilder();
		properties.append(a.a(""));
		properties.append(a.a("")).append(isEnabled());
		properties.append(a.a(""));
		properties.append(a.a("")).append(isReadOnly());
		properties.append(a.a(""));
		properties.append(a.a("")).append(Functions.stringToJs(component.getProperty(ComponentProperty.DICA))).append(a.a(""));
		properties.append(a.a(""));
		return properties.toString();
	}
	
	/**
	 * The order matters: processEvents must run before doJsEvent so that action-defined handlers
	 * are printed, and since it appends, each call adds those handlers again. Elements limited to
	 * managers or root managers, and elements hidden by permission when the security settings
	 * remove invisible fields, write nothing at all.
	 */
	public final void designJs(boolean jsinit) throws Exception {
		
		if (component.onlyManager() && !htmli.isManager()) return;
		if (component.onlyRootManager() && !htmli.isRootManager()) return;
		
		if( this.securityPermissionRemoveInvisibleFields())
		{
			return;
		}

		designJsObject();
				
		processEvents();
			
		doJsEvent(a.a(""),onClick);
		doJsEvent(a.a(""),onKeyPress);
		doJsEvent(a.a(""),onDblClick);
		doJsEvent(a.a(""),onChange);
		doJsEvent(a.a(""),onBlur);
		doJsEvent(a.a(""),onFocus);
		// The dependence marker is written only for editable elements.
		if (component.getDependence() && !isReadOnly()) {
			out.println(a.a("")+component.getCode()+a.a(""));
		}				
		// The required marker is skipped for hidden components and for a current value that is an
		// auto-increment placeholder.
		if ((component.isDBAware())
			&& (!component.getHidden()) && component.isRequired()
			&& !(getObjectValue() instanceof Criteria.AutoincValue)
			) {
			out.println(a.a("")+component.getCode()+a.a(""));
		}
		if (isReadOnly()) {
			out.println(a.a("")+component.getCode()+a.a(""));
		}
		
		if (!isVisible()) {
			out.println(a.a("")+component.getCode()+a.a(""));
		}		
		if (!isEnabled()) {
			out.println(a.a("")+component.getCode()+a.a(""));
		}		

		if (isReport()) {
			out.println(a.a("")+component.getCode()+a.a(""));
		}
		
		// The description is either fixed text, when the security settings remove database names,
		// or the field names joined by a separator; fields A and B give A, the separator, then B.
		if (component.isDBAware()) {
			String description = null;
			if (sys.getSecurityProperties().formRemoveDBName()) {
				description=a.a("");
			} else {
				description="";
				for (String field : component.getFields()) {
					if (description.length()>0)
						description=description.concat(a.a("")).concat(field); 
					else
						description=field;
				}
			}
			out.println(a.a("")+component.getCode()+a.a("")+description+a.a(""));
			// Each validation marker is written when either the first data field's type or the
			// component's own property selects it; non-database components below use only the
			// property.
			if (!component.isMultipleField()) {
				if (component.getDataFields()[0].getDataType().getType().compareToIgnoreCase(a.a(""))==0 || 
						component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("")) {
					out.println(a.a("")+component.getCode()+a.a(""));
				}
				if (component.getDataFields()[0].getDataType().getType().compareToIgnoreCase(a.a(""))==0 ||
						component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("")) {
					out.println(a.a("")+component.getCode()+a.a(""));
				}
			}
		} else {
			if (component.getProperty(ComponentProperty.CPF).equalsIgnoreCase("")) {
				out.println(a.a("")+component.getCode()+a.a(""));
			}
			if (component.getProperty(ComponentProperty.CNPJ).equalsIgnoreCase("")) {
				out.println(a.a("")+component.getCode()+a.a(""));
			}
		}
		out.println(a.a("")+component.getCode()+a.a("")+component.getName()+a.a(""));
        
		// Decoration, mask and z-index are written after the flags above, and the init call comes
		// last among the state lines.
		setDecoration();
		
		designJsMask();
		
		if (htmli.getAccess()==AccessType.PERMISSION) {
			out.println(a.a("")+component.getCode()+a.a("")+(htmli.getAccess()==AccessType.PERMISSION)+a.a(""));
		}				
		if (this.hasRestrictions()) {
			out.println(a.a("")+component.getCode()+a.a("")+this.hasRestrictions()+a.a(""));
		}				
		setZIndexJS();
        
		// Elapsed time since tini, which designJsComponent resets; designJs called directly
		// reports time since construction or the last reset.
		if (htmli.getAccess()==AccessType.DEVELOPMENT) {
			out.println(a.a("")+component.getCode()+a.a("")+(System.currentTimeMillis()-tini)+a.a(""));
		}
		// designJs() always passes true here.
		if (jsinit) {
			designJsInit(getDiv());
		}

		String desc = component.getProperty(ComponentProperty.DICA);
		// The hint is translated against the form and the application resources before being
		// escaped.
		if (desc!=null && desc.length()>0) {
			desc=Functions.translate(desc,component.getForm(),sys.getApplicationResources());
			out.println(a.a("")+component.getCode()+a.a("")+
					Functions.stringToJs(desc, false)+a.a(""));
		}
		
		//Processa linhas do sql
		List<String> sqlList = new ArrayList<String>();
		// Picks the SQL to scan by class: grid and detail panel use their creation form's trimmed
		// SQL or an empty string, dual list uses both its principal and selected SQL, and
		// everything else uses the SQL property. The checks compare the runtime class with
		// isAssignableFrom on the named class.
		if( this.getClass().isAssignableFrom(HTMLGrid.class) ){
			HTMLGrid grid = (HTMLGrid)this;
			HTMLForm form = grid.getCreationForm();
	        String sqlgrafico="";
		    if ((form!=null) && (form.getWFRForm()!=null) && (form.getWFRForm().getSQL()!=null)) {
		    	sqlgrafico = form.getWFRForm().getSQL().trim();
		    }
		    sqlList.add(sqlgrafico);
		} else if( this.getClass().isAssignableFrom(HTMLDetailPanel.class) ){
			HTMLDetailPanel detail = (HTMLDetailPanel)this;
			HTMLForm form = detail.getCreationForm();
	        String sqlgrafico="";
		    if ((form!=null) && (form.getWFRForm()!=null) && (form.getWFRForm().getSQL()!=null)) {
		    	sqlgrafico = form.getWFRForm().getSQL().trim();
		    }
		    sqlList.add(sqlgrafico);
		} else if (this.getClass().isAssignableFrom(HTMLDualList.class) ){
			HTMLDualList dualList = (HTMLDualList)this;
			//Lista principal
			String sqlPrincipal = dualList.getSQL(ComponentProperty.SQL_PRINCIPAL);
			sqlList.add(sqlPrincipal);
			//Lista selecionados
			String sqlSelecionados = dualList.getSQL(ComponentProperty.SQL_SELECIONADOS);
			sqlList.add(sqlSelecionados);
		}else {
			// The SQL property must be non-null, since it is trimmed directly.
			String sql =  component.getProperty(ComponentProperty.SQL).trim();
			sqlList.add(sql);
		}
		//Processa sql
		for( String sql : sqlList ){
			List<String> params = WFRData.getParams(sql);
			if( params.size() > 0 ){
				// The seen-name list is reset for each SQL string, so a component referenced in
				// both dual-list SQL strings is written twice.
				List<String> paramList = new ArrayList<String>();
				for( String param : params ){
					Matcher paramMatcher = PreparedSQL.COMPONENT_PATTERN.matcher(param);
					if( paramMatcher.find() ) {
						String nameComponent = this.getComponentName(paramMatcher);
						if( paramList.contains(nameComponent) == false ) {
							WFRComponent comp = this.component.getForm().getComponentByName(nameComponent);
							if( comp != null ){
								paramList.add(nameComponent);
								// Processa em JS
								out.println(a.a("")+component.getCode()+a.a("")+comp.getCode()+a.a("") );
							}
						}
					}
				}
			}
		}
		
		// Parameter strings come from PARAMETROS for grid, detail panel and tree view, and from
		// the two dual-list properties; other classes add nothing, so this scan writes nothing for
		// them.
		List<String> paramSqlList = new ArrayList<String>();
		if( this.getClass().isAssignableFrom(HTMLGrid.class) ){
			HTMLGrid grid = (HTMLGrid)this;
			String parametros =  grid.getComponent().getProperty(ComponentProperty.PARAMETROS);
			paramSqlList.add(parametros);
		} else if( this.getClass().isAssignableFrom(HTMLDetailPanel.class) ){
			HTMLDetailPanel detail = (HTMLDetailPanel)this;
			String parametros =  detail.getComponent().getProperty(ComponentProperty.PARAMETROS);
			paramSqlList.add(parametros);
		} else if (this.getClass().isAssignableFrom(HTMLDualList.class) ){
			HTMLDualList dualList = (HTMLDualList)this;
			//Lista principal
			String paramPrincipal = dualList.getComponent().getProperty(ComponentProperty.PARAMETROS_PRINCIPAL);
			paramSqlList.add(paramPrincipal);
			//Lista selecionados
			String paramSelecionados = dualList.getComponent().getProperty(ComponentProperty.PARAMETROS_SELECIONADOS);
			paramSqlList.add(paramSelecionados);
		}else if (this.getClass().isAssignableFrom(HTMLTreeview.class) ){
			HTMLTreeview treeview = (HTMLTreeview)this;
			String parametros =  treeview.getComponent().getProperty(ComponentProperty.PARAMETROS);
			paramSqlList.add(parametros);
		}
		//Processa parametros
		List<String> paramList = new ArrayList<String>();
		for( String params : paramSqlList ){
			// Each parameter string must be non-null, since it is passed straight to the matcher.
			Matcher paramMatcher = Criteria.COMPONENT_PATTERN.matcher(params);
			while( paramMatcher.find() ){ 
				String nameComponent = paramMatcher.group(1);
				if( paramList.contains(nameComponent) == false ) {
					WFRComponent comp = this.component.getForm().getComponentByName(nameComponent);
					if( comp != null ){
						paramList.add(nameComponent);
						// Processa em JS
						out.println(a.a("")+component.getCode()+a.a("")+comp.getCode()+a.a("") );
					}
				}
			}
		}
	}

	/**
	 * Lookups return the CAMPO_LISTA property; other components return their field names joined by
	 * a separator, or an empty string when there are none.
	 */
	public String getField() {
		if (component.getType()==LOOKUP) return component.getProperty(ComponentProperty.CAMPO_LISTA);
		String fields = "";
		for (String field : component.getFields()) {
			if (fields.length()>0)
				fields = fields.concat(a.a("")).concat(field); 
			else
				fields = field;
		}		
		return fields;
	}

	public int getHeight() {
		return component.getHeight();
	}
	
	/**
	 * Visible by default; the permission's flag is used only outside PERMISSION access and only
	 * when a permission was found.
	 */
	public boolean accessVisible() {
		boolean result = true;
		if ((htmli.getAccess()!=AccessType.PERMISSION) && (perm!=null)) {
			result = perm.getVisible();
		}
		return result;
	}
	
	/**
	 * Option 1 reads the current value; getOldShowValue uses option 2 for the previous one.
	 */
	public String getShowValue() {
		String result = getShowValue(1);
		return result;
	}

	/**
	 * Navigation and editing hooks below do nothing here; elements that move through or change
	 * records override them.
	 */
	public void next() throws Exception {}
	public List<String> getOnClick() {
		return onClick;
	}
	
	/**
	 * Wires the collaborators and reads component properties. The tab index gets (tab+1)*1000
	 * added, the permission is looked up only when htmli is non-null, and the name is a fixed
	 * prefix plus the component code. A non-numeric TABULACAO or CONTEUDO property makes
	 * Integer.parseInt throw, so construction fails.
	 */
	public HTMLElement(HTMLInterface htmli,
			           WFRData data,
			           WFRSystem sys,
					   WFRComponent component,
					   ResultSet rs,
					   PrintWriter out) throws Exception {
		this.htmli = htmli;
		this.data = data;
		this.sys = sys;
		this.component = component;
		this.out = out;
		this.rs = rs;
		this.onClick  = new ArrayList<String>();
		this.onDblClick  = new ArrayList<String>();
		this.onChange = new ArrayList<String>();
		this.onBlur = new ArrayList<String>();
		this.onFocus = new ArrayList<String>();
		this.onKeyPress = new ArrayList<String>();
		this.onGetDataList = new ArrayList<String>();
		// Aliases the onChange list rather than copying it.
		this.onChangeIsolated = onChange;
		if (component!=null) {
			tabable = component.getPropertyAsBool(ComponentProperty.TABULAR);
			String tabIndex = component.getProperty(ComponentProperty.TABULACAO);
			if (tabIndex.length()>0) {
				this.tabIndex = new Integer(Integer.parseInt(tabIndex) + ((component.getTab()+1)*1000));
			}
			if (htmli!=null) {
				perm = sys.getAccess().getComponentPermission(htmli.getAcessUser(),component.getForm().getCodeStr(),component.getCodeStr());
			}
			this.name = a.a("") + component.getCode();
		}		
		// The action is created even when component is null, so processEvents can run on any
		// element built here.
		action = new HTMLAction(data,sys,component,rs,this);
		// getWidth can be overridden, and an override runs here before the subclass's own fields
		// are initialised.
		grid_width=(component!=null?this.getWidth():0);
		String contentType;		
		if ((component!=null) && (contentType=component.getProperty(ComponentProperty.CONTEUDO))!=null && contentType.trim().length()>0 ) {
			int type=Integer.parseInt(contentType.trim());
			this.contentType=type;
		}		
	}

	/**
	 * Like getValue, but a single field keeps the JDBC object and gives null when there is no row
	 * or the read fails; multi-field components still return the composite string. designJs uses
	 * it to detect auto-increment placeholders.
	 */
	public Object getObjectValue() {
	    Object result = null;
		if (rs!=null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if ((data!=null) && (data.hasData(rs))) {
						try {
							result = rs.getObject(component.getFields()[0]);
						} catch (Exception e) {
							result = null;
						}
					}
				} else {
					String[] names=component.getFields();
					String[] values = new String[names.length];
					for (int i=0; i<names.length; i++) {
						if ((data!=null) && (data.hasData(rs))) {
							try {
								Object obj = rs.getObject(names[i]);
								values[i] = (obj!=null?obj.toString():null);
							} catch (Exception e) {
								values[i] = "";
							}
						}
						if ((values[i]==null) || (values[i].length()==0)) values[i] = "";
					}
					result = Functions.createCompositeValue(names,values);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if ((data!=null) && (data.getCachedValue(component.getForm(),component.getFields()[0])!=null)) {
					result = data.getCachedValue(component.getForm(),component.getFields()[0]);
				}
			} else {
				String[] names=component.getFields();
				String[] values = new String[names.length];
				for (int i=0; i<names.length; i++) {
					if ((data!=null) && (data.getCachedValue(component.getForm(),names[i])!=null)) {
						values[i] = data.getCachedValue(component.getForm(),names[i]);
					} else {
						values[i] = "";
					}
				}
				result = Functions.createCompositeValue(names,values);
			}
		}
		return result;
	}

	/**
	 * Once tabable is false, isTabable is no longer consulted, so the cached lookup runs only for
	 * elements that are still tabbable.
	 */
	public void designJsInit(String div) throws Exception {
		if (tabable) {
			tabable = this.isTabable().booleanValue();
		}
		out.println(a.a("")+component.getCode()+a.a("")+div+a.a("")+tabable+a.a(""));
	}

	/**
	 * True only when the security settings remove invisible fields and the permission hides this
	 * element; designJs then writes nothing.
	 */
	public boolean securityPermissionRemoveInvisibleFields() {
		return (sys.getSecurityProperties().permissionRemoveInvisibleFields() && !this.accessVisible());
	}

	/**
	 * In PERMISSION access everything is shown; otherwise both the permission and the component
	 * must allow it.
	 */
	protected boolean isVisible() {
		if (htmli.getAccess()!=AccessType.PERMISSION) {  //quando for apenas verificação de permissão de acessos, mostra todos os objetos habilitados
			return accessVisible() && component.isVisible();
		} else {
			return true;
		}
	}

	public List<Object> getErrors() {
		return errors;
	}

	/**
	 * With a font, writes face, size, the four style flags, the component colour or a fixed
	 * fallback when it is null, and the font colour as one line. Without a font, only a non-empty
	 * component colour is written.
	 */
	protected void setDecoration() {
		if (component.getFont() != null) {
			out.print(a.a("")+component.getCode()+a.a(""));
			out.print(a.a("")+((component.getFont().FONT.length()>0)?component.getFont().FONT:"")+a.a(""));
			out.print(a.a("")+((component.getFont().SIZE.length()>0)?component.getFont().SIZE:"")+a.a(""));
			out.print(component.getFont().BOLD+a.a(""));
			out.print(component.getFont().ITALIC+a.a(""));
			out.print(component.getFont().UNDERLINE+a.a(""));
			out.print(component.getFont().STRIKEOUT+a.a(""));
			if (component.getColor() != null) {
				out.print(a.a("")+((component.getColor().length()>0)?component.getColor():"")+a.a(""));
			} else {
				out.print(a.a(""));
			}
			out.print(a.a("")+((component.getFont().COLOR.length()>0)?component.getFont().COLOR:"")+a.a(""));
    		out.println(a.a(""));
		} else if ((component.getColor() != null) && (component.getColor().length()>0)) {
			out.print(a.a("")+component.getCode()+a.a(""));
			out.print(a.a("")+component.getColor()+a.a(""));
    		out.println(a.a(""));
		}
	}
	/**
	 * The creation call takes, in order, the class simple name, system code, form code, component
	 * code, x, y, width, height, escaped description and escaped show value. Position includes the
	 * offsets and any setX or setY override.
	 */
	protected String getDefaultScript() {
		StringBuilder script = new StringBuilder();
		script.append(a.a("")).append(component.getCode()).append(a.a(""));
		script.append(getClass().getSimpleName()).append(a.a(""));
		script.append(component.getForm().getSystem().getCode()).append(a.a(""));
		script.append(component.getForm().getCode()).append(a.a(""));
		script.append(component.getCode()).append(a.a(""));
		script.append(this.getX()).append(a.a(""));
		script.append(this.getY()).append(a.a(""));
		script.append(this.getWidth()).append(a.a(""));
		script.append(this.getHeight()).append(a.a(""));
		script.append(Functions.stringToJs(component.getDescription())).append(a.a(""));	
		script.append(this.getJsShowValue()).append(a.a(""));
		script.append(a.a(""));
		return script.toString();
	}

	/**
	 * Builds a hidden element for the same component, data, result set and writer through the
	 * factory.
	 */
	public  HTMLHidden getHiddenElement() throws Exception{
		return HTMLElementFactory.getHiddenInstance(htmli, data, component, sys, rs, out);
	}
	
	public HTMLForm getParentForm() {
		return parentForm;
	}
	
	public void first() throws Exception{}

	protected void setDiv(String div) throws Exception {
		this.div = div;
	}

	/**
	 * Fills a fixed template with the form description and code, the component description and
	 * code, and the message.
	 */
	protected String formatError(String msg) {
		return Functions.formatMessage(a.a(""),
 									   component.getForm().getDescription(),
 									   component.getForm().getCodeStr(),
 									   component.getDescription(),
 									   component.getCodeStr(),
 									   msg);
	}

	public final void designJs() throws Exception {
		designJs(true);
	}

	public boolean isReport() {
		return report;
	}

	public Resources getResources() {
		return (htmli==null?null:htmli.getResources());
	}

	/**
	 * cancel, error and post all reset includeMode and set cancelEdit in the same way.
	 */
	public void cancel() throws Exception {
		includeMode=false;
		cancelEdit = true;
	}

	/**
	 * An explicit override wins; otherwise ORDEM is parsed, with 0 when it is missing or empty. A
	 * non-numeric ORDEM throws NumberFormatException.
	 */
	public int getZIndex() {
		if (this.fzIndex!=-1) return this.fzIndex;
		String result;
		if (((result = component.getProperty(ComponentProperty.ORDEM))==null) || result.equals("")) {
			return 0;
		} else {
			return Integer.parseInt(result);
		}
	}

	/**
	 * Result-set path: converts the text through the data type and updates the current row only
	 * when one exists. Cache path: non-empty text is converted with
	 * getUpdateValue(value,true,false), and null or empty text is stored unchanged. Returns
	 * whether getValue differs before and after, so writing 5 over 5 returns false.
	 */
	public boolean setValue(String value) throws Exception {
		String oldValue = this.getValue();
		if (!component.isMultipleField()) {
			Object newValue;
			newValue = component.getDataFields()[0].getDataType().getUpdateObjectValue(value);
			if (rs!=null) {
				if (data.hasData(rs)) {
					component.getDataFields()[0].getDataType().updateObjectResultSet(component.getFields()[0],newValue,rs);
				}
			} else {
				if (value!=null && !value.equals("") ) {
					value = component.getDataFields()[0].getDataType().getUpdateValue(value,true,false);
				}
				data.setCachedValue(component.getForm(),component.getFields()[0],value);
			}
		} else {
			// The composite text is split into a name-to-value map; a field missing from the map
			// passes null to the data type.
			Map values = Functions.extractCompositeValue(value);
			Functions.extractCompositeValue(this.getValue());
			Object newValue;
			for (String field : component.getFields()) {
				newValue = component.getDataField(field).getDataType().getUpdateObjectValue((String)values.get(field));
				if (rs!=null) {
					if (data.hasData(rs)) {
						component.getDataField(field).getDataType().updateObjectResultSet(field,newValue,rs);
					}
				} else {
					if (values.get(field)!=null && !((String)values.get(field)).equals("")) {
						values.put(field, component.getDataField(field).getDataType().getUpdateValue((String)values.get(field),true,false));
					}
					data.setCachedValue(component.getForm(),field,(String)values.get(field));
				}
			}
		}				
		return !oldValue.equals(this.getValue());
	}

	/**
	 * Writes nothing when the list or the event name is empty. A single-entry list gets an extra
	 * fixed prefix, empty fragments are skipped, and each fragment is followed by a fixed
	 * separator.
	 */
	protected void doJsEvent(String event, List<String> action) {
		if (action.size()>0 && event.length()>0) {
			out.print(a.a("")+component.getCodeStr()+a.a("")+event+a.a(""));
			if (action.size()==1) out.print(a.a(""));
			for (int i = 0; i < action.size(); i++) {
				if (action.get(i).length()>0)
				  out.print(action.get(i) + a.a(""));
			}
			out.println(a.a(""));
		}
	}

	public void setParentForm(HTMLForm parentForm) {
		this.parentForm = parentForm;
	}
	
	/**
	 * Pulls each event's handlers from the HTMLAction into the matching list; onGetDataList is
	 * filled but not printed by designJs.
	 */
	protected void processEvents() throws Exception {
		processEvents(a.a(""), onDblClick);
		processEvents(a.a(""), onClick);
		processEvents(a.a(""), onBlur);
		processEvents(a.a(""), onFocus);
		processEvents(a.a(""), onChange);
		processEvents(a.a(""), onKeyPress);
		processEvents(a.a(""), onGetDataList);
	}

	public void endDelete() throws Exception {}

	/**
	 * The tabbing exclusions for each form are cached in htmli's map under the form code, and are
	 * loaded on first use or whenever the stored list is empty. The element is not tabbable when
	 * the list contains a field with its code, which relies on WFRTabableField equality. An
	 * IOException is logged and the result stays true.
	 */
	public Boolean isTabable() {
		boolean result = true;
		List<WFRTabableField> tabableField = (List<WFRTabableField>)htmli.getTabableFieldMap().get(component.getForm().getCodeStr());
		try {
			if (tabableField == null || tabableField.isEmpty()) {
				tabableField = new ArrayList<WFRTabableField>();
				WFRTabable tabable = new WFRTabable(htmli.getUser());
				tabable.loadTabableFieldMap(tabableField, component.getForm().getCodeStr(), sys.getCode());
				htmli.getTabableFieldMap().put(component.getForm().getCodeStr(), tabableField);
			}
			WFRTabableField campo = new WFRTabableField();
			campo.setCodigo(component.getCodeStr());
			
			if(tabableField.contains(campo)) result = false;
		} catch (IOException e) {
			logger.error(htmli.getUser(), sys.getCode(), e.getMessage(), e);
		}
		
		return result;
	}
	
	public void addOnKeyPress(String action) {
		onKeyPress.add(action);
	}
	
	// returns the first non-null of groups 1 to 4
	private String getComponentName(Matcher paramMatcher) {
		String nameComponent = paramMatcher.group(1);
		if( nameComponent == null ){
			nameComponent = paramMatcher.group(2);
			if( nameComponent == null ){
				nameComponent = paramMatcher.group(3);
				if( nameComponent == null ){
					nameComponent = paramMatcher.group(4);
				}
			}
		}
		return nameComponent;
	}

	public String transHTML(String texto) {
		return Functions.stringToHTMLString(texto);
	}

	public void setZIndex(int value) {
		fzIndex = value;
	}

	public String getGridField() {
		return component.getName();
	}

	protected String getDiv() {
		return div;
	}

	/**
	 * A null list from the action means no handlers for that tag; existing entries are kept and
	 * new ones appended.
	 */
	protected void processEvents(String tag, List<String> action) throws Exception {
		List<String> actionList = this.action.getAction(tag);
		if( actionList != null ){
			action.addAll(actionList);
		}
	}

	public void setGridWidth(int value) {
		grid_width = value;
	}

	/**
	 * The content argument is empty here, and the base innerHTML writes to out rather than to the
	 * wrapper.
	 */
	public void refresh() throws Exception {
		innerHTML(new WFRPrintWriter(out), "");
	}

	public List<String> getOnKeyPress() {
		return onKeyPress;
	}

	public String getOldShowValue() {
		String result = getShowValue(2);
		return result;
	}

	public int getGridWidth() {
		return grid_width;
	}

	/**
	 * ANDs the flag, so a non-database call turns tabbing off for good before designing.
	 */
	public final void designJsComponent(boolean isDBAware) throws Exception {
		tabable = tabable && isDBAware;
		this.designJsComponent();
	}

	public void addOnClick(String action) {
		onClick.add(action);
	}

	/**
	 * An override set by setY replaces the component's Y, but top is still added.
	 */
	public int getY() {
		if ((fY!=-1)) return fY+top;
		return component.getY()+top;	
	}

	/**
	 * Unlike doJsEvent, an empty list or event name still writes the head, and single-entry lists
	 * get no extra prefix.
	 */
	protected void doInnerJsEvent(String event, List<String> action) {
		if (action.size()>0 && event.length()>0) {
			out.print(a.a("")+component.getCodeStr()+a.a("")+event+a.a(""));
			for (int i = 0; i < action.size(); i++) {
				if (action.get(i).length()>0)
				  out.print(action.get(i) + a.a(""));
			}
			out.println(a.a(""));
		} else {
			out.print(a.a("")+component.getCodeStr()+a.a("")+event+a.a(""));
		}
	}

	public int getWidth() {
		return component.getWidth();
	}

	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String getJsValue() {
		return toJs(getValue());
	}

	public void designJsObject() throws Exception {
		out.println(getDefaultScript());
	}

	public void setReadOnly(boolean readOnly) {
		this.forceReadonly=readOnly;		
	}

	public Integer getTabIndex() {
		return tabIndex;
	}

	protected String toJs(String value) {
		return Functions.stringToJs(value);
	}

	/**
	 * False by default; the permission's flag is used only outside PERMISSION access and only when
	 * a permission was found.
	 */
	public boolean accessReadOnly() {
		boolean result = false;
		if ((htmli.getAccess()!=AccessType.PERMISSION) && (perm!=null)) {
			result = perm.getReadOnly();
		}
		return result;
	}

	/**
	 * The override is written when set; otherwise ORDEM is written as raw text without being
	 * parsed, and nothing is written when it is missing or empty.
	 */
	protected void setZIndexJS() {
		String result;
		if (fzIndex==-1) {
			if (((result = component.getProperty(ComponentProperty.ORDEM))!=null) && !result.equals("")) {
				out.println(a.a("")+component.getCode()+a.a("")+result+a.a(""));
			}
		} else {
			out.println(a.a("")+component.getCode()+a.a("")+fzIndex+a.a(""));											
		}
	}

	/**
	 * In PERMISSION access everything is enabled; otherwise both the permission and the component
	 * must allow it.
	 */
	protected boolean isEnabled() {
		if (htmli.getAccess()!=AccessType.PERMISSION) {  //quando for apenas verificação de permissão de acessos, mostra todos os objetos habilitados
			return accessEnabled() && component.isEnabled();
		} else {
			return true;
		}
	}

	public int getX() {
		if (fX!=-1) return fX+left;
		return component.getX()+left;
	}

	public boolean getGridShow() {
		return gridshow;
	}

	public WFRComponent getComponent() {
		return component;
	}

	public void setX(int value) {
		fX = value;
	}

	/**
	 * The argument is not used here; only includeMode is set.
	 */
	public void include(boolean includeRequested) throws Exception {
		this.includeMode=true;
	}

	public String getJsShowValue() {
        return toJs(getShowValue());
	}

	/**
	 * With a result set, the result set must be a WFRResultSet, since the previous value comes
	 * from getOldString. The cache path returns the same values as getValue because the cache
	 * keeps one value per field.
	 */
	public String getOldValue() {
		String result = "";
		if (rs!=null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if ((data!=null) && (data.hasData(rs))) {
						try {
							result = ((WFRResultSet)rs).getOldString(component.getFields()[0]);
						} catch (Exception e) {
							result = "";
						}
					}
					if ((result==null) || (result.length()==0)) result = "";
				} else {
					String[] names=component.getFields();
					String[] values = new String[names.length];
					for (int i=0; i<names.length; i++) {
						if ((data!=null) && (data.hasData(rs))) {
							try {
								values[i] = ((WFRResultSet)rs).getOldString(names[i]);
							} catch (Exception e) {
								values[i] = "";
							}
						}
						if ((values[i]==null) || (values[i].length()==0)) values[i] = "";
					}
					result = Functions.createCompositeValue(names,values);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if ((data!=null) && (data.getCachedValue(component.getForm(),component.getFields()[0])!=null)) {
					result = data.getCachedValue(component.getForm(),component.getFields()[0]);
				}
			} else {
				String[] names=component.getFields();
				String[] values = new String[names.length];
				for (int i=0; i<names.length; i++) {
					if ((data!=null) && (data.getCachedValue(component.getForm(),names[i])!=null)) {
						values[i] = data.getCachedValue(component.getForm(),names[i]);
					} else {
						values[i] = "";
					}
				}
				result = Functions.createCompositeValue(names,values);
			}
		}				
		return result;
	}

	/**
	 * The element, row and column arguments are ignored; the escaped show value is wrapped in
	 * single quotes.
	 */
	public String getGridShowValue(HTMLElement editControl, int row, int column) {
		return "'"+Functions.stringToJs(this.getShowValue(), true)+"'";
	}

	/**
	 * For database-bound components the result set must be a non-null WFRResultSet, and any
	 * changed field makes the result true; other components always return false.
	 */
	public boolean changed() {
		boolean result = false;
		if (component.isDBAware()) {
			for (String field : component.getFields()) {
				result = result || ((WFRResultSet)rs).changed(field); 	  
			}
		}
		return result;
	}

	public void setReport(boolean report) {
		this.report = report;
	}

	public void absolute(int position) throws Exception {}

	public void setY(int value) {
		fY = value;
	}

	/**
	 * Always false while the parent form is in browse mode.
	 */
	public boolean getDependence() {
	    return(!isInBrowseMode()?component.getDependence():false);	
	}

	public void last() throws Exception {}

	public void delete(boolean applyAll, Int deletedRecordCount, WFRForm form)
			throws Exception {}

	public void edit() throws Exception {}

	public void setResultSet(ResultSet rs2) {
		rs = rs2;
	}

	public void previous() throws Exception {}

	/**
	 * Leaves component, writer, htmli and action null and onGetDataList unset, so methods using
	 * them need those supplied first.
	 */
	public HTMLElement() {
		this.rs = null;
		this.data = null;
		this.component = null;
		this.sys = null;
		this.out = null;		
		this.htmli = null;
		this.perm = null;
		this.onClick = new ArrayList<String>();
		this.onDblClick = new ArrayList<String>();
		this.onChange = new ArrayList<String>();
		this.onBlur = new ArrayList<String>();
		this.onFocus = new ArrayList<String>();
		this.onKeyPress = new ArrayList<String>();
		this.onChangeIsolated = this.onChange;
		this.name = "";
	}

	/**
	 * Option 1 reads the current value and decodes binary columns into a String with the platform
	 * default charset; any other option reads the previous value. The data type's mask is then
	 * applied, multi-field values using the data field at the same index. Encrypted components
	 * return fixed text, and other results are trimmed, so " 12 " gives "12".
	 */
	private String getShowValue(int opcao) {
		String result = "";		
		if (rs!=null) {
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {
					if ((data!=null) && (data.hasData(rs))) {
						try {
							if(opcao==1)
							{
								if(WFRData.isBinary(rs, component.getFields()[0]))
								{
									result = new String(rs.getBytes(component.getFields()[0]));
								}
								else
								{
									result = rs.getString(component.getFields()[0]);
								}
							}
							else
							{
								result = ((WFRResultSet)rs).getOldString(component.getFields()[0]);
							}
							result = component.getDataFields()[0].getDataType().getMaskedValue(result);
						} catch (Exception e) {
							result = "";
						}
					}
					if ((result==null) || (result.length()==0)) result = "";
				} else {
					String[] names=component.getFields();		
					String[] values = new String[names.length];
					for (int i=0; i<names.length; i++) {
						// Unlike the single-field path, this loop does not check data.hasData
						// before reading each field.
						try {
							if(opcao==1)
							{
								if(WFRData.isBinary(rs, names[i]))
								{
									values[i] = new String(rs.getBytes(names[i]));
								}
								else
								{
									values[i]=rs.getString(names[i]);
								}
							}
							else
							{
								values[i] = ((WFRResultSet)rs).getOldString(names[i]);
							}
							values[i] = component.getDataFields()[i].getDataType().getMaskedValue(values[i]);
						} catch (Exception e) {
							values[i] = "";
						}						
					}
					result = Functions.createCompositeValue(names,values);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if ((data!=null) && (data.getCachedValue(component.getForm(),component.getFields()[0])!=null)) {
					result = data.getCachedValue(component.getForm(),component.getFields()[0]);
				}
			} else {
				String[] names=component.getFields();					
				String[] values = new String[names.length];
				for (int i=0; i<names.length; i++) {
					if ((data!=null) && (data.getCachedValue(component.getForm(),names[i])!=null)) {
						values[i] = data.getCachedValue(component.getForm(),names[i]);
					} else {
						values[i] = "";
					}
				}
				result = Functions.createCompositeValue(names,values);
			}
		}
		return (component.isCrypt()?a.a(""):result.trim());
	}

	/**
	 * Joins the non-empty fragments, each followed by a fixed separator; an empty list gives fixed
	 * text instead of an empty string.
	 */
	protected String getJsEvent(List<String> action) {
		if (action.size()>0) {
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < action.size(); i++) {
				if (action.get(i).length()>0)
				  result.append(action.get(i) + a.a(""));
			}
			return result.toString();
		} else {
			return a.a("");
		}
	}

	public void addOnChange(String action) {
		onChange.add(action);
	}

	/**
	 * True only in PERMISSION access when the access settings list restrictions for this form and
	 * component.
	 */
	public boolean hasRestrictions() {
		return htmli.getAccess()==AccessType.PERMISSION && (sys.getAccess().hasComRestrictions(component.getForm().getCodeStr(), component.getCodeStr()));
	}

	public void end() throws Exception {}

	/**
	 * Returns the list that aliases onChange, so callers see every handler added to either name.
	 */
	public List<String> getOnChange() {
		return onChangeIsolated;
	}

	public void error() throws Exception {
		includeMode=false;
		cancelEdit = true;
	}

	public void startModify() throws Exception {}

	public void post(boolean applyAll, boolean validate, int fieldsLength, WFRForm form)
			throws Exception {
		includeMode=false;
		cancelEdit = true;		
	}

	/**
	 * Reads the previous values from the WFRResultSet; a failed single-field read gives an empty
	 * string, not null as in getObjectValue.
	 */
	public Object getOldObjectValue() {
		Object result = null;
		if (rs!=null) { 
			if (component.isDBAware()) {
				if (!component.isMultipleField()) {		
					if ((data!=null) && (data.hasData(rs))) {
						try {							
							result = ((WFRResultSet)rs).getOldObject(component.getFields()[0]);
						} catch (Exception e) {
							result = "";
						}
					}
				} else {
					String[] names=component.getFields();
					String[] values = new String[names.length];
					for (int i=0; i<names.length; i++) {
						if ((data!=null) && (data.hasData(rs))) {
							try {								
								Object oValue = ((WFRResultSet)rs).getOldObject(names[i]);
								values[i] = (oValue!=null?oValue.toString():null);								
							} catch (Exception e) {
								values[i] = "";
							}
						}
						if ((values[i]==null) || (values[i].length()==0)) values[i] = "";
					}
					result = Functions.createCompositeValue(names,values);
				}
			}
		} else {
			if (!component.isMultipleField()) {
				if ((data!=null) && (data.getCachedValue(component.getForm(),component.getFields()[0])!=null)) {
					result = data.getCachedValue(component.getForm(),component.getFields()[0]);
				}
			} else {
				String[] names=component.getFields();				
				String[] values = new String[names.length];
				for (int i=0; i<names.length; i++) {
					if ((data!=null) && (data.getCachedValue(component.getForm(),names[i])!=null)) {
						values[i] = data.getCachedValue(component.getForm(),names[i]);
					} else {
						values[i] = "";
					}
				}
				result = Functions.createCompositeValue(names,values);
			}
		}
		return result;
	}

	/**
	 * Enabled by default; the permission's flag is used only outside PERMISSION access and only
	 * when a permission was found.
	 */
	public boolean accessEnabled() {
		boolean result = true;
		if ((htmli.getAccess()!=AccessType.PERMISSION) && (perm!=null)) {
			result = perm.getEnabled();
		}
		return result;
	}
	
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public boolean isDBAware() {
		return component.isDBAware();
	}

	public void setName(String name) {
		this.name=name;		
	}

	/**
	 * Without a parent form the element is never in browse mode.
	 */
	public boolean isInBrowseMode() {		
		if(parentForm!=null)
			return parentForm.isInBrowseMode();
		return false;
	}

	public String getDescription() {
		return component.getDescription();
	}

	/**
	 * Only database-bound components write their escaped show value; the writer and content
	 * arguments are not used here.
	 */
	public void innerHTML(WFRPrintWriter writer, String content) throws Exception
	{		
		if (component.isDBAware()) {
			out.println(a.a("")+component.getCode()+a.a("")+getJsShowValue()+a.a(""));
		}
	}

	/**
	 * Always throws, with the message framed by formatError.
	 */
	protected void showError(String msg) throws Exception {
		throw new Exception(formatError(msg));
	}

	public void setPrintWriter(PrintWriter out) {
		this.out = out;
	}

	/**
	 * A non-empty DESCRICAO property wins; database-bound components fall back to their field
	 * names joined by a separator, and others return an empty string.
	 */
	public String getCaption() {
		if (component.getProperty(ComponentProperty.DESCRICAO).length()>0) {
			return component.getProperty(ComponentProperty.DESCRICAO);
		}
		if (component.isDBAware()) {
			String result = "";
			for (String field : component.getFields()) {
				if (result.length()>0) {
					result=result.concat(a.a("")).concat(field);
				} else {
					result=field;
				}
			}
			return result;
		}
		return "";
	}

	/**
	 * Finds the components bound to field id on this form through the grouping map keyed by id, a
	 * separator and the form code. When there are none nothing is written, and the method compares
	 * getValue before and after.
	 */
	public boolean setValue(String id, String value) throws Exception {
		String oldValue = this.getValue();
		List<WFRComponent> field = (List<WFRComponent>)component.getForm().getComponentsGroupByField2().get(id + a.a("") + component.getForm().getCode());
		if( field != null && field.size() > 0 ){
			if( value.startsWith(a.a("")) ){
				String[] sql = value.split(a.a("")); 
				String sqlGet = Base64Decoder.decode(sql[1]);
				if( sql.length > 2 ){
					sqlGet = sqlGet.replaceAll(a.a(""), sql[2]);
				} else {
					sqlGet = sqlGet.replaceAll(a.a(""), "");
				}
				
				ResultSet rs = null;
				try {
					rs = data.connection().getResultSet(sqlGet,1);
					value = "";
					if( rs.next() == true ){
						value = rs.getString(1);
					}
				}
				finally {
					DBConnection.close(rs);
				}
				
			} else if( value.equals(a.a("")) ){
				value = Functions.MD5AsString(this.rs.getString(a.a(""))+a.a(""));
			}
			// only the first component bound to the field is updated
			for( WFRComponent comp : field ){
				// Components without a data field named id are skipped, so the first component
				// that has one receives the value.
				WFRField wfrField = comp.getDataField(id);
				if( wfrField == null ){
					continue;
				}
				Object oValue = wfrField.getDataType().getUpdateObjectValue(value);
				if (rs!=null) {
					if (this.data.hasData(rs)) {
						wfrField.getDataType().updateObjectResultSet(id,oValue,rs);
					}
				} else {
					value = wfrField.getDataType().getUpdateValue(value,true,false);
					data.setCachedValue(comp.getForm(),id,value);
				}
				break;
			}			
		}
		return !oldValue.equals(this.getValue());
	}

}
