/*
 * Generates the code and packaging for a whole system: it writes properties, data type, data
 * dictionary, action and menu files, collects each form, business rule and report the system
 * reaches, compiles them, and can pack the results into an archive through a JarOutputStream.
 * generate() runs these steps in a fixed order and reports progress through the inherited percent
 * setters. Forms, rules and reports are gathered into three instance lists that also act as
 * visited sets, so the mutually recursive addForm, addRule, addReport and processRule calls stop
 * on anything already seen. The archive writers share jarIgnoredPaths, which createWarFile fills
 * and clears around its calls.
 */
package wfr.code;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class SystemCodeGenerator extends CodeGenerator 
{	
	/**
	 * Paths that addJarEntry skips; a file is skipped when its absolute path starts with one of
	 * these, and createWarFile clears the list after the calls it was filled for.
	 */
	private ArrayList<File>jarIgnoredPaths = new ArrayList<File>(); 

	/**
	 * Rule names in the order found; addRule checks this list before loading a rule, which keeps
	 * the recursion through processRule from revisiting a rule.
	 */
	private List<String>rules;
	private WFRSystem sys;
	/**
	 * Forms already expanded; addForm uses indexOf on this list so a form that references itself
	 * or another collected form is processed once.
	 */
	private List<WFRForm> forms;
	
	/**
	 * Report codes kept as strings; createTmpReportsFiles later parses each with Integer.parseInt.
	 */
	private List<String>reports;
	/**
	 * Compiled once, case-insensitive; getRulesNameFromSQL reads capture group 2 of each match as
	 * a rule name.
	 */
	private static final Pattern patternSQL = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
	public SystemCodeGenerator(WFRSystem sys) throws Exception
	{
		// The collection lists must exist before create runs, since later steps add to them.
		rules = new ArrayList<String>();
		reports = new ArrayList<String>();
		
		fileTemplate = "";								
		
		this.sys = sys;		
		forms = new ArrayList<WFRForm>();
		
		cleanPath = true;
		// The system code is lower-cased and the real code upper-cased before being passed to the
		// inherited setup, together with a fresh database connection that finalize later closes.
		create(sys.getNewDBConnection(), a.a("") + sys.getCode().toLowerCase(),
				sys.getRealCode().toUpperCase());		
	}
	
	private void generateProperties() throws Exception
	{				
		// Metadata is loaded from the template path before either branch reads the system
		// properties.
		sys.getProperties().getMetadata().load(template_path + a.a(""));

		// The choice between the two branches comes from a setting in properties: one writes the
		// properties as an XML form and saves them to disk, the other embeds them directly as a
		// literal field.
		if ("".equalsIgnoreCase(properties.getString(a.a(""))))
		{
			setLiteralField(a.a(""), generateWebrunXMLProperties(
				sys.getProperties(), a.a(""), "    ", false));		
		
			sys.getProperties().save(src_path + className + a.a(""));		
			
			// The class-path copy is written only when compiling, so the compiled output carries
			// the same file as the sources.
			if (this.compileFile)
				sys.getProperties().save(class_path + className + a.a(""));
		}
		else					
			setLiteralField(a.a(""), generateWebrunProperties(
				sys.getProperties(), a.a(""), "    ", false));		
	}
	
	private void generateActions() throws Exception
	{		
		// Same setting as in generateProperties; in the first branch the actions are generated
		// separately and the literal field holds text built around className instead of the
		// actions themselves.
		if ("".equalsIgnoreCase(properties.getString(a.a(""))))
		{
			generateActions(sys.getAllActions());
			
			setLiteralField(a.a(""),
				a.a("")
				+ className + a.a(""));
		}
		else
			setLiteralField(a.a(""), generateActions(sys.getAllActions(),
				a.a(""), "    ", false));		
	}
	
	private static List<String> getRulesNameFromSQL(String sql)
	{
		// Each find() advances past the previous match, so every occurrence in the SQL is
		// collected in order, including repeated names.
		Matcher matcher = patternSQL.matcher(sql);		
		
		ArrayList<String> result;

		result = new ArrayList<String>();
		
		while (matcher.find())								  
		{						
            String rules = matcher.group(2);
                                
            result.add(rules);
		}	
		
		// An SQL without matches yields an empty list, not null, so callers can loop over it
		// directly.
		result.trimToSize();
		
		return result;
	}
	
	/**
	 * Adds the rule read from the first row of the task table, if that table exists.
	 * 
	 * @throws Exception
	 */
	private void addTaskRules() throws Exception
	{
		// Nothing is read when the table is missing; when it exists only the first row's first
		// column is used.
		ResultSet rs = null;
		
		if (Functions.tableExists(a.a(""), db))
		{
			try 
			{	
				rs = db.getResultSet(a.a(""));				                           								
				
				if (rs.next())
				{
					String rule = rs.getString(1);
				
					// addRule repeats this check, so a name already present is never loaded twice.
					if (!rules.contains(rule))
						addRule(rule);
				}					                                                       								
			}
			finally
			{	
				DBConnection.close(rs);	
			}		
		}
	}
	
	private void addRule(String rule) throws Exception
	{
		/*
		 * Only add the rule when its definition has a root element.
		 */
		if (!rules.contains(rule))
		{			
			// Loads and parses the stored definition; a rule with no row or blank content returns
			// null and is not recorded, so a later reference will try to load it again.
			Element element = getRuleRootElement(rule);
			
			if (element != null) 
			{
				// The name is added before processRule so that a rule reaching itself through its
				// own elements stops at the contains check.
				rules.add(rule);
				
				processRule(element);
			}
		}		
	}
	
	/**
	 * Returns the first component of type 'S' found among the system's forms, in the query's row
	 * order, or null when no form has one.
	 */
	private WFRComponent createSystemComponent() throws Exception
	{
		ResultSet rs = null;
		List<WFRComponent>components;		
		
		WFRComponent result = null;
		WFRForm systemForm;
				
		try 
		{	
			rs = db.getResultSetParameterized(
					a.a(""),
				sys.getRealCode());
			
			while (rs.next())					
			{
				systemForm = sys.getForm(rs.getString(1), db);
			
				components = systemForm.getOwnComponents();
				
				for (int i = 0; i < components.size(); i++)
				{
					if (components.get(i).getType() == 'S')
					{
						result = components.get(i);
						
						// Returning from inside try still runs the finally block, so the result
						// set is closed on this path too.
						return result;
					}						
				}		
			}
		}
		finally
		{	
			DBConnection.close(rs);	
		}
		
		return result;
	}
	
	private void addWebAndExternalFlows() throws Exception
	{
		Object value;		
		String str;
		List<String> strList;
		WFRComponent sysComponent;		
		WebrunProperties props;
				
		// Nothing is added when the system has no component of type 'S'.
		if ((sysComponent = createSystemComponent()) != null)
		{			
			props = sysComponent.getComponentProperties();			

			if ((value = props.get(ComponentProperty.FLUXOS_WEB.getDescription()))
					!= null)
			{								
				// The property value holds one flow name per line; each becomes a rule, e.g. two
				// lines give two addRule calls.
				strList = Functions.stringToList((str = value.toString()), "\n");
				
				for (String flowName : strList)
				{
					if (!rules.contains(flowName))
						addRule(flowName);
				}
			}
			
			if ((value = props.get(ComponentProperty.FLUXOS_EXTERNOS.getDescription()))
					!= null)			
			{
				strList = Functions.stringToList((str = value.toString()), "\n");
							
				for (String flowName : strList)
				{
					if (!rules.contains(flowName))
						addRule(flowName);
				}
			}				
		}		
	}	
	
	/**
	 * Returns true only when the form is new; the form is added to the list before its rules and
	 * dependents are expanded, so a cycle of form references ends at indexOf.
	 */
	private boolean addForm(WFRForm form) throws Exception
	{		
		if (form != null && forms.indexOf(form) == -1)
		{			
			forms.add(form);
									
			extractRulesFromForm(form);
			
			expandDependentForms(form);
			
			return true;
	    }
		
		return false;
	}
	
	private boolean addReport(String report) throws Exception
	{
		// Null or empty input returns false without touching the database.
		if (report != null && report.length() > 0)
		{
			// A non numeric value is a report name; look up its code.
			if (!Functions.isNumeric(report))
			{
				ResultSet rs = null;
				
				try
				{
					rs = db.getResultSetParameterized(a.a(""), report);
					
					if (!rs.next())
						return false;
					
					report = rs.getString(a.a(""));
				}
				catch (Exception e)
				{
					// A lookup failure is swallowed and reported as false, so one bad report name
					// does not stop the collection.
					return false;
				}
				finally
				{
					DBConnection.close(rs);
				}
			}
			
			// A code already present returns false, e.g. a second "12" adds nothing.
			if (!reports.contains(report))
			{
				reports.add(report);
				
				return true;
			}
		}
		
		return false;
	}
		
	/**
	 * Include dependent forms.
	 * 
	 * @param form
	 */
	private void expandDependentForms(WFRForm form) throws Exception
	{
		// Each component that references forms may point to two of them through separate
		// properties; addForm(String) ignores empty values, so a component with only one of the
		// two still works.
		if (form != null)
		{
			for (WFRComponent component : form.getAllComponents())
			{
				if (component.hasFormReference())
				{
					addForm(component.getProperty(ComponentProperty.CODIGO_FORM));
					addForm(component.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
				}
			}
		}
	}
	
	private boolean addForm(String code) throws Exception
	{
		if (code != null && code.length() > 0)
		{			
			try 
			{
				// Loading errors are logged and turned into false so that one missing form does
				// not abort the scan of the rest.
				return addForm(sys.getForm(code, db));
			}
			catch(Exception e)
			{
				logger.error(e);				
					
				return false;
			}	
		}
		else
			return false;
	}
		
	private void extractRulesFromForm(WFRForm form) throws Exception
	{
		List<WFRComponent> components;
								
		// Rules come from the form's SQL, its report, its default values, its own actions, and
		// then every component's SQL, conditional colour and actions.
		getDependencesFromSQL(form.getSQL());
	
		if (form.getReportCode() > 0)
			addReport(String.valueOf(form.getReportCode()));																		
		
		for (String defaultValue : form.getDefaultValues().values())
			getRulesNameFromDefaultValue(defaultValue);				
		
		components = form.getAllComponents();
		generateRuleDependenceList(form);
				
		for (WFRComponent component : components)
		{
			getDependencesFromSQL(component.getProperty(ComponentProperty.SQL));
			
			getDependencesFromCondicionalColor(component.getProperty(
				ComponentProperty.COR_CONDICIONAL));
									
			generateRuleDependenceList(component);
		}		
	}
			
	/**
	 * Scans system-wide actions and each field default before the forms list.
	 */
	private void generateRuleDependenceList() throws Exception
	{
		generateRuleDependenceList(sys);
						
		for (WFRField field : sys.getAllFields().values())
			getRulesNameFromDefaultValue(field.getDefaultValue());		
		
		// The count is taken once, so forms appended to the list while this loop runs are not
		// visited by it.
		for (int i = 0, count = forms.size(); i < count; i++)
		{
			WFRForm form = forms.get(i);
			
			// Use full extraction method.
			addForm(form);		
		}
	}
	
	private void generateRuleDependenceList(ComponentInterface componentI) 
	throws Exception
	{		
		List<WFRAction> actions;
				
		// Actions are grouped by key; only three action types are followed, each reading its own
		// parameter: executing a rule, opening a window (a form) and opening a report.
		for (String key : componentI.getAllActions().keySet())
		{
			actions = componentI.getActions(key);
						
			for (WFRAction action : actions)
			{
				if (action.getType() == ActionType.EXECUTE_RULE)			
					addRule(action.getParam(a.a("")));
												
				if (action.getType() == ActionType.OPEN_WINDOW)			
					addForm(action.getParam(a.a("")));						
				
				if (action.getType() == ActionType.OPEN_REPORT)			
					addReport(action.getParam(a.a("")));
			}
		}	
	}
	
	private void getRulesNameFromDefaultValue(String defaultValue) throws Exception
	{
		String sql;
		String ruleName;
		
		// Blank values are skipped; the value is trimmed before the prefix tests, so leading
		// spaces do not hide a match.
		if (defaultValue != null && defaultValue.trim().length() > 0) 
		{
			defaultValue = defaultValue.trim();
			
			// Get rules.
			if (defaultValue.toUpperCase().startsWith(a.a("")))			
			{
				// Takes the characters from index 14 up to two before the end; for a trimmed value
				// of length 30 that is indexes 14 through 27.
				ruleName = defaultValue.substring(14, defaultValue.length() - 2);
			
				addRule(ruleName);
			}
			
			// Get SQL dependences.
			if (defaultValue.toUpperCase().startsWith(a.a("")))			
			{
				// The SQL starts one character after the first occurrence of the marker and stops
				// two characters before the end; that text is then scanned with the same pattern
				// as form SQL.
				sql = defaultValue.substring(defaultValue.indexOf(a.a("")) + 1,
					defaultValue.length() - 2);
			
				getDependencesFromSQL(sql);
			}
		}
	}
	
	private void getDependencesFromSQL(String sql) throws Exception
	{
		if (sql != null && sql.trim().length() > 0)
		{
			List<String>vars = getRulesNameFromSQL(sql);
						
			for (String var : vars)
				addRule(var);
		}
	}
	
	private void getDependencesFromCondicionalColor(String value) throws Exception
	{
		String rule;
		
		if (value != null && value.trim().length() > 0)
		{
			// Each line of the conditional colour value is checked on its own; for a matching line
			// the rule name is the text from index 13 up to the first occurrence of the closing
			// marker.
			String[] vars = value.split("\n");
			
			for (String var : vars)
			{
				if (var.startsWith(a.a("")))
				{
					rule = var.substring(13, var.indexOf(a.a("")));
					
					addRule(rule);
				}
			}
		}		
	}
	
	/**
	 * Walks the whole element tree depth-first: each child is compared with fixed element names
	 * and attribute values that mark a rule reference, a rule named in its second child's text, a
	 * rule in the element value, a form, or a report named in its first child's text.
	 */
	private void processRule(Element root) throws Exception 
	{		
		Element element;
		Element child;
		Iterator iterator;		
		
		List children;
		List<Element> nodes;
		
		children = root.getChildren();
		iterator = children.iterator();

		while (iterator.hasNext()) 
		{
			element = (Element) iterator.next();
			
			if ("".equalsIgnoreCase(element.getName())) 
				addRule(element.getAttributeValue(""));												
			else if ("".equalsIgnoreCase(element.getName()) && a.a("").
						equalsIgnoreCase(element.getAttributeValue("")))
			{
				child = element.getChild("");
				nodes = child.getChildren();				
				
				// A rule name is read only when the nested child has at least two children, so the
				// get(1) below stays in range.
				if (nodes != null && nodes.size() > 1)
				{
					child = (Element)nodes.get(1);
					
					if (child != null && "".equalsIgnoreCase(child.getName()))
					{
						String varName = child.getTextTrim();
						
						if (varName != null && varName.length() > 0)
							addRule(varName);
					}
				}											
			}	
			else if ("".equalsIgnoreCase(element.getName()) && 
						"".equalsIgnoreCase(element.getAttributeValue(""))
					 && element.getValue() != null)
			{				
				addRule(element.getValue());
			}
			else if ("".equalsIgnoreCase(element.getName())
				&& a.a("").equalsIgnoreCase(element.getAttributeValue("")) 
				&& element.getValue() != null)
			{
				addForm(element.getValue());
			}
			else if ("".equalsIgnoreCase(element.getName()) 
				&& element.getAttributeValue("") != null &&
				element.getAttributeValue("").contains(a.a("")))
			{
				child = element.getChild("");
				nodes = child.getChildren(); 
				
				if (nodes != null && nodes.size() > 0) 
				{
					child = (Element) nodes.get(0);
					
					if (child != null
							&& "".equalsIgnoreCase(child.getName())) 
					{
						String reportName = child.getTextTrim();
						
						if (reportName != null && reportName.length() > 0)
							addReport(reportName);
					}
				}
			}
			
			// Recursion runs for every child whether or not it matched, so references nested at
			// any depth are found.
			processRule(element);
		}
	}
	
	private Element getRuleRootElement(String name) throws Exception
	{
		ResultSet rs = null;
		String xml = null;
		
		try 
		{	
			rs = db.getResultSetParameterized(
					a.a(""), name);
			
			if (!rs.next()) 
				return null;
			
			// The storage column type picks the decoding: binary types may hold gzip data, which
			// is uncompressed, or plain bytes decoded with Settings.CHARSET; any other type is
			// read as a string.
			switch (rs.getMetaData().getColumnType(1)) 
			{
				case Types.BLOB:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.LONGVARBINARY:
					byte[] byteArray = rs.getBytes(1);
					
					if (Functions.isGZipCompressed(byteArray))
						xml = Functions.uncompressing(byteArray);
					else
						xml = new String(rs.getBytes(1), Settings.CHARSET);
					
					break;
				default:
					xml = rs.getString(1);
					
					break;
			}
			
			if (xml != null && xml.trim().length() > 0) 
			{
				SAXBuilder builder = new SAXBuilder();
				// External general and parameter entities and external DTD loading are turned off,
				// so parsing uses only the stored text.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = builder.build(new ByteArrayInputStream(
						xml.trim().getBytes()));
				
				return doc.getRootElement();
			}
		}
		finally
		{	
			DBConnection.close(rs);	
		}
		
		return null;
	}
	
	private void generateDataTypes() throws Exception
	{					
		StringBuffer content = new StringBuffer();
				
		// The header carries Settings.CHARSET so the written file declares the same charset the
		// project uses elsewhere.
		content.append(a.a("")).
				append(Settings.CHARSET)
				.append(a.a(""));				
		
		content.append(a.a(""));
			
		ResultSet rs = null;
		
		try 
		{	
			rs = db.getResultSet(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));						
			
			// Each row becomes one record with four values read by column name and escaped through
			// check.
			while (rs.next()) 
			{		
				content.append(a.a(""));				
								
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				
				content.append(a.a(""));			
			}
		}
		finally
		{	
			DBConnection.close(rs);	
		}
				
		content.append(a.a(""));		
		
		// Written under the source path, and under the class path only when compiling.
		Functions.saveBytesToFile(content, src_path + a.a(""));
		
		if (compileFile)
			Functions.saveBytesToFile(content, class_path + a.a(""));		
	}
	
	private void generateDataDictionary() throws Exception
	{					
		// Same layout as generateDataTypes, but each row contributes five columns.
		StringBuffer content = new StringBuffer();
				
		content.append(a.a("")).
				append(Settings.CHARSET)
				.append(a.a(""));				
		
		content.append(a.a(""));
			
		ResultSet rs = null;
		
		try 
		{	
			rs = db.getResultSet(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));
			
			content.append(a.a(""));			
			
			while (rs.next()) 
			{		
				content.append(a.a(""));				
				
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				content.append(a.a("") + check(rs.getString(a.a(""))) + a.a(""));
				
				content.append(a.a(""));			
			}
		}
		finally
		{	
			DBConnection.close(rs);	
		}
				
		content.append(a.a(""));		
		
		Functions.saveBytesToFile(content, src_path + a.a(""));
		
		if (compileFile)
			Functions.saveBytesToFile(content, class_path + a.a(""));
		
	}
	
	/**
	 * A null column becomes an empty string; any other value is escaped with
	 * Functions.stringToXMLString.
	 */
	private String check(String value)
	{
		if (value == null)
			return "";
		else
			return Functions.stringToXMLString(value);
	}	
	
	private void generateMenu() throws Exception
	{		
		StringBuffer content = new StringBuffer();
				
		content.append(a.a("")).
			append(Settings.CHARSET).append(a.a(""));				
		
		content.append(a.a(""));
				
		generateMenu(content, sys.getMenus(), "  ");
		
		content.append(a.a(""));
        
		Functions.saveBytesToFile(content, src_path + a.a(""));
		
		if (compileFile)
			Functions.saveBytesToFile(content, class_path + a.a(""));		
	}
	
	/**
	 * Recursive: each nested level adds two spaces of indent, so a submenu of a submenu starts
	 * four spaces deeper than its top menu.
	 */
	private void generateMenu(StringBuffer content, List<WFRMenu> menus, String indent) throws Exception
	{
		WFRMenu menu;
				
		for (Iterator i = menus.iterator(); i.hasNext();)
		{
			menu = (WFRMenu)i.next();
						
			// Separators produce a single line and are not descended into.
			if (menu instanceof WFRMenuSeparator)
				content.append(indent + a.a(""));
			else
			{
				content.append(indent + a.a("")
					+ menu.getCode() + a.a(""));
				
				content.append(indent + "  " + a.a("")
					+ check(menu.getDescription()) + a.a(""));
			
				if (menu instanceof WFRMenuItem)
				{
					// A menu item with no form writes no form line; a report menu writes its
					// database code instead.
					if (((WFRMenuItem)menu).getForm() != null)
						content.append(indent + "  " + a.a("")
						+ ((WFRMenuItem)menu).getForm().getCodeStr() + a.a(""));
				}
				else if (menu instanceof WFRMenuReport)
					content.append(indent + "  " + a.a("")
						+ ((WFRMenuReport)menu).getDBCode() + a.a(""));
			
				generateMenu(content, menu.getSubMenus(), indent + "  ");
				
				content.append(indent + a.a(""));			
			}
		}
	}
	
	public String createJarFile(String packName) throws Exception
	{
		// The returned path is relative; every archive written here is placed under
		// WFRConfig.dir().
		String destPath = a.a("") 
			+ File.separatorChar + packName + a.a("");
	
		// We must cache all resources
		sys.getResources();		
		
		super.setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
		
		// Add all system source code files to jar.
		logger.debug("", "", a.a("") + 
			destPath + a.a(""));		
		
		// The first call, with false as its third argument, deletes any old file and opens a new
		// jar; later calls pass baseJar and append to it.
		JarOutputStream baseJar = createJarFileFromFolder(new File(WFRConfig.dir()
			+ File.separatorChar + destPath), new File(getSourcePath()), false, 
			true, a.a(""), true, null, false);
		
		// Add all class files to jar.
		if (compileFile)
		{
			logger.debug("", "", a.a(""));
			
			createJarFileFromFolder(new File(WFRConfig.dir()
					+ File.separatorChar	+ destPath), new File(getClassPath()), true, 
					true, a.a(""), true, baseJar, false);
		}
		
		// Adds the system's own folder, named after the lower-cased system code.
		createJarFileFromFolder(new File(WFRConfig.dir() 
			+ File.separatorChar + destPath), new File(WFRConfig.dir()
			+ File.separatorChar + "" + File.separatorChar + a.a("")
			+ sys.getCode().toLowerCase()), true, true, "", true, baseJar, false);
		
		super.setPercent(95);
		super.setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
				
		// Copy images.
		logger.debug("", "", a.a(""));
		
		createJarFileFromFolder(new File(WFRConfig.dir()
				+ File.separatorChar + destPath), createTmpImages(), true, false, 
				"", true, baseJar, false);
		
		super.setPercent(97);
		
		// Copy the system metadata.
		String systemsMetadataFolder = WFRConfig.systemsDir() + a.a("") +
			WFRLoader.getWFREFile(sys.getCode()).getName() + a.a("");
		
		// Metadata is added only when its folder exists; here the destination is destPath without
		// WFRConfig.dir() in front.
		if (new File(systemsMetadataFolder).exists())
			createJarFileFromFolder(new File(destPath), new File(systemsMetadataFolder), 
				true, true, a.a("") + WFRLoader.getWFREFile(
					sys.getCode()).getName(), true, baseJar, false);
		
		File potentialsFile = new File(WFRConfig.dir() + a.a("") + 
				sys.getCode() + a.a(""));
		
		if (potentialsFile.exists())
			addJarEntry(baseJar, potentialsFile, potentialsFile.getParentFile(),
				true, "");
		
		super.setPercentMessage(ExceptionMessage.INFO_FINALIZING);			
		
		// Exactly one path closes the jar: the report call passes true as its last argument,
		// otherwise baseJar.close() runs.
		if (generateReports)
		{
			super.setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
			
			// Copy reports.
			logger.debug("", "", a.a(""));
	
			createJarFileFromFolder(new File(WFRConfig.dir()
					+ File.separatorChar + destPath), createTmpReportsFiles(), 
					true, false, "", true, baseJar, true);
		}
		else
			baseJar.close();
				
		super.setPercent(100);
				
		logger.debug("", "", a.a(""));
		
		return destPath;
	}
	
	public String createWarFile(String destPath, List<String> systemCodes, 
		boolean copyLocal, String instance, String packName) throws Exception
		{
			List children;
			List<Element>allChildren;
			
			Element systemElement;
			Element element;
			Iterator i;	
			Document doc;
		
			// We must cache all resources.
			sys.getResources();		
			
			super.setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
									
			// These fixed paths under WFRConfig.dir() are left out of the copy of the application
			// folder below.
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));					
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));					
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));					
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));					
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));			
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));			
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a("")));			
			jarIgnoredPaths.add(new File(WFRConfig.dir() + a.a(""))); 
					
			doc = Functions.parseXML(
					WFRConfig.dir() + a.a(""), null, false);
			
			allChildren = doc.getRootElement().getChildren(
				a.a(""));
			
			// For each system element whose code attribute is in systemCodes, every child's text
			// names a further path under WFRConfig.dir() to leave out.
			for (i = allChildren.iterator(); i.hasNext();)
			{
				systemElement = (Element)i.next();
				
				if (systemCodes.contains(systemElement.getAttributeValue(a.a(""))))
				{
					children = systemElement.getChildren(a.a(""));
					
					for (Iterator j = children.iterator(); j.hasNext();)
					{
						element = (Element)j.next();
						
						jarIgnoredPaths.add(new File(WFRConfig.dir() 
							+ a.a("") + element.getTextTrim()));
					}
				}
			}
							
			jarIgnoredPaths.trimToSize();			
						
			// Add the application folder to jar.
			logger.debug("", "", a.a("") + 
				destPath + a.a(""));				
						
			// Copies the whole application folder into a new archive, minus the ignored paths,
			// which are cleared right after so later calls add their folders in full.
			JarOutputStream baseJar = createJarFileFromFolder(new File(destPath),
				new File(WFRConfig.dir()),
				false, false, "", true, null, false);		
			
			jarIgnoredPaths.clear();
			
			// Add all class files to jar.			
			logger.debug("", "", a.a(""));
			
			createJarFileFromFolder(new File(destPath), new File(getClassPath()),
					true, true, a.a(""), true, baseJar,	false);
			
			createJarFileFromFolder(new File(destPath),
				new File(WFRConfig.dir() + File.separatorChar
				+ "" + File.separatorChar + a.a("") + sys.getCode()
				.toLowerCase()),	true, true, "", true, baseJar, false);
			
			super.setPercent(95);
		
			super.setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
			
			// Copy images.
			logger.debug("", "", a.a(""));
					
			createJarFileFromFolder(new File(destPath),createTmpImages(), true, 
					false, "", true, baseJar, false);
			
			super.setPercent(97);
			
			if (generateReports)
			{
				super.setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
					
				// Copy reports.
				logger.debug("", "", a.a(""));
		
				createJarFileFromFolder(new File(destPath), createTmpReportsFiles(), 
						true, false, "", true, baseJar, false);
			}
			
			File potentialsFile = new File(WFRConfig.dir() + 
				a.a("") + sys.getCode() + a.a(""));
			
			File webrunPropsFile = new File(WFRConfig.dir() + a.a(""));
			
			// The properties file is always added, the potentials file only when it exists.
			addJarEntry(baseJar, webrunPropsFile, webrunPropsFile.getParentFile(),
				true, "");
			
			if (potentialsFile.exists())
			{
				addJarEntry(baseJar, potentialsFile, potentialsFile.getParentFile(),
					true, "");
			}
			
			super.setPercentMessage(ExceptionMessage.INFO_ADDING_LOCAL_ENVIRONMENT);
			
			// Copy local environment folders.
			logger.debug("", "", a.a(""));
			
			// With copyLocal, config and reports folders are added, and the system's WFREFile is
			// rewritten with the real code and an empty instance before being packed; the final
			// call closes the jar, otherwise baseJar.close() does.
			if (copyLocal)
			{
				jarIgnoredPaths.add(new File(WFRConfig.configDir()
					+ a.a("")));
				
				jarIgnoredPaths.add(new File(WFRConfig.configDir()
					+ a.a("")));
				
				createJarFileFromFolder(new File(destPath), new File(WFRConfig.configDir()),
					true, true, a.a(""), true, baseJar, false);
				
				createJarFileFromFolder(new File(destPath), new File(WFRConfig.reportsDir()),
					true, true, a.a(""), false, baseJar, false);
				
				// Copy systems metadata.
				String systemsMetadataFolder = WFRConfig.systemsDir() 
					+ a.a("") +
					WFRLoader.getWFREFile(packName).getName() + a.a("");
							
				if (new File(systemsMetadataFolder).exists())
					createJarFileFromFolder(new File(destPath), new File(systemsMetadataFolder), true, true, 
						a.a("") + WFRLoader.getWFREFile(
						packName).getName(), true, baseJar, false);
				
				WFREFile wfre = new WFREFile(new File(WFRConfig.dir()
						+ a.a("") + instance + a.a("")
						+ WFRLoader.getWFREFile(packName).getFile()));
				
				wfre.setCode(sys.getRealCode());
				wfre.setInstance("");
				
				wfre.save();
				
				createJarFileFromFolder(new File(destPath), new File(WFRConfig.dir()
						+ a.a("") + instance + a.a("")
						+ WFRLoader.getWFREFile(packName).getFile()), true, false, 
						a.a(""), true, baseJar, true);
						
				jarIgnoredPaths.clear();
			}
			else
				baseJar.close();
			
			super.setPercentMessage(ExceptionMessage.INFO_FINALIZING);
			
			super.setPercent(100);
						
			logger.debug("", "", a.a(""));
			
			return destPath;
		}
	
	/**
	 * Runs the whole generation; later steps depend on earlier ones, since rules are collected
	 * from the forms and forms are generated before rules are compiled.
	 */
	@Override
	public void generate() throws Exception 
	{
		// We must cache all resources.
		sys.getResources();

		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), sys.getRealCode());

		super.setPercent(10);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_PROPERTIES);		
		
		generateProperties();
		
		super.setPercent(15);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_TYPES);		
		
		generateDataTypes();
		
		super.setPercent(20);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_DICTIONARY);		
		
		generateDataDictionary();
		
		super.setPercent(30);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_ACTIONS);		
		
		generateActions();
		
		super.setPercent(40);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_MENU);				
		
		generateMenu();
				
		super.setPercent(43);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_I18N_FILE);

		generateTranslations();
		
		/* Load forms */
		super.setPercent(45);
		super.setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_FORMS);		
		
		// Copied into a new list so that the loop iterates over a stable snapshot of the system's
		// forms.
		List<WFRForm>systemForms = new ArrayList<WFRForm>();
		systemForms.addAll(sys.getForms().values());
		
		WFRForm form;
		float scale = 0;		
		
		for (Iterator i = systemForms.iterator(); i.hasNext();)
		{
			form = (WFRForm)i.next();
			scale += 1;
												
			addForm(form);
			
			// Progress moves from 45 to 55; with 4 forms, after the third scale is 3 and 3/4*10 =
			// 7.5 rounds to 8, giving 53.
			super.setPercent(45 + Math.round(scale/systemForms.size() * 10));
		}
		
		super.setPercent(55);
		super.setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS);
		
		/* Generate and compile java functions. */
		try 
		{
			// Failures while setting or compiling the Java functions are logged and generation
			// continues.
			sys.getFlowMethodsManager().setWebrunFunctions(db);
			
			String path = sys.getFlowMethodsManager().compileJavaFunctions(false);
					
			logger.debug("", "", a.a("") + path);
					
			if (compileFile)
				Functions.compileFile(path, "", destination);
		}
		catch (Exception e)
		{		
			logger.error("", "", e.getMessage(), e);
		}
		
		super.setPercent(60);
		super.setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_BUSINESS_RULES);
		
		// Either every rule is loaded, or only those reachable from the system, its fields, forms,
		// the task table and the web and external flows.
		if (generateAllRules)
			generateAllRules();		
		else
		{			
			generateRuleDependenceList();
			addTaskRules();
			addWebAndExternalFlows();
		}
		
		super.setPercent(65);
		super.setPercentMessage(ExceptionMessage.INFO_GENERATING_FORMS);				
		
		// Generate and compile system forms code (.java and .class).
		generateForms();		

		super.setPercent(70);	
		super.setPercentMessage(ExceptionMessage.INFO_COMPILING_BUSINESS_RULES);	

		scale = 0;		
		
		for (Iterator i = rules.iterator(); i.hasNext();)
		{
			String rule = (String)i.next();
			
			try 
			{
				// Rules handled by the JS manager get no Java source; errors in one rule are
				// logged and the loop moves on.
				if (!sys.getJSManager().isJSRule(rule))
				{
					String path = sys.getRuleManager().createSourceFile(db, rule);
		
					logger.debug("", "", a.a("") + path);
		
					if (compileFile)				
						Functions.compileFile(path, rule, destination);
				}	
			}
			catch (Exception e)
			{			
				logger.error("", "", e.getMessage(), e);
			}
			
			scale += 1;			
			// Progress moves from 70 to 80 in proportion to the rules processed.
			super.setPercent(70 + Math.round(scale/rules.size() * 10));
		}
		
		super.setPercent(80);		
	}
	
	private void generateForms() throws Exception
	{
		WFRForm form;
		StringBuffer formsClasses = new StringBuffer();
		StringBuffer allowedClasses = new StringBuffer();
		float scale = 0;
		
		// The first pass only logs the form descriptions; generation happens in the second pass.
		for (Iterator i = forms.iterator(); i.hasNext();)
		{				
			form = (WFRForm)i.next();
			logger.debug("", "", a.a("") + form.getDescription());
		}
		
		for (Iterator i = forms.iterator(); i.hasNext();)
		{				
			form = (WFRForm)i.next();
			scale++;
			
			// Each form gets its own generator with this instance as parent and the same compile,
			// report and all-rules flags; its class and package names feed two text buffers.
			FormCodeGenerator fcg = new FormCodeGenerator(this, db, form);
			fcg.start(compileFile, generateReports, generateAllRules);
			
			formsClasses.append(a.a("") +
				form.getDescription() + a.a(""));				

			formsClasses.append(a.a("") +
				fcg.getClassName() + a.a(""));
						
			allowedClasses.append(a.a("") 
				+ fcg.getPackageName() + a.a("")
				+ fcg.getClassName()	+ a.a(""));
			
			super.setPercent(65 + Math.round(scale/forms.size() * 5));
		}
		
		// The accumulated texts become two literal fields of the generated class.
		setLiteralField(a.a(""), formsClasses.toString());
		setLiteralField(a.a(""), allowedClasses.toString());
	}	
	
	private void generateTranslations() throws Exception
	{	
		sys.getApplicationResources().generateTranslationsFile(getDestination(), db);
	}
	
	private File createTmpImages() throws Exception
	{
		ResultSet rs = null;		
		File tmpImagesFolder;
		
		// A random GUID keeps each temporary image folder separate from earlier runs.
		String code = new RandomGUID().toString();
		
		tmpImagesFolder = new File(WFRConfig.dir() 
			+ a.a("") + code);
		
		tmpImagesFolder.mkdirs();
		
		// Copy original non system images to temporary folder.
		File[] images = new File(WFRConfig.dir() + a.a("")
			+ WFRImage.getImageFolder(sys.getCode())).listFiles();
		
		// listFiles returns null when the image folder is missing, in which case only gallery
		// images are written.
		if (images != null)
		{
			for (File image : images)
			{				
				Functions.copyFileTo(image,	new File(WFRConfig.dir() 
					+ a.a("") + code + a.a("")
					+ WFRImage.getImageFolder(sys.getCode()) + 
					a.a("") + image.getName()));				
			}
		}
		
		/* Copy all galery images */
		try 
		{	
			rs = db.getResultSetParameterized(
					a.a(""),
					sys.getRealCode());	

			String imageName;
					
			while (rs.next())					
			{		
				imageName = rs.getString(a.a(""));
			
				Functions.writeImageFromGalery(db, imageName, 
					new File(WFRConfig.dir()
					+ a.a("") + code + a.a("")
					+ WFRImage.getImagePath(sys.getCode(), imageName)));
			}
		}
		finally
		{	
			DBConnection.close(rs);	
		}
		
		return tmpImagesFolder;
	}
	
	/**
	 * Reports for the system are queried and added to the reports list, then each collected code
	 * is written to a temporary folder under a path built from the lower-cased system code.
	 */
	private File createTmpReportsFiles() throws Exception
	{
		ResultSet rs = null;		
		File tmpReportsFolder;		
		RandomGUID guid = new RandomGUID();
		String code = guid.toString(), subReportCode, reportName, path, xml;
		StringBuffer summary = new StringBuffer();
		
		tmpReportsFolder = new File(WFRConfig.dir() + 
			File.separatorChar + a.a("") +
			File.separatorChar + code);			
		
		path = WFRConfig.dir() + File.separatorChar + a.a("")
			+ File.separatorChar + code + 
			File.separatorChar + a.a("") +
			File.separatorChar + a.a("") + sys.getCode().toLowerCase() +
			File.separatorChar;
		
		tmpReportsFolder.mkdirs();
						
		try 
		{	
			rs = db.getResultSetParameterized(
					a.a(""),
				sys.getRealCode());					
				
			while (rs.next())					
				addReport(rs.getString(a.a("")));
		}
		finally
		{	
			DBConnection.close(rs);	
		}
		
		for (Iterator i = reports.iterator(); i.hasNext();)
		{
			subReportCode = (String)i.next();

			try 
			{	
				// A code that is not numeric makes parseInt throw; the exception is logged and the
				// loop continues with the next report.
				rs = db.getResultSetParameterized(					
						a.a(""),
					Integer.parseInt(subReportCode));					
					
				if (rs.next())					
				{
					reportName = rs.getString(a.a("")) + a.a("");
														
					summary.append(rs.getString(a.a("")) 
						+ "" + rs.getString(a.a("")) + "\n");
					
					summary.append(rs.getString(a.a("")) 
						+ "" + rs.getString(a.a("")) + "\n");
					
					// Only reports with non-empty XML produce a file, but the summary lines are
					// written for every row found.
					if ((xml = rs.getString(a.a(""))) != null && xml.length() > 0)					
						Functions.saveBytesToFile(xml.getBytes(), path + reportName);						
				}
			}
			catch (Exception e)
			{
				logger.error(e);				
			}
			finally
			{	
				DBConnection.close(rs);	
			}			
		}
							
		// The summary file is written only when at least one report row was found.
		if (summary.length() > 0)
		{						
			Functions.saveBytesToFile(summary, path + a.a(""));
		}
						
		return tmpReportsFolder;
	}
	
	@Override
	protected void finalize() throws Exception
	{
		// Closes the connection opened in the constructor when the object is finalized.
		db.closeConnection();
	}
	
	private JarOutputStream createJarFileFromFolder(File inputFolder, File exportTo,
		boolean appendOrCopy, boolean filterSystemId, String rootFolderName, boolean useParent,
		JarOutputStream inputStream, boolean terminateJar) throws Exception
	{
		List<File>exportToList = new ArrayList<File>(1);
		exportToList.add(exportTo);
		
		return createJarFileFromFolder(inputFolder, exportToList, appendOrCopy,
			filterSystemId, rootFolderName, useParent, inputStream, terminateJar);
	}
	
	/**
	 * The first argument is the archive file to write; the list holds the folders or files to
	 * pack. Returns null without creating anything when none of the list's entries exist.
	 */
	private JarOutputStream createJarFileFromFolder(File inputFolder,
			List<File>exportToList, boolean copyAll, boolean localEnv, String rootFolderName, 
			boolean recursive, JarOutputStream outJar, boolean closeJarFile) throws Exception 
	{
		FileOutputStream out = null;
		JarOutputStream fileOut = outJar;
		boolean exists = false;
		File folder_;
		
		for (File exportTo : exportToList)
		{
			if (exportTo.exists())
			{
				exists = true;
				break;
			}
		}			
		
		//There's not need create a jar if there's no files to put into it!
		if (!exists)
			return null;
		else
			inputFolder.getParentFile().mkdirs();		
		
		// With copyAll false any old file is deleted and a new jar is opened at compression level
		// 9; with copyAll true the passed stream is reused.
		if (!copyAll)
			inputFolder.delete(); // remove o arquivo antigo
	
		if (!copyAll)
		{
			/*
			 * Creates the FileOutputStream to write the JAR instance.
			 */
			out = new FileOutputStream(inputFolder);
			
			/*
			 * Creates the JarOutputStream from the previous FileOutputStream.
			 */
			fileOut = new JarOutputStream(out);
			fileOut.setLevel(9); // Define o nível de compressão.
		}
		
		if (fileOut == null)
			return null;
		else
		{
			for (File exportTo : exportToList)
			{
				folder_ = exportTo;
				
				// For a single file, its parent folder serves as the root, so the entry name is
				// just the file name.
				if (folder_.isFile())
					folder_ = folder_.getParentFile();
				
				processFile(fileOut, exportTo, folder_, useParentOrLocalEnv(localEnv),
						rootFolderName, recursive, true);
			}
		}
	
		if (closeJarFile)
		{
			fileOut.close();
		}	
		
		return fileOut;
	}
	
	private boolean useParentOrLocalEnv(boolean localEnv)
	{
		return localEnv;
	}
	
	private void processFile(JarOutputStream fileOut,
			File folder, File root, boolean localEnv, String rootFolderName,
			boolean recursive, boolean mainFile) throws Exception {
		int i = 0;
		
			// A directory is listed when recursive is true or it is the top folder; with recursive
			// false only the top folder's direct files are added, because child folders are passed
			// with mainFile false.
			if (folder.isDirectory()) 
			{
				if ((recursive) || (mainFile)) 
				{
					File fileEntry[] = folder.listFiles();
		
					for (i = 0; i < fileEntry.length; i++)
						processFile(fileOut, fileEntry[i], root,	localEnv,
							rootFolderName, recursive, false);
				}
			} 
			else
				addJarEntry(fileOut, folder, root, localEnv, rootFolderName);			
	}
		
	private void addJarEntry(JarOutputStream fileOut, File folder, File root,
		boolean localEnv, String rootFolderName) throws Exception
	{
		String str, temp;
		int bufSize = 1024 * 10, len;
		JarEntry jarEntry;
		FileInputStream fileInput;
		
		for (File ignoreFolders : jarIgnoredPaths)
		{				
			str = ignoreFolders.getAbsolutePath();
			
			// A directory path gets a trailing separator, so an ignored folder named lib does not
			// also exclude a sibling such as lib2.
			if (!ignoreFolders.isFile())
				str += File.separator;
			
			if (folder.getAbsolutePath().startsWith(str))
				return;
		}
		
		// Source.
		if (localEnv)
			temp = root.getParentFile().getAbsolutePath();
		else
			temp = root.getAbsolutePath();

		if (!temp.endsWith(String.valueOf(File.separatorChar)))
			temp += File.separatorChar;

		// Target.
		str = folder.getAbsolutePath().replace(temp, "");

		if ((rootFolderName.length() > 0)
			&& ((!rootFolderName.endsWith(a.a(""))) || (!rootFolderName
			.endsWith(a.a("")))))
				str = rootFolderName + a.a("") + str;
		else
			str = rootFolderName + str;
		
		// Add to jar file.
		jarEntry = new JarEntry(str.replace('\\', '/'));
		
		fileOut.putNextEntry(jarEntry);
		
		fileInput = new FileInputStream(folder);

		byte[] buf = new byte[bufSize];
		
		// Copies the file in 10 KB chunks until read returns no more bytes.
		while ((len = fileInput.read(buf, 0, buf.length)) > 0)
			fileOut.write(buf, 0, len);

		fileInput.close();
	}
	
	/**
	 * Generate all rules.
	 * @throws Exception
	 */
	private void generateAllRules() throws Exception
	{
		// Every row's first column is passed to addRule, which still skips duplicates and
		// definitions with no root element.
		ResultSet rs = null;		
		
		try 
		{	
			rs = db.getResultSet(a.a(""));	
						
			while (rs.next())	
				addRule(rs.getString(1));
		}
		finally
		{	
			DBConnection.close(rs);	
		}
	}		
	
	public String getSystemName(){
		return sys.getDescription();
	}	
}
