/*
 * Renders a single-line edit control. The constructor decides once whether the control holds a
 * date and whether it holds a number, and those two flags then steer both innerHTML and
 * designJsObject. For an editable date, innerHTML reads the current value as a Calendar through
 * date(), writes month and year lines, and then hands off to the base rendering. designJsObject
 * adds a length limit, taken from the maximum-size property or else from the bound field's size,
 * plus type lines for numeric, date and password controls.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

/**
 * Edit control in a system.
 */
public class HTMLEdit extends HTMLElement {

	private static final long serialVersionUID = -2719943154148344760L;
	
	private boolean isDate;
	private boolean isNumeric;

	// Constructors
	public HTMLEdit(HTMLInterface htmlf, WFRData data, WFRSystem system, WFRComponent com, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmlf, data, system, com, rs, out);
		this.isDate = false;
		this.isNumeric = false;
		// Only a single bound field with a known first data field can set the date flag from its
		// type. Multiple-field components keep false here, though contentType 2 below still forces
		// the flag on.
		if (!com.isMultipleField() && com.getDataFields() != null && com.getDataFields()[0] != null) { 
			isDate = com.getDataFields()[0].getDataType().isDate() || com.getSQLTypeProperty() == Types.DATE;
		} 
		if (this.contentType == 2) { this.isDate = true; }
		// contentType 1 forces the numeric flag whatever isNumeric() reports.
		this.isNumeric = isNumeric() || this.contentType == 1; 
	}

	// Private Methods
	private Calendar date() throws Exception {
		Calendar calendar = Calendar.getInstance();
		// An empty value leaves the calendar at the current moment, so the month and year written
		// afterwards are today's.
		if (getValue().length() > 0) {
			// Encrypted components skip the database read and parse the shown value text instead.
			// A parse failure is swallowed and leaves the calendar at the current time.
			if (!this.component.isCrypt()) {
				Date dt = this.component.isMultipleField() ? null : this.rs.getDate(this.component.getFields()[0]);
				if (dt != null)
					calendar.setTime(new java.util.Date(dt.getTime()));
			} else {
				DateFormat sdf = new SimpleDateFormat("");
				java.util.Date d = null;
				try {
					d = sdf.parse(this.getShowValue());
				} catch (Exception e) {
				}
				if (d != null)
					calendar.setTime(d);
			}
		}
		return calendar;
	}

	// Class Methods
	public void innerHTML(WFRPrintWriter out, String value) throws Exception {
		if (this.component.isDBAware()) {
			if (isDate && !this.isReadOnly()) {
				 Calendar calendar = date();
				 // Calendar.MONTH is zero-based, so January is written as 0.
				 int month = calendar.get(Calendar.MONTH);
				 int year = calendar.get(Calendar.YEAR);
				 this.out.println(a.a("")+this.component.getCode()+a.a("")+month+a.a(""));
				 this.out.println(a.a("")+this.component.getCode()+a.a("")+year+a.a(""));
			}
			super.innerHTML(out,value);
		}
	}

	// Design Control
	public void designJsObject() throws Exception {
		super.designJsObject();
		String maxsize = this.component.getProperty(ComponentProperty.TAMANHO_MAXIMO);
		boolean maxsizeDefined = false;
		if (maxsize != null) {
			maxsize = maxsize.trim();
			if (maxsize.length() > 0) {
				int maxlength = Integer.parseInt(maxsize);
				if (maxlength > 0) {
					maxsizeDefined = true;
					this.out.println(a.a("")+this.component.getCode()+a.a("")+maxlength+a.a(""));
				}
			}
		}
		// The field-size fallback runs when the property is absent, blank or not positive, e.g.
		// "0" or "  ". Non-numeric text has already made parseInt throw.
		if (!maxsizeDefined) {
			if (this.component.isDBAware() && !this.component.isMultipleField() && this.component.getDataFields() != null && this.component.getDataFields()[0] != null && this.component.getDataFields()[0].getDataType().getSize() > 0) {
				this.out.println(a.a("")+this.component.getCode()+a.a("")+this.component.getDataFields()[0].getDataType().getSize()+a.a(""));
			}
		}
		
		if (isNumeric) { 
			this.out.println(a.a("")+this.component.getCode()+a.a("")); 
		}
		if (isDate) { this.out.println(a.a("")+this.component.getCode()+a.a("")); }
		if (this.component.isPassword()) { this.out.println(a.a("")+this.component.getCode()+a.a("")); }
	}
}
