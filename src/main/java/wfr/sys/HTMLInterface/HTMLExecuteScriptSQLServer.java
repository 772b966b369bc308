/*
 * Runs scripts through the shared base splitter, using the statement separator supplied by the
 * caller.
 */
package wfr.sys.HTMLInterface;

import wfr.database.DBConnection;

public class HTMLExecuteScriptSQLServer extends HTMLExecuteScript {
	public HTMLExecuteScriptSQLServer(DBConnection con, String local,String separador) {
		super(con,local);
		this.separador = separador;
	}
}
