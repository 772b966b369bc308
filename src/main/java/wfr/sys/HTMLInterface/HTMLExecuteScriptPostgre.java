/*
 * Runs a PostgreSQL script line by line, gathering lines into SQLToken until a line closes a
 * statement, then executing and committing that statement through ExecuteScriptChunk. A line with
 * a group-start marker sets StatementGroup, so the lines that follow keep accumulating until a
 * group-end marker clears it; this keeps multi-line bodies together. saida collects each executed
 * statement and is returned. An exception stops the run and appends its message. The fields
 * persist across calls, so a second run on the same instance continues from the earlier state.
 */
package wfr.sys.HTMLInterface;

import java.sql.Statement;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class HTMLExecuteScriptPostgre extends HTMLExecuteScript {

	private String SQLToken = "";
	private String CurrentRow="";
	private String saida;
	private boolean StatementGroup;
	private String resultado;
	private static Logger logger = Logger.getLogger(HTMLExecuteScriptPostgre.class);
	
	
	public HTMLExecuteScriptPostgre(DBConnection con, String local) {
		super(con, local);
		CurrentRow = "";
		saida = "";
		resultado = "";
	}

	public void ExecuteScriptChunk(String vchunk) throws Exception {
		// Blank chunks are skipped without touching the connection.
		if (!vchunk.trim().equals(""))
		{
			Statement stm = this.con.getStatement();
			stm.execute(vchunk);
			this.con.commit();
		}
	}

	public String executeScript() {
		try 
		{
			byte[] bytes = Functions.getBytesFromFile(this.local);
			String sql = new String(bytes);
			StatementGroup = false;
			// The limit -1 keeps trailing empty strings, so rows has exactly as many entries as
			// getQuantidadeLinhas counts: "a\nb\n" gives three rows and a count of 3.
			String[] rows = sql.split("\n", -1);
			for (int i=0; i< getQuantidadeLinhas(sql); i++)
			{
				CurrentRow = rows[i].trim();
				if (StatementGroup != true) 
				{
					if (CurrentRow.indexOf(a.a("")) != -1)
					{
						StatementGroup = true;
					}
				}
				if (StatementGroup == true)
				{
					if (CurrentRow.indexOf(a.a("")) != -1)
					{
						StatementGroup = false;
					}
				}
				if (CurrentRow.indexOf(a.a("")) != -1 || StatementGroup == true || CurrentRow.indexOf(a.a(""))==-1) 
				{
					if (!CurrentRow.endsWith(a.a("")) && CurrentRow.indexOf(a.a("")) == -1 || StatementGroup == true) 
					{
						SQLToken = SQLToken + a.a("") + rows[i];	
						
					} else
					{
						SQLToken = SQLToken + a.a("") + rows[i];
						resultado = resultado + a.a("") + SQLToken;
						saida = saida + a.a("") +  SQLToken;
						ExecuteScriptChunk(SQLToken);
						SQLToken = "";	
						
					}
					resultado = resultado + a.a("") + SQLToken;
					
				}
			}	
		}
		 catch(Exception e) {
			 	logger.error("","" ,e);
				saida = saida + e.toString() + a.a("");
		}
		return saida;
		
	}
	
	/**
	 * Counts newline characters plus one, so an empty string gives 1.
	 */
	public int getQuantidadeLinhas(String sql){
		int linha = 1;
		for(int i=0;i < sql.length();i++){
			if(String.valueOf(sql.charAt(i)).equals("\n")){
				linha++;
			}
		}	
		return linha;
	}
	
	
}
