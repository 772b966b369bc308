/*
 * Renders a form's search results either as a grid of rows or as a single read-only form, writing
 * the page through the PrintWriter passed in. The constructor loads the form, the user's grid
 * fields and an HTMLNavigation that is handed this object. searchResults builds Criteria from the
 * request lists, runs the search, stores the result set in WFRData and calls navigateResults,
 * which either delegates to the navigation object (grid) or calls showForm (form). In grid mode,
 * showResult, run once per row, updates the row counter and selection fields that showResultsDown
 * later writes, so it must run before showResultsDown.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class HTMLFormSearch implements HTMLNavigationShow {
	public static final int SHOW_TYPE_GRID = 1;
	public static final int SHOW_TYPE_FORM = 2;
	public static final int NAVIGATION_TYPE_SEARCH = 1;
	public static final int NAVIGATION_TYPE_NAVIGATE = 2;

	/**
	 * rows counts showResult calls, columns counts visible grid fields in showResultsDown, and ci
	 * counts written rows so that a separator goes before every row except the first.
	 */
	private int rows = 0, columns = 0, ci = 0;
	/**
	 * currentRow holds the result set position captured at construction (-1 if none or after a new
	 * search); actualSel is the zero-based grid index of the row at that position, or -1 until one
	 * is found.
	 */
	private int currentRow = -1, actualSel = -1;
	private int showType = SHOW_TYPE_GRID;

	private WFRForm form;
	private HTMLForm hform;
	private WFRSystem sys;
	private PrintWriter out;
	private WFRData data;
	private String id;
	private HTMLNavigation nav;
	private Resources resources;
	private List<?> gridFields;
	private ResultSet rs;
	private HttpServletRequest request;

	public ResultSet getNavigationResultSet() throws Exception {
		return rs;
	}

	/**
	 * Writes one width entry per grid field, each 10 wider than the field's grid width (e.g. width
	 * 100 gives 110); the index i counts every grid field, visible or not.
	 */
	private void writeStyles() throws Exception {
		this.out.println(a.a(""));

		int i = 0;
		int totalGridWidth = 0;
		WFRMetaData fi;

		while (i < gridFields.size()) {
			fi = (WFRMetaData) gridFields.get(i);
			out.println(a.a("") + i + a.a("") + (fi.getGridWidth() + 10) + a.a(""));
			totalGridWidth += (fi.getGridWidth() + 10);
			i++;
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));

		out.println(a.a(""));
		out.println(a.a(""));

		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	/**
	 * Writes the toolbar and page head before the rows. Each tool is emitted only when its
	 * advanced system property is true; listing and the three exports sit under one outer
	 * property, and file import also needs an authenticated user.
	 */
	public void showResultsTop() throws Exception {
		out.println(a.a(""));
		out.println(a.a(""));
		
		out.println(a.a(""));

		if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
			if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
				out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_LISTING)) + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_LISTING)) + a.a(""));
			}
			
			if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), "")) && Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
				out.println(a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a(""));
			}

			if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
				out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_HTML_EXPORT)) + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_HTML_EXPORT)) + a.a(""));
			}

			if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
				out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_XML_EXPORT)) + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_XML_EXPORT)) + a.a(""));
			}

			if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
				out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_TXT_EXPORT)) + a.a("")
						+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_TXT_EXPORT)) + a.a(""));
			}
			
			
			if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), "")) && Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
				out.println(a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a(""));
			}
		}
		
		if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
			out.println(a.a("") + sys.getCode() + a.a("") + form.getGuid() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
					+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_GRID_FIELD_MANAGE)) + a.a("")
					+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_GRID_FIELD_MANAGE)) + a.a(""));
		}

		if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""))) {
			out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
					+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_GRID_ORDER_REMOVE)) + a.a("")
					+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_GRID_ORDER_REMOVE)) + a.a(""));
		}
		
		if (Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), "")) && Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), "")) && hform.getHTMLInterface().isAuthenticated()) {
			out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a("") + hform.getHTMLInterface().getSkin().getDir() + a.a("")
					+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_FILE_IMPORT)) + a.a("")
					+ Functions.stringToHTMLString(resources.getString(ExceptionMessage.LABEL_FILE_IMPORT)) + a.a(""));
		}
		
		// The height grows by 42 when the NAVEGACAO property is false and by 20 when ABAS is
		// false, so both false give 62.
		int navBarHeight = 0;
		
		if (!Functions.stringToBoolean(form.getProperty(ComponentProperty.NAVEGACAO))) {
			navBarHeight += 42;
		}
		if (!Functions.stringToBoolean(form.getProperty(ComponentProperty.ABAS))) {
			navBarHeight += 20;
		}
		
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + navBarHeight + a.a(""));
		out.println("");
		writeStyles();
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));

		// Writes the result set's current row number as it stands before any rows are shown.
		out.println(a.a("") + rs.getRow() + a.a(""));
		
		out.println(a.a(""));
		out.println(a.a(""));
	}

	/**
	 * Grid mode lets HTMLNavigation page through the form's results, passing the form code as a
	 * string; form mode renders the current result set as a single record.
	 */
	public void navigateResults(String operation, boolean firstPage, boolean nullResults) throws Exception {
		if (showType == HTMLFormSearch.SHOW_TYPE_GRID) {
			nav.navigateResults(String.valueOf(form.getCode()), operation, 1, null);
		}
		if (showType == HTMLFormSearch.SHOW_TYPE_FORM) {
			showForm();
		}
	}

	/**
	 * Writes one grid row from rs2. rows is incremented first, so rows - 1 is this row's
	 * zero-based index: on the third call, a row whose position equals currentRow sets actualSel
	 * to 2.
	 */
	public void showResult(ResultSet rs2) throws Exception {
		rows++;
		if (rs2.getRow() == currentRow) {
			actualSel = rows - 1;
		}
		
		if (ci > 0) {
			out.println(a.a(""));
		}

		out.print("");
		String t;
		WFRMetaData fi;
		int i = 0;
		// When this advanced property is true, cell values are HTML-escaped and written with a
		// type-specific format; otherwise only numeric and non-numeric values are told apart.
		boolean html = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
		boolean execJS = false;
		t = "";
		while (i < gridFields.size()) {
			fi = (WFRMetaData) gridFields.get(i);
			if (fi.getGridShow()) {
				// execJS turns true after the first visible cell, so a separator is written
				// between cells but not before the first one.
				if (execJS) {
					out.print(a.a(""));
				}
				execJS = true;
				t = rs2.getString(fi.getField());

				// Null or blank values skip the data type mask and get fixed text; every value is
				// then escaped with stringToJs.
				if ((t != null) && (t.trim().length() != 0)) {
					t = fi.getDataField().getDataType().getMaskedValue(t);

					if (html) {
						t = Functions.stringToHTMLString(t);
					}
				}
				else {
					t = a.a("");
				}
				t = Functions.stringToJs(t, true);

				if (html) {
					out.print(a.a(""));
					// The type checks run in this order, so a field is formatted by the first one
					// that matches.
					if (fi.isInteger()) {
						out.print(a.a(""));
					}
					else if (fi.isDouble()) {
						out.print(a.a(""));
					}
					else if (fi.isTime()) {
						out.print(a.a(""));
					}
					else if (fi.isDate()) {
						out.print(a.a(""));
					}
					else if (fi.isBooolean()) {
						out.print(a.a(""));
					}
					else {
						out.print(a.a(""));
					}
					out.print(a.a("") + t + a.a(""));
				}
				else {
					if (fi.isNumeric()) {
						out.print(a.a("") + t + a.a(""));
					}
					else {
						out.print(a.a("") + t + a.a(""));
					}
				}
			}
			i++;
		}
		ci++;
		out.print(a.a(""));
	}

	/**
	 * Writes the column headers and the closing script data after all rows. It reads rows and
	 * actualSel as left by showResult, and it adds to columns on every call.
	 */
	public void showResultsDown() throws Exception {
		out.println();
		out.println(a.a(""));
		HTMLInterface hi = hform.getHTMLInterface();
		// The order map is keyed by real field name; a non-empty value and an empty value pick
		// different header suffixes built from the skin directory.
		HashMap order = hi.getOrder(String.valueOf(form.getCode())).fields;
		out.println(a.a(""));
		WFRMetaData fi;
		int i = 0;
		boolean execJS = false;
		// colrealname and colname are filled only for visible fields and in the same order, so
		// index i in both refers to the same column.
		List colrealname = new ArrayList();
		List colname = new ArrayList();
		while (i < gridFields.size()) {
			fi = (WFRMetaData) gridFields.get(i);
			if (fi.getGridShow()) {
				columns++;
				if (execJS) {
					out.print(a.a(""));
				}
				execJS = true;
				String class1 = "";
				if (order.containsKey(fi.getRealField())) {
					if (((String) order.get(fi.getRealField())).length() > 0) {
						class1 = a.a("") + hi.getSkin().getDir() + a.a("");
					}
					else {
						class1 = a.a("") + hi.getSkin().getDir() + a.a("");
					}
				}

				out.print(a.a("") + Functions.stringToJs(Functions.translate(fi
						.getDescription(), form, sys.getApplicationResources()), true) + class1 + a.a(""));
				colrealname.add(fi.getRealField());
				colname.add(fi.getField());
			}
			i++;
		}
		out.println();
		out.println(a.a(""));
		out.println();
		out.println(a.a(""));
		out.println(a.a("") + rows + a.a(""));
		out.println(a.a("") + columns + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.print(a.a(""));
		i = 0;
		while (i < colname.size()) {
			out.print(a.a("") + Functions.stringToJs((String) colname.get(i)) + a.a(""));
			// A separator goes after every name except the last.
			if (i != colname.size() - 1) {
				out.print(a.a(""));
			}
			i++;
		}
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
		// When no written row matched currentRow, the last written row is selected; with no rows
		// this gives -1.
		if (actualSel == -1) {
			actualSel = rows - 1;
		}
		out.println(a.a("") + actualSel + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		i = 0;
		while (i < colrealname.size()) {
			out.println(a.a("") + i + a.a("") + ((String) colrealname.get(i)).replaceAll(a.a(""), a.a("")) + a.a(""));
			i++;
		}
		out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a("") + form.getCode() + a.a(""));
		out.println(a.a(""));
		// Moves a result set that has run past its end back to the last row, so later reads find
		// it on a valid row.
		if (rs.isAfterLast()) {
			rs.last();
		}
		out.println("");
		out.println(a.a(""));
		
		if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase("")) nav.setLast(false);
	}

	/**
	 * The result set is moved to its first row, if there is one, before the form elements are
	 * built, so the fields show the first record.
	 */
	private void showForm() throws Exception {
		hform.setTabTop(0);
		hform.setResultSet(rs);
		if (rs != null) {
			rs.first();
		}
		hform.designImports();

		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.print(a.a("") + form.getWidth() + a.a("") + form.getHeight() + a.a(""));
		out.println(a.a(""));
		out.println("");

		out.println(a.a(""));
		out.println(a.a("") + sys.getCode() + a.a(""));
		out.println(a.a(""));

		out.println(a.a(""));
		out.println(a.a("") + data.hasData(rs) + a.a(""));

		// Elements must be created before the list is read; each is then set read-only before
		// designJsComponent renders it.
		hform.createElements();
		Iterator eli = hform.getElements().iterator();
		while (eli.hasNext()) {
			HTMLElement el = (HTMLElement) eli.next();
			el.setDiv(a.a(""));
			// only buttons stay active in the read-only form view
			el.setReadOnly(!(el instanceof HTMLButton));

			el.designJsComponent();
		}
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The form is looked up by id over the data connection; the grid fields come from the user's
	 * settings for the form's GUID, using the form's own grid fields as the base. currentRow is
	 * taken from rs so showResult can select the row rs was on.
	 */
	public HTMLFormSearch(HTMLForm hform, ResultSet rs, WFRSystem sys, String id, WFRData data,
			PrintWriter out, HttpServletRequest request) throws Exception {
		this.hform = hform;
		this.id = id;
		this.sys = sys;
		this.data = data;
		this.out = out;
		this.request = request;
		form = sys.getForm(this.id, data.connection());
		this.resources = sys.getResources();
		gridFields = hform.getHTMLInterface().getUserInfo().getGridFields(form.getGuid(), form.getGridFields());

		this.rs = rs;
		// Passing this object lets the navigation code call back into it; the integer comes from
		// WFRConfig with a fallback value.
		nav = new HTMLNavigation(hform.getHTMLInterface(), this, WFRConfig.config().getInt(a.a(""), a.a("")), data, sys, form, rs, a.a(""), out);
		if (rs != null) {
			currentRow = rs.getRow();
		}
	}

	/**
	 * Returns true only when a non-grid view is asked for with no search fields: then rs is
	 * cleared and an empty form is shown instead of running a search.
	 */
	public boolean searchResults(List<String> fields, List<String> criter, List<String> type, boolean firstPage, boolean nullResults) throws Exception {
		boolean saf = false;
		if ((showType != HTMLFormSearch.SHOW_TYPE_GRID) && (fields.size() == 0)) {
			saf = true;
			rs = null;
			navigateResults(a.a(""), firstPage, nullResults);
		}
		else {
			int i = 0;
			ResultSet crs = null;
			Criteria criteria = new Criteria();
			// fields, criter and type are read in parallel by index, so criter and type must be at
			// least as long as fields, and each type must parse as an int.
			while (i < fields.size()) {
				criteria.addItem((fields.get(i)), criter.get(i), Integer.parseInt(type.get(i)));
				i++;
			}
			Criteria form_filter = data.getFormFilter(id);
			boolean erro = false;
			try {
				// Searches with the form's SQL after system parameters are applied, joining
				// criteria with AND and applying the stored form filter on the form's connection.
				crs = data.search(null, new PreparedSQL(data.parseSystemParams(form.getSQL()), data, request), criteria, "AND", false, form_filter, hform.getConnection());
			}
			catch (Exception e) {
				erro = true;
				out.println("");
				out.println(a.a(""));
				out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.ERROR_INCORRECT_SELECT_FILTER_FIELD)) + a.a(""));
				out.println("");
				if (showType != HTMLFormSearch.SHOW_TYPE_FORM) {
					navigateResults(a.a(""), firstPage, nullResults);
				}
			}
			if (!erro) {
				try {
					// A failure to rewind here is ignored; the call after storing the result set
					// rewinds it again.
					crs.beforeFirst();
				}
				catch (Exception e) {
				}
				// The result set, filter and criteria are kept in WFRData under the form id.
				data.setFormResultSet(id, crs);
				data.setFormFilter(id, form_filter);
				data.setFormLink(id, criteria);
				rs = crs;
				rs.beforeFirst();
				// Clearing currentRow and actualSel means no row matches in showResult, so
				// showResultsDown selects the last row.
				currentRow = -1;
				actualSel = -1;
				navigateResults(a.a(""), firstPage, nullResults);
			}
		}
		return saf;
	}

}
