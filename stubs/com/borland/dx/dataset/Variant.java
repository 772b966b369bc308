/*
 * Stands in for com.borland.dx.dataset.Variant of Borland DataExpress (outside code that no registry serves):
 * only the members wfr.com.report.ScriptletReportScriplet calls. A Variant holds one value.
 */
package com.borland.dx.dataset;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class Variant {

	public static final int INT = 4;
	public static final int DOUBLE = 7;
	public static final int DATE = 13;
	public static final int TIME = 14;
	public static final int TIMESTAMP = 15;
	public static final int STRING = 16;

	private Object value;

	public Variant() {
	}

	public void setInt(int value) {
		this.value = Integer.valueOf(value);
	}

	public void setDouble(double value) {
		this.value = Double.valueOf(value);
	}

	public void setString(String value) {
		this.value = value;
	}

	public void setDate(Date value) {
		this.value = value;
	}

	public void setTime(Time value) {
		this.value = value;
	}

	public void setTimestamp(Timestamp value) {
		this.value = value;
	}

	public boolean isNull() {
		return value == null;
	}

	public Object getAsObject() {
		return value;
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}
}
