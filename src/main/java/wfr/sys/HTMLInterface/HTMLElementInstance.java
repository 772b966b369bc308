/*
 * Callback that lets HTMLElementFactory build a custom element in place of its built-in chart or
 * series class. Implementations receive the same arguments as the built-in constructors.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * Creates generic components in a system.
 */
public interface HTMLElementInstance {
	
	public HTMLElement newInstance(HTMLInterface htmlfr, WFRData data, WFRSystem system, WFRComponent c, ResultSet rs, PrintWriter out) throws Exception;

}
