/*
 * Writes the client-side script for a wait component. designJsObject builds one constructor line
 * from the element's class name, the system, form and component codes, and the position and size.
 * The last argument is the displayed value for database-aware components and the description
 * otherwise. An initialization line for the same component code follows.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLWait extends HTMLElement {
    private static final long serialVersionUID = 1L;

    public HTMLWait(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out) throws Exception {
        super(htmli, data, sys, com, rs, out);
        // Marks the element as not tabable.
        this.tabable = false;
    }

    @Override
	public void designJsObject() throws Exception {
        // This local builder shadows the out field; the finished line is written through this.out.
        StringBuilder out = new StringBuilder();

        out.append(a.a("")).append(this.component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a(""));
        out.append(this.component.getForm().getSystem().getCode()).append(a.a("")); 
        out.append(this.component.getForm().getCode()).append(a.a("")); 
        out.append(this.component.getCode()).append(a.a("")); 
        out.append(this.getX()).append(a.a("")); 
        out.append(this.getY()).append(a.a("")); 
        out.append(this.getWidth()).append(a.a(""));
        out.append(this.getHeight()).append(a.a("")); 
        if (this.component.isDBAware()) {
            out.append(this.getJsShowValue()).append(a.a(""));
        }
        else {
            out.append(this.getDescription()).append(a.a(""));
        }
        out.append(a.a(""));
        
        this.out.println(out);
        
        initializeComponent(this.out);
    }
    
    /**
     * Writes to the given writer, which designJsObject passes as this.out.
     */
    public void initializeComponent(PrintWriter out) {
    	out.println(a.a("")+this.component.getCode()+a.a(""));
    }

    @Override
	public int getWidth() {
    	return this.component.getWidth();
    }
}
