/*
 * Renders a data grid bound to another form and writes its client-side script to the output
 * writer. getCreationForm lazily builds an HTMLForm for the form referenced by the component.
 * selectColumns, which runs once per instance, decides which of that form's elements become
 * columns. The grid implements HTMLNavigationShow and passes itself to its HTMLNavigation;
 * showResultsTop writes the header, showResult writes each record and showResultsDown writes the
 * trailer and conditional row colours computed from the values gathered in gridValues. Searches,
 * edits, deletes and posts reposition the form's result set and then re-render, recursively, any
 * grid whose master grid is this one.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleManager;
import wfr.rules.WFRRuleType;
import wfr.sys.Criteria;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.WFRConfig;

public class HTMLGrid extends HTMLElement implements HTMLNavigationShow
{
	/**
	 * Built lazily by getCreationForm, or rebuilt with filters by searchResults; refresh sets it
	 * to null so that the next getCreationForm creates a new one.
	 */
	private HTMLForm htmlForm;
	/**
	 * Accumulated height of the shown columns: each adds its height plus 15 in showResultsTop.
	 * showResultsDown resets it to 75.
	 */
	private int			th;
	/**
	 * Form named by CODIGO_FORM, loaded from the system in both getCreationForm and searchResults.
	 */
	private WFRForm   form;
	/**
	 * When true, searchResults skips the master-grid filter; filter() and setForFilter set it.
	 */
	private boolean   forFilter;


	private static final long serialVersionUID = 3798227923424193635L;
	/**
	 * Derived in showResultsDown from the form's scroll-bar property and then printed.
	 */
	private boolean	      resizable;
	/**
	 * All form elements, after the user's grid-field settings are applied outside development
	 * mode. Values are gathered for each of them, even those not shown as columns.
	 */
	private List<HTMLElement> formElements;
	/**
	 * Starts true; searchResults, refreshPage and innerHTML clear it so that navigateResults does
	 * not refresh dependent grids a second time.
	 */
	private boolean	      forNavigation;
	/**
	 * Column keys listed one per line in COLUNAS, used for read-only grids; an empty list admits
	 * every allowed element.
	 */
	private List<String>	showColumns;
	/**
	 * Running string of shown column codes with separators, rebuilt in showResultsTop.
	 */
	private String		row;
	/**
	 * Elements shown as columns, a subset of formElements.
	 */
	private List<HTMLElement>	gridElements;
	/**
	 * Set by showResult once at least one visible cell has been written; reported in
	 * showResultsDown.
	 */
	private boolean	      hasData;
	/**
	 * Component named by the first name part of GRID_PAI; null when that property is blank.
	 */
	private WFRComponent	masterGridComponent;
	/**
	 * Keys of the shown columns in display order; the colour painters use their positions as
	 * column indexes.
	 */
	private List<String>	showFormColumns;
	private HTMLNavigation	nav;
	/**
	 * Number of showResult calls; each gridValues list is expected to hold this many entries.
	 */
	private int		rows		= 0;
	private int		columns	= 0;
	/**
	 * Component type codes that may become grid columns; also passed to the HTMLForm so that it
	 * creates only these types.
	 */
	public static List<Character> ALLOWED_COMPONENTS;

	static
	{
		ALLOWED_COMPONENTS = new ArrayList<Character>();
		
		
		
		
		ALLOWED_COMPONENTS.add('E');
		ALLOWED_COMPONENTS.add('C');
		ALLOWED_COMPONENTS.add('H');
		ALLOWED_COMPONENTS.add('K');
		ALLOWED_COMPONENTS.add('M');
		ALLOWED_COMPONENTS.add('Z');
		ALLOWED_COMPONENTS.add('I');
	
		ALLOWED_COMPONENTS.add('B');
	
	}

	/**
	 * Guards selectColumns so that its work and its session writes happen once per instance.
	 */
	private boolean	      selected;
	/**
	 * Rows written so far; a row separator is printed before every row except the first.
	 */
	private int		ci;
	/**
	 * Filter parts of GRID_PAI joined with a separator, evaluated against the master's current
	 * record in searchResults.
	 */
	private String	      masterGridFilter;
	private StringBuilder	cellColors;
	/**
	 * When true, navigateResults and designJsInit skip the grid's structural output and only data
	 * is rewritten, and showResultsDown adds focus and navigation state.
	 */
	private boolean	      forInner;
	/**
	 * When true, searchResults filters by the master's current record instead of moving to the
	 * first record of its page; set by refreshDependentsGrid(true).
	 */
	private boolean		masterOnCurrent;
	private boolean       notFocusGrid;
	/**
	 * Conditional-colour rules parsed from COR_CONDICIONAL, built in the constructor once the
	 * component is set.
	 */
	private ConditionalColor ccolor;

	public boolean isMasterOnCurrent()
	{
		return masterOnCurrent;
	}

	/**
	 * Row number of the last record written by showResult; postUpdates returns the cursor there
	 * after a reload.
	 */
	private int	lastGridRowNo;
	private boolean	editable;
	/**
	 * True when PARAMETROS is non-blank; gates setValue, caching during insert and part of the
	 * innerHTML condition.
	 */
	private boolean	hasParams;
	/**
	 * Set when searchResults found the master's result set; showResultsDown then emits a
	 * master-link marker unless masterOnCurrent.
	 */
	private boolean	filteredByMaster;


	/**
	 * Column key to one Variant per written row, in row order; it is filled by showResult and read
	 * by both colour painters.
	 */
	private Map<String, List<Variant>>	gridValues;
	private int tw;

	/**
	 * Sets the defaults, then takes the page size from configuration unless PAGINACAO overrides
	 * it, creates the navigation (type 3) and colour rules, and resolves the master grid from
	 * GRID_PAI.
	 */
	public HTMLGrid(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception
	{
		super(htmli, data, sys, component, rs, out);
		
		ci = 0;
		tw = 0;
		th = 0;
		hasData = false;
		forInner = false;
		forFilter = false;
		forNavigation = true;
		notFocusGrid = true;
		hasParams = true;
		selected = false;
		editable = false;
		resizable = false;
		masterGridFilter = "";
		filteredByMaster = false;
		masterOnCurrent = false;
		row = "";

		cellColors = new StringBuilder();

		lastGridRowNo = 0;
		// Must be computed before nav is created and before any search, because innerHTML and
		// setValue depend on it.
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;

		int pageSize = WFRConfig.config().getInt(a.a(""), a.a(""));
		if (component.getProperty(ComponentProperty.PAGINACAO).length() > 0 && !component.getProperty(ComponentProperty.PAGINACAO).equals(""))
			pageSize = Integer.parseInt(component.getProperty(ComponentProperty.PAGINACAO));

		// The navigation receives this grid as its display target, so it shares the grid's
		// component, data and writer.
		nav = new HTMLNavigation(htmli, this, pageSize, data, sys, component, rs, a.a(""), out);
		nav.setNavigationType(3);
		ccolor = new ConditionalColor();
		editable = component.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("") == 0;
		// GRID_PAI entries are split, and each entry is split again. The first name part found
		// names the master grid, and each second part is appended to masterGridFilter. With
		// entries (Master, f1) and (Other, f2), gridBase is Master and the filter is f1, a
		// separator, then f2.
		if (component.getProperty(ComponentProperty.GRID_PAI).length() > 0 && !forFilter)
		{
			String gridBase = "";
			masterGridFilter = "";
			String[] gridSplit = component.getProperty(ComponentProperty.GRID_PAI).split(a.a(""));
			// When the first split yields nothing, the whole property is treated as a single
			// entry.
			if (gridSplit.length == 0)
				gridSplit = new String[] { component.getProperty(ComponentProperty.GRID_PAI) };
			for (int i = 0; i < gridSplit.length; i++)
			{
				String[] divisaoFiltro = gridSplit[i].split("");
				if (divisaoFiltro.length > 0)
				{
					if (gridBase.length() == 0)
						gridBase = divisaoFiltro[0].trim();
					if (divisaoFiltro.length > 1)
					{
						if (masterGridFilter.length() > 0)
							masterGridFilter += a.a("");
						masterGridFilter += divisaoFiltro[1].trim();
					}
				}
			}
			// Resolved by name within the same form; an unknown name leaves the master null, which
			// disables master filtering.
			masterGridComponent = component.getForm().getComponentByName(gridBase);
		}

	}

	@Override
	public void error() throws Exception
	{
		// The form may not exist yet, so it is created before the error is passed to it.
		getCreationForm();
		htmlForm.error();
	}

	public boolean isEditable()
	{
		return editable;
	}

	@Override
	protected void setZIndexJS()
	{

	}

	@Override
	public void designJsObject() throws Exception
	{
		// A full search, which also writes the grid through navigateResults, runs before the
		// object flags are printed.
		searchResults(null, null, null, false, false);
		boolean advancedMode = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		out.println(a.a("") + component.getCode() + a.a("") + advancedMode + a.a(""));
		// In permission-editing access the grid's description is emitted as well.
		if (htmli.getAccess() == AccessType.PERMISSION)
			out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(component.getDescription()) + a.a(""));
	}

	/************************************************************************************************************/

	@Override
	public void post(boolean sendingMail, boolean afterCancelUpdate, int queuePosition, WFRForm sourceForm) throws Exception
	{
		// Pending changes held in a cached result set are written through the data connection;
		// non-cached sets need nothing here.
		includeMode = false;
		getCreationForm();

		CachedResultSet rs;
		if ((rs = htmlForm.getResultSet()) != null && rs.isCached())
			rs.applyCachedUpdates(data.connection(), out);
	}

	/************************************************************************************************************/
	@Override
	public void setPrintWriter(PrintWriter out)
	{
		// Keeps the navigation writing to the same stream when innerHTML or navigateResults swap
		// in an InnerPrintWriter.
		super.setPrintWriter(out);
		nav.setPrintWriter(out);
	}

	private void designGridEvents() throws Exception
	{
		// Registers seven grid events with the form's rule handler; only the last passes a
		// selected-interval argument.
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), "");
		designGridEvent(a.a(""), a.a(""));
	}

	public boolean isForFilter()
	{
		return forFilter;
	}

	/************************************************************************************************************/

	@Override
	public void end() throws Exception
	{
		// Cached updates are discarded before the form ends. The form's result set is closed
		// afterwards, and only if it was cached.
		getCreationForm();
		CachedResultSet rs = htmlForm.getResultSet();
		boolean cached = false;
		if (rs != null && rs.isCached())
		{
			rs.cleanCachedUpdates();
			cached = true;
		}

		htmlForm.end();
		if (cached)
			data.closeFormResultSet(htmlForm.getWFRForm().getCodeStr(), null);
	}

	/************************************************************************************************************/

	public void getRow(int rowNumber) throws Exception
	{
		// Moves the form to rowNumber and prints that row's shown values as an array.
		getCreationForm();
		absolute(htmlForm, rowNumber);
		selectColumns();
		out.println(a.a("") + component.getCode() + a.a("") + getRowArray() + a.a(""));
	}

	private void checkNavigation()
	{
		// Prints four flags, each the negation of nav.first(), previous(), next() and last(), for
		// the client to enable or disable its buttons.
		out.println(a.a("") + component.getCode() + a.a("") + !nav.first() + a.a("") + !nav.previous() + a.a("") + !nav.next() + a.a("") + !nav.last() + a.a(""));
	}

	public void cancelUpdates() throws Exception
	{
		getCreationForm();
		// startModify has to precede cancelUpdates on the form.
		htmlForm.startModify();
		htmlForm.cancelUpdates();
	}

	public void showResultsTop() throws Exception
	{
		
		
		// Columns must be chosen first because formElements and gridElements are read below.
		selectColumns();
		boolean first = false;

		
		// Reset for each header, so the colour painters see only the rows written after this call.
		gridValues = new LinkedHashMap<>();
		showFormColumns = new ArrayList<>();
		
		StringBuilder columnNames = new StringBuilder();
		columnNames.append(a.a("")).append(component.getCode()).append(a.a(""));
		StringBuilder columnWidths = new StringBuilder();
		columnWidths.append(a.a("")).append(component.getCode()).append(a.a(""));
		StringBuilder columnCodes = new StringBuilder();
		columnCodes.append(a.a("")).append(component.getCode()).append(a.a(""));
		row = "";
		
		Iterator<HTMLElement> jel = formElements.iterator();
		while(jel.hasNext()) {
			
			
			HTMLElement el = jel.next();
			
			// The key is the component's fields joined by a separator, falling back to its
			// description when it has no fields. For example, fields ID and NAME give ID,
			// separator, NAME. showResult and nonEditableGridElem derive keys the same way, so the
			// lookups match.
			String key = "";
			for(String fld: el.getComponent().getFields()) {
				if(key.length() > 0)
					key = key.concat(a.a("")).concat(fld);
				else
					key = fld;
			}
			
			if(key == null || key.trim().length() == 0)
				key = el.getComponent().getProperty(ComponentProperty.DESCRICAO);
			
			
			// Only non-blank keys get a value list. Two elements with the same key share one
			// entry, and the later put replaces the list.
			if(key != null && key.trim().length() > 0) {
				gridValues.put(key, new LinkedList<Variant>());
								
			}
			
		
			// Size counters, showFormColumns and header text are produced only for shown columns.
			if (gridElements.contains(el))
			{
		
				if (showElement(el))
				{
					// tw grows only when an element is wider than the current total, and becomes
					// its grid width plus 52. A grid width of 100 gives 152.
					if (el.getWidth() > tw)
						tw = el.getGridWidth() + 22 + 15 + 15;
					th += el.getHeight() + 15;
				}
				if (showElement(el))
				{
					
					
					String st = "";
					for(String fld: el.getComponent().getFields()) {
						if(st.length() > 0)
							st = st.concat(a.a("")).concat(fld);
						else
							st = fld;
					}
					
					if(st == null || st.trim().length() == 0)
						st = el.getComponent().getProperty(ComponentProperty.DESCRICAO);
					
					showFormColumns.add(st);
					
					columns++;
					// first means a column has already been written, so every column except the
					// first is preceded by separators in all four outputs.
					if (first) 
					{
						columnNames.append(a.a(""));
						columnWidths.append(a.a(""));
						columnCodes.append(a.a(""));
						row += a.a("");
					}
					first = true;
					// The header text is the column description translated with the application
					// resources and escaped for script output.
					String v = Functions.stringToJs(Functions.translate(el.getComponent().getProperty(ComponentProperty.DESCRICAO), component.getForm(), form.getSystem().getApplicationResources()), true);
					columnNames.append(a.a("")).append(v).append(a.a(""));
					columnWidths.append(el.getGridWidth());
					columnCodes.append(el.getComponent().getCodeStr());
					row += el.getComponent().getCode() + a.a("");
				}
			}
		}
		columnNames.append(a.a(""));
		columnWidths.append(a.a(""));
		columnCodes.append(a.a(""));
		row += a.a("");
		out.println(columnNames);
		out.println(columnWidths);
		out.println(columnCodes);
		// Reports the form result set's current row number to the client.
		out.println(a.a("") + component.getCode() + a.a("") + htmlForm.getResultSet().getRow() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a(""));
	}

	public List<HTMLElement> getSelectedElements() throws Exception
	{
		// Columns are chosen first; then only elements passing showElement are returned, in
		// gridElements order.
		selectColumns();
		List<HTMLElement> el = new ArrayList<HTMLElement>(gridElements.size());
		Iterator<HTMLElement> ael = gridElements.iterator();
		while (ael.hasNext())
		{
			HTMLElement gr = ael.next();
			if (showElement(gr))
				el.add(gr);
		}
		return el;
	}

	public String getRowArray() throws Exception
	{
		// Builds the current record's shown values as an array. Row index -1 tells
		// getGridShowValue to use the current row, while showResult passes its row number. colgrid
		// counts shown columns from 0.
		StringBuffer sb = new StringBuffer();
		sb.append("");
		boolean first = false;
		int colgrid = -1;
		Iterator<HTMLElement> ael = gridElements.iterator();
		while (ael.hasNext())
		{
			HTMLElement gr = ael.next();
			if (showElement(gr))
			{
				colgrid++;
				if (first)
					sb.append(a.a(""));
				first = true;
				String st = gr.getGridShowValue(this, -1, colgrid);
				// Blank values, and values equal to a fixed marker, are replaced with a fixed
				// placeholder.
				if (st == null || st.trim().length() == 0 || st.trim().equals(a.a("")))
					st = a.a("");
				sb.append(st);
			}
		}
		sb.append(a.a(""));
		return sb.toString();
	}

	private boolean showElement(HTMLElement gr)
	{
		// An element needs grid visibility and normal visibility. Editable grids then admit every
		// allowed type except 'Z'; read-only grids admit allowed types whose key is in
		// showColumns, or all allowed types when showColumns is empty.
		boolean show = gr.getGridShow() && gr.isVisible();
		if (editable)
		{
			return show && editableGridElem(gr);
		}
		else
		{
			return show && nonEditableGridElem(gr);
		}
	}

	/************************************************************************************************************/

	public boolean searchResults(List<String> propertiesName, List<String> values, List<String> operators, boolean execute, boolean afterDelete) throws Exception
	{
		// The property, value and operator lists are ignored; the search runs with no extra
		// criteria.
		return searchResults(null, execute, afterDelete);
	}

	/************************************************************************************************************/

	public void getIncludeRow() throws Exception
	{
		// The form enters include mode, then the edit row is written for index -1, which gridEdit
		// does not save as a return position.
		getCreationForm();
		htmlForm.include();
		gridEdit(-1, false);
	}

	/************************************************************************************************************/

	public void navigateResults(String option, boolean execute, boolean afterDelete) throws Exception
	{
		// After a delete, output goes through an InnerPrintWriter and forInner suppresses the
		// structural block below.
		if (afterDelete)
		{
			forInner = true;
			setPrintWriter(new InnerPrintWriter(out));
		}

		getCreationForm();

		if (!forInner)
		{

			// Full render: writes the grid's constructor call with system, form, component,
			// geometry and form codes, then its flags, master link and toolbar state.
			StringBuilder query = new StringBuilder();
			htmlForm.addFormLoadInformations();
			query.append(a.a("")).append(component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a(""));
			query.append(sys.getCode()).append(a.a(""));
			query.append(component.getForm().getCode()).append(a.a(""));
			query.append(component.getCode()).append(a.a(""));
			query.append(getX()).append(a.a(""));
			query.append(getY()).append(a.a(""));
			query.append(getWidth()).append(a.a(""));
			query.append(getHeight()).append(a.a(""));
			query.append(form.getCode());
			query.append(a.a(""));		
			out.println(query);
			
			out.println(a.a("") + component.getCode() + a.a("") + form.getGuid() + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + form.getWidth() + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + form.getHeight() + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + (component.getProperty(ComponentProperty.EDITAVEL).compareToIgnoreCase("") == 0) + a.a(""));
			out.println(a.a("") + component.getCode() + a.a("") + (component.getProperty(ComponentProperty.CHAMA_SUB_FORM).compareToIgnoreCase("") == 0) + a.a(""));
			if (isReadOnly())
				out.println(a.a("") + component.getCode() + a.a(""));
			if (!isEnabled())
				out.println(a.a("") + component.getCode() + a.a(""));
			if (component.getProperty(ComponentProperty.PERMITE_ORDENACAO).equalsIgnoreCase(""))
				out.println(a.a("") + component.getCode() + a.a(""));

			if (component.getProperty(ComponentProperty.ALTURA_LINHA).length() > 0 && Functions.isNumeric(component.getProperty(ComponentProperty.ALTURA_LINHA)))
				out.println(a.a("") + component.getCode() + a.a("") + component.getProperty(ComponentProperty.ALTURA_LINHA) + a.a(""));
			if (component.getProperty(ComponentProperty.LARGURA_CABECALHO).length() > 0 && Functions.isNumeric(component.getProperty(ComponentProperty.LARGURA_CABECALHO)))
				out.println(a.a("") + component.getCode() + a.a("") + component.getProperty(ComponentProperty.LARGURA_CABECALHO) + a.a(""));
			if (component.getProperty(ComponentProperty.TAMANHO_AUTOMATICO).equalsIgnoreCase(a.a("")))
				out.println(a.a("") + component.getCode() + a.a(""));
			if (masterGridComponent != null)
			{
				out.println(a.a("") + component.getCode() + a.a("") + masterGridComponent.getName() + a.a(""));
				out.println(a.a("") + component.getCode() + a.a("") + masterGridFilter + a.a(""));
			}
			out.print(a.a("") + component.getCode() + a.a(""));
			// Each toolbar flag is 1 or -1. Include, alter and delete need both the user's form
			// permission and the form's matching image setting, but permission-editing access
			// always gets 1.
			out.print(((getFormPermission().getInclude() && form.getIMGInclude()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
			out.print(a.a(""));
			out.print(((!getFormPermission().getReadOnly() && form.getIMGAlter()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
			out.print(a.a(""));
			out.print(((getFormPermission().getDelete() && form.getIMGDelete()) || htmli.getAccess() == AccessType.PERMISSION) ? 1 : -1);
			out.print(a.a(""));
			out.print(form.getIMGUpdate()?1:-1);
			out.println(a.a(""));
			out.print(a.a("") + component.getCode() + a.a(""));
			out.print((form.getIMGSave() ? 1 : -1));
			out.print(a.a(""));
			out.print((form.getIMGCancel() ? 1 : -1));
			out.println(a.a(""));
			out.print(a.a("") + component.getCode() + a.a(""));
			out.print((form.getIMGSave() ? 1 : -1));
			out.print(a.a(""));
			out.print((form.getIMGCancel() ? 1 : -1));
			out.println(a.a(""));
			// Grid events are registered only on a full render, not on inner refreshes.
			designGridEvents();
		}

		// gridEdit stores the row it left; the form returns there, and the attribute is removed so
		// the return happens once.
		if ((request.getSession().getAttribute(a.a("") + component.getCode()) != null))
		{
			htmlForm.absolute((Integer) request.getSession().getAttribute(a.a("") + component.getCode()));
			request.getSession().removeAttribute(a.a("") + component.getCode());
		}
		// The navigation then writes the page, which calls back into showResultsTop, showResult
		// and showResultsDown.
		nav.navigateResults(component.getProperty(ComponentProperty.CODIGO_FORM), option, 1, request);
		// Errors from the form and from each grid element are collected into this element's error
		// list.
		errors.addAll(form.getErrors());
		gridElements.forEach(e -> errors.addAll(e.getErrors()));

		// Dependent grids refresh here only during plain navigation; searches and page refreshes
		// clear forNavigation first.
		if (forNavigation)
			refreshDependentsGrid(false);
	}

	/************************************************************************************************************/

	public static boolean isAllowed(HTMLElement el)
	{
		// Decides by component type alone, ignoring visibility and column selection.
		return ALLOWED_COMPONENTS.contains(el.getComponent().getType());
	}

	/************************************************************************************************************/

	public void refreshPage() throws Exception
	{
		getCreationForm();
		forInner = true;
		forNavigation = false;
		// Pending include or edit changes are cancelled before the reload so that the navigation
		// does not act on a half-edited row.
		if (htmlForm.isInIncludeMode() || htmlForm.isInEditMode())
			htmlForm.cancelUpdates();
		// Runs as an inner render, so structure is not re-emitted; forNavigation is false to keep
		// dependents from refreshing inside this call.
		navigateResults(a.a(""), false, true);
		checkNavigation();
		forInner = false;
	}

	/************************************************************************************************************/

	public void delete(int index) throws Exception
	{
		// Deletion runs through startModify, delete and endDelete in that order.
		getCreationForm();
		absolute(htmlForm, index);
		htmlForm.startModify();
		htmlForm.delete();
		htmlForm.endDelete();

		// The row number is read after the delete and before the reload. If it reports row 4, the
		// cursor returns to row 4 once the page is reloaded, and is left as is when the number is
		// 0.
		int contop = htmlForm.getResultSet().getRow();
		refreshPage();
		if (contop > 0)
		{
			htmlForm.getResultSet().absolute(contop);
		}
		// Dependents are refreshed against the master's current record rather than the first
		// record of its page.
		refreshDependentsGrid(true);
		out.println(a.a("") + component.getCode() + a.a(""));
	}

	/************************************************************************************************************/

	@Override
	public void designJsInit(String value) throws Exception
	{
		// Inner renders skip the init script because the grid already exists on the client.
		if (!forInner)
		{
			if (htmli.getAccess() == AccessType.PERMISSION)
			{
				out.println(a.a("") + component.getCode() + a.a("") + form.getDescription() + a.a(""));
			}
			out.println(a.a("") + component.getCode() + a.a("") + value + a.a("") + tabable + a.a(""));
			if (!isReport())
			{
				checkNavigation();
			}

		}
	}

	/************************************************************************************************************/
	public WFRComponent getMasterGridComponent()
	{
		return masterGridComponent;
	}

	/************************************************************************************************************/
	private void paintLineUsingRules(String ruleName, String color, Collection<String> columnsIds) throws Exception
	{
		// Requires gridValues to hold at least one key, because the row count is read from the
		// first list. cols collects the indexes of shown columns named in columnsIds; for columns
		// [ID, NAME, AGE] and ids {AGE} it gets 2.
		String rulName = RulesFunctions.reduceVariable(ruleName);
		String[] gfields = gridValues.keySet().toArray(new String[] {});
		Integer rows = gridValues.get(gfields[0]).size();
		String cols = "";
		for (int i = 0; i < showFormColumns.size(); i++)
		{
			if (columnsIds.contains(showFormColumns.get(i)))
				cols += a.a("") + i;
		}
		// An empty id collection paints whole rows; ids matching no shown column paint nothing.
		if (columnsIds.size() == 0 || cols.length() > 0)
		{
			// Client-side rules get, for each row, statements that load its values, call the rule,
			// and paint with the configured colour. The rule's result also names the cells to
			// colour.
			if (sys.getJSManager().isJSRule(ruleName))
			{
				for (int i = 0; i < rows; i++)
				{
					out.println(a.a("") + component.getCode() + a.a("") + i + a.a(""));
					for (String col : gfields)
						out.println(a.a("") + component.getCode() + a.a("") + i + a.a("") + col + a.a("") + gridValues.get(col).get(i).toJS() + a.a(""));
					String componentName = a.a("") + sys.getCode() + a.a("") + i;
					out.println(a.a("") + componentName + a.a("") + rulName + a.a("") + sys.getCode() + a.a("") + form.getCodeStr() + a.a("") + component.getCode() + a.a("") + i + a.a("") + i + a.a(""));
					out.println(a.a("") + componentName + a.a(""));
					out.println(a.a("") + component.getCode() + a.a("") + i + a.a("") + componentName + cols + a.a(""));
					out.println(a.a("") + componentName + a.a(""));
					out.println(a.a("") + component.getCode() + a.a("") + i + a.a("") + color + a.a("") + cols + a.a(""));

					out.println(a.a(""));
				}
			}
			else
			{
				// Server-side rules are loaded once against the form's data, then executed per row
				// with a map of column values and the row index. Each run sits inside its own
				// committed transaction.
				WFRFormData formData = new WFRFormData((WFRResultSet) data.getFormResultSet(form.getCodeStr(), request), request, form, data, out);
				WFRRuleClient wfrRuleClient = new WFRRuleClient(sys, data, new WFRPrintWriter(out), request);
				WFRRuleManager wfrRuleManager = sys.getRuleManager();
				WFRRule r = wfrRuleManager.getRuleClass(ruleName, wfrRuleClient, data.connection(), formData, htmli.isDevelopmentMode());
				
				for (int i = 0; i < rows; i++)
				{
					Map<String, Variant> map = new HashMap<String, Variant>();
					for (String col : gfields)
						map.put(col, gridValues.get(col).get(i));

					Variant[] params = new Variant[2];
					params[0] = VariantPool.get(map);
					params[1] = VariantPool.get(i);
					data.connection().startTransactionIfNecessary();
					Variant res = r.execute(params);
					data.connection().commitTransaction();
					// A boolean true paints the row with the configured colour, and a string
					// result is used as the colour itself; other result types leave the row
					// unpainted.
					if (res.getType() == WFRRuleType.BOOLEAN)
					{	
						if (res.getBoolean()) 
							out.println(a.a("") + component.getCode() + a.a("") + i + a.a("") + color + a.a("") + cols + a.a(""));
					} else  if (res.getType() == WFRRuleType.STRING)
						out.println(a.a("") + component.getCode() + a.a("") + i + a.a("") + res.toJS() + cols + a.a(""));
				}
			}
		}
	}

	private boolean nonEditableGridElem(HTMLElement gr)
	{
		// Same key derivation as in showResultsTop but without the description fallback; read-only
		// grids match it against COLUNAS.
		String key = "";
		for(String fld: gr.getComponent().getFields()) {
			if(key.length() > 0)
				key = key.concat(a.a("")).concat(fld);
			else
				key = fld;
		}
		return ALLOWED_COMPONENTS.contains(gr.getComponent().getType()) && (showColumns.size() == 0 || showColumns.contains(key));
	}

	/************************************************************************************************************/
	private void selectColumns() throws Exception
	{
		// Runs once; later calls keep the first choice even if editable or the user's settings
		// change.
		if (selected)
			return;

		htmlForm.createElements();
		List<HTMLElement> elements = htmlForm.getElements();
		List<HTMLElement> finalList = new ArrayList<HTMLElement>(elements.size());

	
		if (!editable)
		{
			// Read-only grids take the column keys from COLUNAS, one per line, and each chosen
			// element's tab index becomes its position in that list, or -1 when absent.
			showColumns = Functions.stringToList(component.getProperty(ComponentProperty.COLUNAS), "\n");
			for (int i = 0; i < elements.size(); i++)
			{
				HTMLElement gr = elements.get(i);
				
				if (nonEditableGridElem(gr))
				{
					String key = "";
					for(String fld: gr.getComponent().getFields()) {
						if(key.length() > 0)
							key = key.concat(a.a("")).concat(fld);
						else
							key = fld;
					}
					
					finalList.add(gr);
					gr.setTabIndex(showColumns.indexOf(key));
				}
				
			}
		}
		else
		{
			// Editable grids take every allowed element except type 'Z', and showColumns becomes
			// empty.
			Collections.sort(elements);
			showColumns = Collections.<String> emptyList();
			for (int i = 0; i < elements.size(); i++)
			{
				HTMLElement gr = elements.get(i);
				if (editableGridElem(gr))
					finalList.add(gr);
			}
		}
		
		Collections.sort(finalList);
		// The chosen columns are stored in the session under the form guid and component name.
		request.getSession().setAttribute(form.getGuid() + a.a("") + component.getName(), finalList);
		request.getSession().setAttribute(form.getGuid() + a.a(""), "");
		
		// In development mode every candidate column is shown; otherwise the user's stored
		// grid-field settings filter and order both lists.
		if (htmli.isDevelopmentMode())
		{
			gridElements = finalList; // em desenvolvimento todos os campos são exibidos
			formElements = elements; // em desenvolvimento todos os campos são exibidos
		}
		else
		{
			gridElements = htmli.getUserInfo().getGridFields(form.getGuid() + a.a("") + getGridField(), finalList);
			formElements = htmli.getUserInfo().getGridFields(form.getGuid() + a.a("") + getGridField(), elements);
		}

		selected = true;
	}



	/************************************************************************************************************/

	public boolean filter(Criteria criteria) throws Exception
	{
		// forInner avoids re-emitting the structure, and forFilter drops the master filter.
		// Dependents refresh only when the search returns true.
		forInner = true;
		forFilter = true;
		boolean status;
		if (status = searchResults(criteria, false, true))
			refreshDependentsGrid(false);
		return status;
	}

	/************************************************************************************************************/
	private void designGridEvent(String component, String selectedInterval) throws Exception
	{
		// The component parameter is the event name; this.component supplies the grid code for the
		// event target.
		htmlForm.designExecuteRule(selectedInterval, a.a("") + this.component.getCode() + a.a("") + component + a.a(""), a.a(""));
	}

	/************************************************************************************************************/

	public HTMLForm getCreationForm() throws Exception
	{
		// Lazy creation: the form and an unfiltered HTMLForm are built once, restricted to allowed
		// types, and given the current request and response.
		if (htmlForm == null)
		{
			form = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
			htmlForm = new HTMLForm(htmli, sys, component.getProperty(ComponentProperty.CODIGO_FORM), data, out, false, true, request);
			htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
		}

		return htmlForm;
	}

	/************************************************************************************************************/
	private void paintLineUsingExpression(String expression, String color, Collection<String> rowsIds)
	{
		// Like paintLineUsingRules it needs at least one key, and uses the same column-index rule
		// with the same meaning for an empty or unmatched id collection.
		String[] gfields = gridValues.keySet().toArray(new String[] {});
		Integer rows = gridValues.get(gfields[0]).size();
		String cols = "";
		for (int i = 0; i < showFormColumns.size(); i++)
		{
			if (rowsIds.contains(showFormColumns.get(i)))
				cols += a.a("") + i;
		}
		if (rowsIds.size() == 0 || cols.length() > 0)
		{

			
			for (int i = 0; i < rows; i++)
			{
				// For each row the expression is normalized, and each column placeholder is
				// replaced by that row's value as script. This happens only when the raw
				// expression mentions the column.
				String rexpression = Functions.normalizeExpression(expression);
				for (String col : gfields)
				{
					String ocurrence = a.a("").concat(col).concat(a.a(""));
					if (expression.contains(col) && rexpression.contains(ocurrence))
						rexpression = rexpression.replace(ocurrence, a.a("").concat(gridValues.get(col).get(i).toJS()).concat(a.a("")));
				}

				// Emits the evaluated condition, the paint call for row i with the colour and
				// columns, and a closing statement.
				out.println(a.a("").concat(rexpression).concat(a.a("")));
				out.println(a.a("") + component.getCode() + a.a("") + i + a.a("").concat(color).concat(a.a("")).concat(cols).concat(a.a("")));
				out.println(a.a(""));
			}
		}

	}

	/************************************************************************************************************/

	public void refreshDependentsGrid(boolean isOnCurrentRecord) throws Exception
	{
		// Builds a grid for every component of type 'G' that has a master. Only those whose master
		// is this component are re-rendered, and each of them refreshes its own dependents, so
		// master, child and grandchild update in order.
		List<WFRComponent> components = component.getForm().getAllComponents();
		Iterator<WFRComponent> i = components.iterator();
		while (i.hasNext())
		{
			WFRComponent component = i.next();
			if (component.getType() == 'G' && component.getProperty(ComponentProperty.GRID_PAI).length() > 0)
			{
				HTMLGrid g = new HTMLGrid(htmli, data, sys, component, rs, out);
				g.setHttpServletRequest(request);
				g.setHttpServletResponse(response);
				
				// Passing true makes each child filter by its master's current record instead of
				// the first record of the page.
				if (isOnCurrentRecord)
					g.setMasterOnCurrent(true);
				
				if (g.getMasterGridComponent() == this.component)
				{
					g.innerHTML(null,null);
					g.refreshDependentsGrid(isOnCurrentRecord); // recursivamente atualiza os proximos grids
				}
			}
		}
	}

	/************************************************************************************************************/
	@Override
	public void refresh() throws Exception
	{
		// Closes the form's result set and discards the form so that getCreationForm builds a new
		// one; then the grid and its dependents are re-rendered.
		data.closeFormResultSet(component.getProperty(ComponentProperty.CODIGO_FORM), null);
		htmlForm = null;
		getCreationForm();
		innerHTML(null,null);
		refreshDependentsGrid(false);
	}

	/************************************************************************************************************/
	private void absolute(HTMLForm htmlForm, int index) throws Exception
	{
		htmlForm.absolute(index);
	}

	public HTMLNavigation getNavigation()
	{
		return nav;
	}

	/************************************************************************************************************/

	public boolean searchResults(Criteria criteria, boolean execute, boolean afterDelete) throws Exception
	{
		
		// Stops navigateResults from refreshing dependents; callers such as filter do that
		// themselves.
		forNavigation = false;

		if (!component.hasFormReference())
			throw new WFRException(ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		// A saved edit position from gridEdit is dropped, since a new search invalidates it.
		request.getSession().removeAttribute(a.a("") + component.getCode());
		form = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
		WFRForm f = form;
		ResultSet resultSet = null;
		// Filters start from PARAMETROS evaluated against the owner's result set, and the caller's
		// criteria are then added with their types.
		Criteria filters = new Criteria(component.getProperty(ComponentProperty.PARAMETROS), rs,data,request);

		if (criteria != null)
		{
			for (Iterator<String> iterator = criteria.getKeys(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				filters.addItem(key, criteria.getItem(key).value, criteria.getItem(key).type);

			}
		}

		// With a master grid, the child is filtered by the master's record: the first record of
		// the master's page, or its current record when masterOnCurrent. No such record sets empty
		// data.
		if (masterGridComponent != null && !forFilter)
		{
			ResultSet masterRs;
			if ((masterRs = data.getFormResultSet(masterGridComponent.getProperty(ComponentProperty.CODIGO_FORM), request)) != null)
			{

				HTMLGrid g = new HTMLGrid(htmli, data, sys, masterGridComponent, rs, out);
				boolean filtered = false;
				if(!masterOnCurrent ) {
					g.getNavigation().gotoFirstFromPage(masterRs);
					filtered = !masterRs.next();
				} else 
					filtered = !data.hasData(masterRs);
				
				if(filtered) {
					filters.setEmptyData(true);
				} else {
				
					// The master cursor's row is saved before reading filter values and restored
					// afterwards, because moving to the first record of the page and then calling
					// next() moves it.
					int row = masterRs.getRow();
					Criteria fg = new Criteria(masterGridFilter, masterRs);
					for (Iterator<String> i = fg.getKeys(); i.hasNext();)
					{
						String key = i.next();
						filters.addItem(key, fg.getItem(key).value);
					}
					masterRs.absolute(row);
				}
				
				filteredByMaster = true;
			}
			
		}
		// When the form is configured to open as a search and this is not an inner render, it
		// starts with no data.
		if (f.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("") && !forInner)
			filters.setEmptyData(true);
		// The form is rebuilt with the combined filters. Its last flag is true unless the owner's
		// result set is inserting.
		htmlForm = new HTMLForm(htmli, sys, component.getProperty(ComponentProperty.CODIGO_FORM), data, out, filters, false, true, !data.isInInsert(rs), request);
		htmlForm.setAllowedComponets(ALLOWED_COMPONENTS);
		htmlForm.setHttpServletRequest(request);
		htmlForm.setHttpServletResponse(response);
		resultSet = data.getFormResultSet(f.getCodeStr(), request);
		// While the owner is inserting and the grid has parameters, changes are cached and written
		// later by post.
		if (data.isInInsert(rs) && hasParams)
			((CachedResultSet) resultSet).setDoCache(true);

		// Rewinds so that the navigation starts from the first record.
		resultSet.beforeFirst();
		
		navigateResults(a.a(""), execute, afterDelete);
		return true;
	}

	public ResultSet getNavigationResultSet() throws Exception
	{
		return getCreationForm().getResultSet();
	}

	/************************************************************************************************************/

	public void gridEdit(int index, boolean absolute) throws Exception
	{
		getCreationForm();

		// Before moving to a real row, the current row is saved once in the session;
		// navigateResults restores it later. Index -1, used for include rows, saves nothing.
		if (index != -1)
			if ((request.getSession().getAttribute(a.a("") + component.getCode()) == null))
				request.getSession().setAttribute(a.a("") + component.getCode(), htmlForm.getResultSet().getRow());

		// Only the absolute variant puts the form into edit mode; getIncludeRow passes false
		// because include mode is already set.
		if (absolute)
			htmlForm.edit();

		absolute(htmlForm, index);
		selectColumns();

		StringBuffer sb = new StringBuffer();
		sb.append(a.a("") + component.getCode() + a.a(""));
		boolean first = true;
		// Every form element writes its script: shown columns as editors, the rest as hidden
		// elements. The final array lists the codes of all elements, not only the columns.
		Iterator<HTMLElement> i = htmlForm.getElements().iterator();
		while (i.hasNext())
		{
			HTMLElement el = i.next();
			if (gridElements.contains(el) && showElement(el))
				el.designJs(false);
			else
				el.getHiddenElement().designJs(false);
			if (!first)
				sb.append(a.a(""));
			sb.append(a.a("")).append(el.getComponent().getCodeStr());
			first = false;
		}
		sb.append(a.a(""));
		out.println(sb.toString());
	}

	/************************************************************************************************************/
	@Override
	public void innerHTML(WFRPrintWriter printWriter, String actionValue) throws Exception
	{
		// Because && binds tighter than ||, this renders when actionValue is null, empty or equal
		// to a fixed marker; when hasParams is set and actionValue is a different non-null value;
		// or when the grid has a master. Otherwise the call writes nothing.
		if (hasParams && actionValue != null && !actionValue.equals(a.a("")) || actionValue == null || actionValue.length() == 0 || actionValue.equals(a.a("")) || component.getProperty(ComponentProperty.GRID_PAI).length() > 0)
		{

			forNavigation = false;
			forInner = true;
			notFocusGrid = true;
			// Output goes through an InnerPrintWriter, and forInner is set only for the duration
			// of designJs so that later full renders are not affected.
			setPrintWriter(new InnerPrintWriter(out));
			designJs();
			checkNavigation();
			forInner = false;
			out.println(a.a("") + component.getCode() + a.a(""));
		}
	}

	/************************************************************************************************************/

	public void showResult(ResultSet rs) throws Exception
	{
		// Records the row number and counts the row; rows - 1 is this row's index in gridValues
		// and in getGridShowValue.
		lastGridRowNo = rs.getRow();
		rows++;
		if (ci > 0)
			out.println(a.a(""));
		out.print("");
		boolean first = false;
		int colgrid = -1;
		Iterator<HTMLElement> i = formElements.iterator();
		while (i.hasNext())
		{
			HTMLElement el = i.next();
			
			String key = "";
			for(String fld: el.getComponent().getFields()) {
				if(key.length() > 0)
					key = key.concat(a.a("")).concat(fld);
				else
					key = fld;
			}
			
			if(key == null || key.trim().length() == 0)
				key = el.getComponent().getProperty(ComponentProperty.DESCRICAO);
			
			
			if(key != null && key.trim().length() > 0) {
				
				Object v = el.getObjectValue();
				// Adds at most one value per key per row, so a second element with the same key
				// does not add another. Strings are trimmed first.
				if(gridValues.get(key).size() < rows) 
					if(v != null && v.getClass() == String.class)
						gridValues.get(key).add(VariantPool.get(v.toString().trim()));
					else
						gridValues.get(key).add(VariantPool.get(v));
				
				
			}
				
			
			// Only shown columns print cells, in the same order and with the same
			// blank-placeholder rule as getRowArray.
			if (gridElements.contains(el) && showElement(el))
			{
				colgrid++;
				if (first) 
					out.print(a.a(""));
				first = true;
				String st = el.getGridShowValue(this, rows - 1, colgrid);
				if (st == null || st.trim().length() == 0 || st.trim().equals(a.a("")))
					st = a.a("");
				out.print(st);
				hasData = true;
			}
		}
		ci++;
		out.print(a.a(""));
	}

	/************************************************************************************************************/

	public void setForFilter(boolean forFilter)
	{
		this.forFilter = forFilter;
	}

	/************************************************************************************************************/



	private WFRAccessPermission getFormPermission() throws Exception
	{
		// Permission of the accessing user for the grid's form.
		return sys.getAccess().getFormPermission(htmli.getAcessUser(), form.getCodeStr());
	}

	/************************************************************************************************************/

	public void showResultsDown() throws Exception
	{

		// Trailer: closes the row data, then writes state flags, conditional colours,
		// numeric-column markers and, for inner renders, focus and navigation state.
		out.println();

		out.println(a.a(""));

		if (htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).length() > 0)
			resizable = htmlForm.getWFRForm().getProperty(ComponentProperty.BARRA_DE_ROLAGEM).equalsIgnoreCase("");
		// True when the owner's result set has data and is not caching, or when the component does
		// not depend on data-aware parameters. The result set is cast to CachedResultSet.
		out.println(a.a("") + component.getCode() + a.a("") + ((data.hasData(rs) && !((CachedResultSet) rs).doCache()) || !component.hasDBAwareParamsDependence()) + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + hasData + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + lastGridRowNo + a.a(""));

		out.println(a.a("") + component.getCode() + a.a("") + component.getCode() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + component.getCode() + a.a("") + component.getCode() + a.a("") + component.getCode() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + htmlForm.getResultSet().doCache() + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + resizable + a.a(""));
		boolean advancedMode = Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""));
		out.println(a.a("") + component.getCode() + a.a("") + advancedMode + a.a(""));

		if (filteredByMaster && !masterOnCurrent)
			out.println(a.a("") + component.getCode() + a.a(""));

		out.println(a.a("") + component.getCode() + a.a(""));
		// Each colour key splits into a condition and a colour name. Rule keys drop a fixed
		// 13-character prefix and their last character to give the rule name; other keys are
		// treated as expressions.
		Iterator<String> e = ccolor.map.keySet().iterator();
		while (e.hasNext())
		{
			String k = e.next();
			if (k.startsWith(a.a("")))
			{
				String[] kk = k.split(a.a(""));
				String ruleName = kk[0].substring(13, kk[0].length() - 1);
				paintLineUsingRules(ruleName, WFRAppearance.getColor(kk[1]), ccolor.map.get(k));
			}

			else
			{
				String[] kk = k.split(a.a(""));
				paintLineUsingExpression(kk[0], WFRAppearance.getColor(kk[1]), ccolor.map.get(k));

			}

		}

		// Numeric shown columns are flagged by their 0-based index among shown columns, matching
		// the cell order in showResult.
		int gridCol = -1;
		Iterator<HTMLElement> bge = formElements.iterator();

		while (bge.hasNext())
		{
			HTMLElement e2 = bge.next();
			if (gridElements.contains(e2) && showElement(e2))
			{
				gridCol++;
				if(e2.isNumeric())
					out.println(a.a("") + component.getCode() + a.a("") + gridCol + a.a(""));
			}
		}
		if (forInner)
		{
			out.println(cellColors.toString()); // declaração da matrices de cores
			out.println(a.a("") + component.getCode() + a.a("") + notFocusGrid + a.a(""));
			checkNavigation();
		}
		else
		{
			out.println(cellColors.toString()); // declaração da matrices de cores
		}

		// The size counters are reset after the trailer is written.
		th = 75;
		tw = 366;
		

		

	}




	public void setMasterOnCurrent(boolean masterOnCurrent)
	{
		this.masterOnCurrent = masterOnCurrent;
	}

	@Override
	public boolean setValue(String componentName, String value) throws Exception
	{
		// Handles only names that appear in PARAMETROS, and only while the owner's result set has
		// a current record. The result tells the caller whether the stored value changed, which
		// callers can use to decide whether the grid must reload.
		if (hasParams && rs != null && data.hasData(rs) && new Criteria(component.getProperty(ComponentProperty.PARAMETROS)).hasValue(componentName))
		{
			String current = rs.getString(componentName);

			if (current == null)
				current = "";

			super.setValue(componentName, value);

			return !current.equals(rs.getString(componentName));
		}
		else
			return false;
	}

	/**
	 * Parses COR_CONDICIONAL, one rule per line: a key holding the condition and colour,
	 * optionally followed by a list of column keys. Blank column entries are skipped, and lines
	 * with the same key merge their columns. A line without columns maps to an empty collection,
	 * which paints whole rows.
	 */
	private class ConditionalColor
	{
		private HashMap<String, Collection<String>> map;

		public ConditionalColor()
		{
			map = new HashMap<String, Collection<String>>();
			StringTokenizer l = new StringTokenizer(component.getProperty(ComponentProperty.COR_CONDICIONAL), "\n");
			while (l.hasMoreTokens())
			{
				StringTokenizer kk;
				if ((kk = new StringTokenizer(l.nextToken(), a.a(""))).hasMoreTokens())
				{
					String key = new String(kk.nextToken());
					Collection<String> cols = new ArrayList<String>();
					if (kk.hasMoreTokens())
					{
						for (StringTokenizer ll = new StringTokenizer(kk.nextToken(), a.a("")); ll.hasMoreTokens();)
						{
							String ck;
							if ((ck = ll.nextToken().trim()).length() > 0)
								cols.add(ck);
						}
					}

					if (map.containsKey(key))
						map.get(key).addAll(cols);
					else
						map.put(key, cols);

				}
			}
		}
	}

	private boolean editableGridElem(HTMLElement gr)
	{
		// Editable grids exclude type 'Z' even though it is allowed for read-only grids.
		return ALLOWED_COMPONENTS.contains(gr.getComponent().getType()) && gr.getComponent().getType() != 'Z';
	}

	/************************************************************************************************************/

	public void gridEdit(int index) throws Exception
	{
		// Edits a row in edit mode; the form is moved to the row after edit() is called.
		gridEdit(index, true);
	}

	
	@Override
	public boolean setValue(String value) throws Exception
	{
		// The grid takes no direct value; it always reports no change.
		return false;
	}

	/************************************************************************************************************/

	public void postUpdates() throws Exception
	{
		try
		{
			getCreationForm();
			// Include mode is read before posting so that the client can be told afterwards that a
			// new row was added.
			boolean include = htmlForm.isInIncludeMode();
			htmlForm.setHttpServletRequest(request);
			htmlForm.setHttpServletResponse(response);
			// startModify precedes postUpdates, and end follows it; the posted row is then printed
			// as an array.
			htmlForm.startModify();
			htmlForm.postUpdates(false, false, -1, null, true, true);
			htmlForm.end();
			selectColumns();
			out.println(a.a("") + component.getCode() + a.a("") + getRowArray() + a.a(""));
			if (include)
				out.println(a.a("") + component.getCode() + a.a(""));
			// With conditional colours on a non-cached result set, the page is reloaded so that
			// the colours are re-evaluated, then the cursor goes back to the last written row.
			if (!htmlForm.getResultSet().isCached() && component.getProperty(ComponentProperty.COR_CONDICIONAL).length() > 0)
			{
				refreshPage();
				htmlForm.getResultSet().absolute(lastGridRowNo);
			}
			refreshDependentsGrid(true);
		}
		catch (Exception e)
		{
			// On any failure the client gets an error marker for this grid, and the exception is
			// rethrown unchanged.
			out.println(a.a("") + component.getCode() + a.a(""));
			throw e;
		}

	}
}
