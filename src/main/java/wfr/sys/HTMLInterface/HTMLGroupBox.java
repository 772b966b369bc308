/*
 * Renders a group box that writes no inner HTML. Its only output is the script line from
 * designJsObject, which adds the component's FORMA property after the base element's script. An
 * empty property is written as an empty string.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLGroupBox extends HTMLElement {

	private static final long serialVersionUID = -7967953585184761582L;

	// Constructors
	public HTMLGroupBox(HTMLInterface htmlf, WFRData data, WFRSystem system, WFRComponent c, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmlf, data, system, c, rs, out);
	}

	public void innerHTML(WFRPrintWriter out, String value) throws Exception {
		
	}
	
	// Design Control
	public void designJsObject() throws Exception {
		super.designJsObject();
		this.out.println(a.a("")+this.component.getCode()+a.a("")+(this.component.getProperty(ComponentProperty.FORMA).length() == 0 ? "" : this.component.getProperty(ComponentProperty.FORMA))+a.a(""));
	}

}
