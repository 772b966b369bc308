/*
 * Renders a checkbox form element whose checked and unchecked states are the text values in
 * VALOR_CHECK and VALOR_UNCHECK. Both the current and the old show value are trimmed.
 * getGridShowValue turns the current value into a state code for grid cells, and designJsObject
 * and innerHTML print the element's definition and current value.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLCheckbox extends HTMLElement {

	private static final long serialVersionUID = 2769074306566322486L;

	public HTMLCheckbox(HTMLInterface htmli, WFRData sys, WFRSystem br,
			WFRComponent comp, ResultSet rs, PrintWriter out) throws Exception {
		
		super(htmli, sys, br, comp, rs, out);
	}
	
	public String getShowValue() {
		return super.getShowValue().trim();
	}
	
	/**
	 * The state code is 1 when the trimmed value equals VALOR_CHECK ignoring case, 0 when it
	 * equals VALOR_UNCHECK, and 2 otherwise. Check is tested first, so if both properties hold the
	 * same text the result is 1. For example, with check S and uncheck N, a stored " n " trims to
	 * n and yields 0.
	 */
	public String getGridShowValue(HTMLElement el, int rowsLoad, int rowIndex) {
		int value = 2;
		if (component.getProperty(ComponentProperty.VALOR_CHECK).equalsIgnoreCase(getShowValue())) {
			value = 1;
		} else if (component.getProperty(ComponentProperty.VALOR_UNCHECK).equalsIgnoreCase(getShowValue())) {
			value = 0;
		}
		return a.a("") + el.getComponent().getCode() + a.a("") + value + a.a("") + a.a("") 
			+ Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_CHECK)) + a.a("") + a.a("")
			+ Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_UNCHECK)) + a.a("") 
			+ component.getCode() + a.a("") + getRow() + a.a("") + getGridJSONProperties() + a.a("");			    
	}
	
	public void innerHTML(WFRPrintWriter dos, String pref) throws Exception {
		// Nothing is printed for a checkbox that is not bound to the database.
		if (component.isDBAware())
			out.println(a.a("") + component.getCode() + a.a("") + getJsShowValue() + a.a(""));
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
        s.append(getJsShowValue()).append(a.a(""));
        s.append(component.getProperty(ComponentProperty.VALOR_CHECK)).append(a.a(""));
        s.append(component.getProperty(ComponentProperty.VALOR_UNCHECK)).append(a.a(""));
        s.append(a.a(""));
		out.println(s);
	}

    /**
     * Returns the result set's current row, or -1 when there is no result set or getRow throws;
     * the exception is dropped.
     */
    public int getRow() {
		int r = -1;
		try {
			if (rs != null)
				r = rs.getRow();
		} catch (Exception e) {}
		return r;
	}
	
	public String getOldShowValue() {
        return super.getOldShowValue().trim();
	}
}
