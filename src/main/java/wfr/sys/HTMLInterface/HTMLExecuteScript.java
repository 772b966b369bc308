/*
 * Runs a SQL script file against a database connection. executeScript reads the file at local,
 * splits it on separador, and executes and commits each piece in turn. It returns a text log of
 * the lines it ran. Subclasses either set separador or override the whole method. Any failure ends
 * the loop and is logged, with its message appended to the returned log; pieces run before it stay
 * committed.
 */
package wfr.sys.HTMLInterface;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public abstract class HTMLExecuteScript {
	protected DBConnection  con;

	protected String local = "";
	protected String separador = "";
	private static Logger logger = Logger.getLogger(HTMLExecuteScript.class);

	public HTMLExecuteScript(DBConnection con, String local) {
		this.con = con;
		this.local = local;
	}
	
	public HTMLExecuteScript() {
		super();
	}
	
	public String executeScript() {
		String saida = "";
		try {
			byte[] b = Functions.getBytesFromFile(this.local);
			String sql = new String(b);
			String[] ss = sql.split(separador);
			//executa cada comando delimitado pelo separador
			for (int i = 0; i < ss.length; i++) {
				 String[] lines = ss[i].split(a.a(""));
				 ss[i].replace(a.a(""), "");
				 this.con.executeQuery(ss[i]);
				 // Each piece is committed on its own, so a later failure cannot roll back an
				 // earlier piece.
				 this.con.commit();
				 for (int j = 0; j < lines.length; j++) {
				    	saida = saida + a.a("") + lines[j];
				 }
				 saida = saida + a.a("");
			}
		}
		 catch(Exception e) {	
			 logger.error("SYSTEM","",e);
           	 saida = saida + e.toString() + a.a("");
           	}
		return saida;
		
		}
}
