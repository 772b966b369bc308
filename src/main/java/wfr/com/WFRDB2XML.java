/*
 * Builds a nested text document describing one module from database rows and saves it to a file.
 * The caller supplies a module name to transform, which reads the module row and appends its
 * header fields to a single shared StringBuffer. It then appends every menu through createFR_Menu,
 * which recurses into submenus, and every form through createFR_Form. Each form adds one
 * data-source block and its components, and each component adds its properties and actions. Every
 * nested ResultSet is closed in a finally block, and indentation grows by two spaces per nesting
 * level.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.ArrayList;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Settings;

public class WFRDB2XML {

	/**
	 * Shared connection used for every query in this class; the class never opens or closes it.
	 */
	private DBConnection db;

	/**
	 * Constructor for WFRDB2XML.
	 * @param con
	 * @throws Exception
	 */
	public WFRDB2XML(DBConnection con) throws Exception {
		db = con;
	}
	
	
	/**
	 * Returns a fixed text when the value is null, and otherwise the value wrapped between a fixed
	 * prefix and suffix.
	 */
	public String getCheckNullSQL(String msg) {
		if (msg == null)
			return a.a("");
		else
			return a.a("")+msg+a.a("");
	}	
	

	/**
	 * Turns null into a fixed text so that string concatenation never prints the word null.
	 */
	public String getCheckNull(String msg) {
		if (msg == null)
			return a.a("");
		else
			return msg;
	}	

	/**
	 * @param rs
	 * @param form
	 * @param space
	 * @throws Exception
	 */
	private void createFR_Component(ResultSet rs, StringBuffer form, String space) throws Exception {

		// The leading newline starts each component block on a fresh line.
		form.append("\n"+space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a("")+getCheckNull(rs.getString(a.a(""))) +a.a(""));
		
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
	
		ResultSet p = null;
		try {
			// The property query takes two integer columns of the current component row;
			// properties are indented two spaces deeper than the component.
			p = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")), rs.getInt(a.a("")));
			
			while (p.next())
				createFR_Propriedade(p, form, space +"  ");
			
		} finally {
			DBConnection.close(p);
		}

		ResultSet acoes = null;
		try {
			// Actions use the same two keys but stay at the component's own indentation.
			acoes = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")), rs.getInt(a.a("")));
			
			while (acoes.next())
				createFR_Acaocomponente(acoes, form, space);
			
		} finally {
			DBConnection.close(acoes);
		}
		
		form.append(space+a.a(""));
	}
	
	
	
	private void createFR_Acaocomponente(ResultSet rs, StringBuffer form, String space) throws Exception {

		// This column is not passed through getCheckNull, so a null value is printed as the text
		// null.
		form.append(space+a.a("")+rs.getString(a.a(""))+a.a(""));
	
		ResultSet p = null;
		try {
			// The lookup takes two integer columns and one string column of the current action
			// row.
			p = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")), rs.getInt(a.a("")), rs.getString(a.a("")));
			
			// values already written, used to emit the header only once per value
			ArrayList<String> acao = new ArrayList<String>();
			while (p.next()) {
				if (acao.indexOf(p.getString(a.a("")))==-1)
					form.append(space+a.a("")+getCheckNull(p.getString(a.a("")))+a.a(""));
				
				form.append(space + a.a("") + getCheckNull(p.getString(a.a("")))+a.a("")+p.getString(a.a(""))+a.a("")+a.a(""));
				acao.add(getCheckNull(p.getString(a.a(""))));
			}
			
			acao.trimToSize();
			// The closing text is written only when at least one row was written; trimToSize
			// changes capacity, not size.
			if (acao.size() > 0)
				form.append(space+a.a(""));
			
			form.append(space+a.a(""));
		} finally {
			DBConnection.close(p);
		}
	}

	
	
	

	/**
	 * Builds the XML of a module and saves it to a file.
	 * 
	 * @param modname
	 * @param file
	 * @return the generated XML
	 * @throws Exception
	 */
	public StringBuffer transform(String modname, String file) throws Exception {
		StringBuffer form = new StringBuffer();

		ResultSet rs = null;
		try {
			// Only the first matching module row is used; with no row the buffer stays empty, yet
			// the empty text is still saved below.
			rs = db.getResultSetParameterized(a.a(""), modname);
			
			if (rs.next()) {
				// The header embeds Settings.CHARSET, the same charset used to encode the bytes at
				// save time.
				form.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
				form.append(a.a("")+modname+a.a(""));
				form.append(a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
				form.append(a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
				form.append(a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
				form.append(a.a("")+getCheckNullSQL(rs.getString(a.a("")))+a.a(""));
				form.append(a.a("")+getCheckNullSQL(rs.getString(a.a("")))+a.a(""));
				form.append(a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
				
				
				ResultSet f = null;
				try {
					// Menus and forms are queried by the same module name and written in that
					// order, menus first.
					f = db.getResultSetParameterized(a.a(""), modname);
					
					while (f.next())
						createFR_Menu(f, form, "  ");
					
				} finally {
					DBConnection.close(f);
				}
				
				ResultSet m = null;
				try {
					m = db.getResultSetParameterized(a.a(""), modname);
					
					while (m.next())
						createFR_Form(m, form, "  ");
					
				} finally {
					DBConnection.close(m);
				}

				// The root closing text is appended only when the module row was found.
				form.append(a.a(""));
			}
		} finally {
			// The module cursor stays open while the nested menu and form queries run, and is
			// closed only after them.
			DBConnection.close(rs);
		}
		
		
		// The bytes are encoded with Settings.CHARSET so the file matches the charset named in its
		// header.
		Functions.saveBytesToFile(form.toString().getBytes(Settings.CHARSET), file);

		// Returns the same buffer that was written to the file.
		return form;
	}
	
	
	
	
	
	
	/**
	 * @param rs
	 * @param form
	 * @param space
	 * @throws Exception
	 */
	private void createFR_Propriedade(ResultSet rs, StringBuffer form, String space) throws Exception {
		String valor = rs.getString(a.a(""));
		// The value is wrapped only when another column contains the text SQL and the value is not
		// null; otherwise it is written as is, and a null prints as null.
		if (rs.getString(a.a("")) != null && rs.getString(a.a("")).indexOf("SQL") != -1 && valor != null)
			valor = a.a("")+valor+a.a("");

		form.append(space+a.a("")+rs.getString(a.a(""))+a.a("")+valor+a.a(""));
	}

	
	/**
	 * @param rs
	 * @param form
	 * @param space
	 * @throws Exception
	 */
	private void createFR_Fontedados(ResultSet rs, StringBuffer form, String space) throws Exception {
		form.append("\n"+space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		// Four of these fields go through getCheckNullSQL and are wrapped rather than written raw.
		form.append(space+a.a("")+getCheckNullSQL(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNullSQL(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNullSQL(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNullSQL(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
	}

	
	
	
	
	/**
	 * @param rs
	 * @param form
	 * @param space
	 * @throws Exception
	 */
	private void createFR_Form(ResultSet rs, StringBuffer form, String space) throws Exception {

		form.append("\n"+space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));

		ResultSet f = null;
		try {
			// Uses if rather than while, so at most one data-source row is written per form.
			f = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")));
			if (f.next())
				createFR_Fontedados(f, form, space);
		} finally {
			DBConnection.close(f);
		}

		ResultSet c = null;
		try {
			c = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")));

			// Components are indented two spaces deeper than the form.
			while (c.next())
				createFR_Component(c, form, space+"  ");

		} finally {
			DBConnection.close(c);
		}

		
		form.append(space+a.a(""));
	}


	/**
	 * Writes a menu and, recursively, its submenus.
	 * 
	 * @param rs
	 * @param form
	 * @param space
	 * @throws Exception
	 */
	private void createFR_Menu(ResultSet rs, StringBuffer form, String space)
			throws Exception {
		// The first field skips getCheckNull, so a null is printed as null.
		form.append("\n"+space+a.a("")+rs.getString(a.a(""))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));
		form.append(space+a.a("")+getCheckNull(rs.getString(a.a("")))+a.a(""));

		ResultSet m = null;
		try {
			// Child menus are selected by an integer column of the current row. A top menu is
			// indented two spaces, its children four and its grandchildren six, and recursion
			// stops when a query returns no rows.
			m = db.getResultSetParameterized(a.a(""), rs.getInt(a.a("")));

			while (m.next())
				createFR_Menu(m, form, space+"  ");
		} finally {
			DBConnection.close(m);
		}

		// Closes the menu only after all its submenus, so children are written inside their
		// parent.
		form.append(space+a.a(""));
	}


}
