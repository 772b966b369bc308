/*
 * Renders a combo box whose options come from two newline-separated property lists read line by
 * line in step: LISTA gives the labels, translated for the form, and VALORES gives the keys. The
 * constructor loads the pairs into keys and values, and getShowValue maps the current value to its
 * label. navigateResult prints the option list, filtered when a search is given. designJsObject
 * prints the element plus both lists as arrays. Of the navigation methods, only navigateResults
 * and searchResults produce output; the show methods do nothing and no result set is used.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLComboBox extends HTMLElement implements HTMLNavigationShow {

	private static final long serialVersionUID = -8687293613567996523L;

	/**
	 * StringTokenizer skips empty lines, so "A\n\nB" yields two entries. Each line is trimmed,
	 * translated when trans is true, and escaped with Functions.stringToJs; a separator piece is
	 * added only once something is already in the builder.
	 */
	public String toArray(String p, boolean trans) {
		
		StringBuilder s = new StringBuilder();
		StringTokenizer st = new StringTokenizer(p.trim(), "\n");
		while (st.hasMoreTokens()) {
			if (s.length() > 0)
				s.append(a.a(""));
			String f = st.nextToken().trim();
			if (trans)
				f = Functions.translate(f, component.getForm(), sys.getApplicationResources());
			s.append(a.a("")).append(Functions.stringToJs(f)).append(a.a(""));
		}
		return s.toString() + a.a("");
	}
	
	public ResultSet getNavigationResultSet() throws Exception {
		return null;
	}
	
	public HTMLComboBox(HTMLInterface htmli, WFRData sys, WFRSystem br, WFRComponent comp, 
			ResultSet rs, PrintWriter out) throws Exception {
		
		super(htmli, sys, br, comp, rs, out);
		StringTokenizer st = new StringTokenizer(comp.getProperty(ComponentProperty.VALORES), "\n");
		StringTokenizer sst = new StringTokenizer(comp.getProperty(ComponentProperty.LISTA), "\n");
		// The loop is driven by LISTA and takes one VALORES token per label, so VALORES needs at
		// least as many non-empty lines, or nextToken throws NoSuchElementException; extra keys
		// are ignored. Index i in keys always pairs with index i in values.
		while (sst.hasMoreTokens()) {
			String cd = st.nextToken().trim();
			String desc = Functions.translate(sst.nextToken().trim(), comp.getForm(), br.getApplicationResources());
			keys.add(cd);
			values.add(desc);
		}
	}
	
	public void innerHTML(WFRPrintWriter dos, String pref) throws Exception {
		if (component.isDBAware())
			out.println(a.a("") + component.getCode() + a.a("") + getJsValue() + a.a(""));
	}

	/**
	 * Field initializers run before the constructor body even though they are declared below it,
	 * so both lists exist when the constructor fills them.
	 */
	private List<String> keys = new ArrayList<String>();
	private List<String> values = new ArrayList<String>();

	/**
	 * Ignores its arguments and lists every option, since search is false.
	 */
	public void navigateResults(String p, boolean exact, boolean caseE) throws Exception {
		navigateResult(false, "", -1);
	}

    public void showResultsDown() throws Exception {}

    public void showResultsTop() throws Exception {}

    public void showResult(ResultSet rs) throws Exception {}
	
	/**
	 * Reads the placeholder text from configuration; it heads the option list and is the label
	 * shown when no key matches.
	 */
	private String getLookupDefaultText() {
		return WFRConfig.config().get(a.a(""), a.a(""));
	}
	
	/**
	 * Filters case-insensitively by searchType: 2 means contains, 3 starts with, 4 ends with. Any
	 * other type, or an empty v, shows every option. For example, v "ab" against the label "Cabo"
	 * passes type 2 but not type 3. Keys and labels are HTML-escaped.
	 */
	private void navigateResult(boolean search, String v, int searchType) {
		out.print(a.a("") + Settings.CHARSET + a.a(""));
		out.print(a.a(""));
		out.print(a.a("") + Functions.stringToXMLString(getLookupDefaultText()) + a.a(""));
		for (int i = 0; i < values.size(); i++) {
			String key = keys.get(i);
			String value = values.get(i);
			boolean show = true;
			if (search && !v.equals("")) {
				switch (searchType) {
					case 2: {
						show = value.toUpperCase().indexOf(v.toUpperCase(), 0) != -1;
						break;
					}
					case 3: {
						show = value.toUpperCase().startsWith(v.toUpperCase());
						break;
					}
					case 4: {
						show = value.toUpperCase().endsWith(v.toUpperCase());
						break;
					}
				}
			}
			if (show) {
				out.print(a.a(""));
				out.print(Functions.stringToHTMLString(key));
				out.print(a.a(""));
				out.print(Functions.stringToHTMLString(value));
				out.print(a.a(""));
			}
		}
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
	}

    /**
     * The parameter values shadows the field of the same name. Only the first value and the first
     * search type are used, and components, exact and caseE are ignored. A non-numeric type throws
     * NumberFormatException, and the result is always true.
     */
    public boolean searchResults(List<String> components, List<String> values, List<String> searchType, boolean exact, boolean caseE) throws Exception {
		String v = "";
		int searchT = -1;
		if (values != null && !values.isEmpty())
			v = values.iterator().next();
		if (searchType != null && !searchType.isEmpty())
			searchT = Integer.parseInt(searchType.iterator().next().toString());
		navigateResult(true, v, searchT);
		return true;
	}

    public String toArray(String p) {
		return toArray(p, false);
	}

	/**
	 * Walks both lists in step and returns the label of the first key equal to the current value,
	 * comparing as numbers when the value is numeric; with no match it returns the placeholder
	 * text.
	 */
	public String getShowValue() {
		
		Object value = getObjectValue();
		StringTokenizer stdesc = new StringTokenizer(component.getProperty(ComponentProperty.LISTA).trim(), "\n");
		StringTokenizer stkey = new StringTokenizer(component.getProperty(ComponentProperty.VALORES).trim(), "\n");
		String desc = "";
		String k = "";
		String show = getLookupDefaultText();
		while (stdesc.hasMoreTokens()) {
			k = stkey.nextToken().trim();
			desc = Functions.translate(stdesc.nextToken().trim(), component.getForm(), sys.getApplicationResources());
			boolean found = false;
			if (Functions.isNumeric(value))
				found = Functions.objectEquals(value, Functions.toNumber(k));
			else
				found = Functions.objectEquals(value, k);
			if (found) {
				show = desc;
				break;
			}
		}
		return show;
	}
	
	public void designJsObject() throws Exception {
        StringBuilder s = new StringBuilder();
        s.append(a.a("")).append(component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a(""));
        s.append(component.getForm().getSystem().getCode()).append(a.a(""));
        s.append(component.getForm().getCode()).append(a.a(""));
        s.append(component.getCode()).append(a.a(""));
        s.append(getX()).append(a.a(""));
        s.append(getY()).append(a.a(""));
        s.append(getWidth()).append(a.a(""));
        s.append(getHeight()).append(a.a(""));
        s.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
        s.append(getJsValue()).append(a.a(""));
        s.append(getShowValue()).append(a.a(""));
        s.append(a.a(""));
		out.println(s);
		// Labels are sent translated and keys untranslated; the placeholder goes out both
		// JS-escaped and XML-then-JS-escaped.
		out.println(a.a("") + component.getCodeStr() + a.a("") + toArray(component.getProperty(ComponentProperty.LISTA), true) + a.a(""));
		out.println(a.a("") + component.getCodeStr() + a.a("") + toArray(component.getProperty(ComponentProperty.VALORES)) + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(getLookupDefaultText()) + a.a(""));
		out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(Functions.stringToXMLString(getLookupDefaultText())) + a.a(""));
	}
	
	public String getValue() {
		return super.getValue();
	}
}
