/*
 * Renders a hidden field with no visible markup. designJsObject replaces the base script with one
 * line carrying the class name, system code, form code, component code and shown value, and the
 * z-index script is suppressed. getGridField joins the component's field names into one string.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLHidden extends HTMLElement {

	private static final long serialVersionUID = 1494789405930685982L;

	public HTMLHidden(HTMLInterface htmlf, WFRData data, WFRSystem system, WFRComponent c, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmlf, data, system, c, rs, out);
	}
	
	@Override
	public void designJsObject() throws Exception {
		StringBuilder sb = new StringBuilder();
		String className = this.getClass().getName();
		// Keeps the class name after the last occurrence of the marker. When the marker is absent,
		// pos is -1 and the full name is kept.
		int pos = className.lastIndexOf(a.a(""));
		className = className.substring(pos+1);
		sb.append(a.a("")).append(this.component.getCode()).append(a.a("")).append(className).append(a.a("")).append(this.component.getForm().getSystem().getCode()).append(a.a("")).append(this.component.getForm().getCode()).append(a.a("")).append(this.component.getCode()).append(a.a("")).append(this.getJsShowValue()).append(a.a("")).append(a.a(""));
		this.out.println(sb);
	}

	@Override
	protected void setZIndexJS() {
	}
	
	/**
	 * The separator goes only between names, so one field gives just that name and an empty array
	 * gives an empty string.
	 */
	public String getGridField(){
		StringBuilder sb = new StringBuilder();
		String[] fields = this.component.getFields();
		for (String field : fields) {
			if (sb.length() > 0) {
				sb.append(a.a("")).append(field);
			} else {
				sb.append(field);
			}
		}
		return sb.toString();
	}

	

	
}
