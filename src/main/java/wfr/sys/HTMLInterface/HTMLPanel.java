/*
 * Panel element whose construction is left entirely to HTMLElement. It overrides setZIndexJS with
 * an empty body, so the panel's z-index is never changed, and innerHTML writes no cell content for
 * any value.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLPanel extends HTMLElement 
{
	private static final long serialVersionUID = 3609711386278830056L;
	
	public HTMLPanel(HTMLInterface interf, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rsPage, PrintWriter out) throws Exception 
    {
        super(interf, data, sys, com, rsPage, out);
    }

    protected void setZIndexJS()
    {        
        /* does nothing. does not change panel Z-Index. */        
    }
    
    public void innerHTML(WFRPrintWriter out, String value) throws Exception
    { 
        
    }
}
