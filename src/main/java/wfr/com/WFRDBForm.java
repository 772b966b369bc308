/*
 * Loads one form's definition from database rows: a property map, an ordered component list, and a
 * write-back of a flag for the form. Every query reads through the inherited db connection and is
 * keyed by the form's integer code. Each result set or statement is closed in a finally block, so
 * it is released even when a column read throws.
 */
package wfr.com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Logger;

public class WFRDBForm extends WFRForm {
	private static final long serialVersionUID = -4027689799742860371L;
	private static Logger logger = Logger.getLogger(WFRForm.class);

	/**
	 * This body runs no query; it stores the code both as an int and as its string form, and takes
	 * the resources from sys.
	 */
	public WFRDBForm(WFRSystem sys, int code) throws Exception {
		this.sys = sys;
		this.code = code;
		this.codeStr = String.valueOf(code);
		this.resources = sys.getResources();
	}

	public WFRDBForm(WFRSystem sys, DBConnection dbConnection, int code) throws Exception {
		super(sys, dbConnection, code);
	}

	/**
	 * The code is put first, then columns from the first row of the main query in a fixed order;
	 * if that query returns no rows, the map holds only the code.
	 */
	protected WebrunProperties createFormProperties() throws Exception {
		WebrunProperties prop = new WebrunProperties();
		prop.put(a.a(""), code);

		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(
				a.a(""),
				code);

			if (rs.next()) {
				prop.putRsString(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsString(a.a(""), rs);
				prop.putRsString(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsInt(a.a(""), rs);
				prop.putRsString(a.a(""), rs);
				prop.putRsString(a.a(""), rs);
				prop.putRsString(a.a(""), rs);

				// The second query runs only when the main row exists, and only its first row is
				// read; its result set is closed in its own finally before the outer one.
				ResultSet rs1 = null;
				try {
					rs1 = db.getResultSetParameterized(
						a.a(""),
						code);
					if (rs1.next()) {
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);
						prop.putRsString(a.a(""), rs1);

					}
				}
				finally {
					DBConnection.close(rs1);
				}

			}

		}
		finally {
			DBConnection.close(rs);
		}
		return prop;
	}

	protected List<WFRComponent> createComponentsList() throws Exception {
		ArrayList<WFRComponent> components = new ArrayList<WFRComponent>();

		ResultSet rs = null;
		try {
			rs = db.getResultSetParameterized(
				a.a(""),
				code);
			while (rs.next()) {
				// The second argument is the first character of a string column; an empty string
				// there throws StringIndexOutOfBoundsException and a null throws
				// NullPointerException.
				WFRComponent component = new WFRComponent(db, this, rs.getInt(a.a("")),
					rs.getString(a.a("")).charAt(0));
				components.add(component);
			}
			// Components are kept in the order the query returns them.
			components.trimToSize();

		}
		finally {
			DBConnection.close(rs);
		}
		return components;
	}

	/**
	 * Runs through the caller's connection rather than the inherited db, so it joins whatever work
	 * that connection is doing; the boolean only chooses the first parameter's value.
	 */
	public void updateLog(boolean trueCreate, DBConnection dbConnection) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(a.a(""));
		sql.append(a.a(""));
		sql.append(a.a(""));
		PreparedStatement pstmt = null;
		try {
			pstmt = dbConnection.getPreparedStatement(sql.toString());
			pstmt.setString(1, trueCreate ? "" : "");
			pstmt.setLong(2, code);
			pstmt.executeUpdate();
		}
		finally {
			DBConnection.close(pstmt);
		}
	}
}
