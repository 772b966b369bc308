/*
 * Runs a Firebird script whose blocks may each declare their own statement terminator.
 * executeScript prepends a default terminator definition when the file lacks one, collects every
 * definition with setTerms, and splits the file into blocks. Block i uses the i-th definition's
 * new terminator, or its old one when the new one equals a fixed value, and blocks past the last
 * definition reuse the last one. Each block is split into statements and cleaned up, and each
 * non-blank statement that is reached is executed and committed at once. The returned log holds
 * the block text, plus the exception message if execution stops early.
 */
package wfr.sys.HTMLInterface;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public class HTMLExecuteScriptFireBird extends HTMLExecuteScript {	

	/**
	 * Filled by setTerms in match order, so index i pairs with the i-th block of the split script.
	 */
	private  List<Term> terms = new ArrayList<Term>();
	private static Logger logger = Logger.getLogger(HTMLExecuteScriptFireBird.class);
	String separador ;
	
	public HTMLExecuteScriptFireBird(DBConnection con, String local) {
		super(con,local);
	}
	
	/**
	 * One terminator definition: novo and antigo are the two captured groups of a definition
	 * match.
	 */
	class Term{
		public String novo;
		public String antigo;
	}
	
	public String executeScript() {
		/* Cada bloco do arquivo usa o separador definido pelo termo correspondente; 
		 * se o arquivo nao comecar com a definicao esperada, ela eh inserida no inicio. */
		String saida = "";
		 
		try {
			byte[] b = Functions.getBytesFromFile(this.local);
			String sql = new String(b);
			String posprotese = a.a("");
			// The default definition is prepended only when the file contains no definition marker
			// at all.
			if (sql.indexOf(a.a(""))==-1) {
				sql = posprotese + sql;
			};
			//Obtem todos os termos definidos no arquivo
			setTerms(sql);
			String[]ss = new String[]{""};
			
			ss = sql.split(a.a(""));
			
			// If the pattern found no definition, this get throws, and the catch below ends the
			// run with the message in the log.
			Term t = terms.get(0);
			
			for(int i=0; i < ss.length; i++){
				
				// When there are more blocks than definitions, the last t is kept. For example,
				// with three definitions and five blocks, blocks 3 and 4 both use the third.
				if(terms.size() > i){
					t = terms.get(i);
				}	 
				
				this.separador = t.novo;
				
				if(t.novo.equals(a.a(""))){
					this.separador = t.antigo;
				}
				
				String[]ssI = new  String[]{""};
				
				//Aqui verificamos se aquele bloco possui o separador
				if(ss[i].indexOf(this.separador)!=-1){
					
					String[]inExec = ss[i].split(a.a(""));
					// The split depends on whether the terminator already occurs in the first
					// piece of the block.
					if(inExec[0].indexOf(this.separador)!=-1){
						
						ssI = ss[i].split(a.a("") + this.separador);

					}else{

						ssI = ss[i].split(a.a(""));

					}

				}else{

					ssI = ss[i].split(a.a(""));

				}
				
				for(int j=0; j < ssI.length; j++){
					 
					String[]s = ssI[j].split(a.a(""));
					 
					  ssI[j] = ssI[j].replaceAll(a.a(""), a.a(""));
					 
					  ssI[j] = ssI[j].replaceAll("\n", a.a(""));
					 
					  if(ssI[j].indexOf(this.separador)!=-1){
						  String aux =  ssI[j].replace(this.separador, a.a(""));
						  // The first piece of a block only has its terminator stripped here and
						  // is not executed.
						  if(j==0){
							  if(aux.indexOf(a.a(""))!=-1){
								  aux = aux.replace(a.a(""),a.a(""));
							  }
							  
							  ssI[j] = aux;
							  
						  }else{
							  if(ssI[j].indexOf(this.separador)!=-1){
								  ssI[j].replace(this.separador,a.a(""));
							  }
							  ssI[j] = aux;
							if(ssI[j].trim().equals("")){
								
							}else{
								Statement stm = this.con.getStatement();
								stm.execute(ssI[j]);
								this.con.commit();
								 
							}
							 
						  }
					  }else if((i == ss.length || j < ssI.length) && !ssI[j].equals(a.a(""))){
						String[]z = ssI[j].split(a.a(""));
						int k = 0;
						if(z[0].equals(a.a(""))){
							//descarta o inicio do comando ate o primeiro caractere diferente
							for(;k < 50 && k < ssI[j].length();k++){
								if(!String.valueOf(ssI[j].charAt(k)).equals(a.a(""))){
									ssI[j] = ssI[j].substring(k);
									k=50;
								}
							}
							
						}
						if(ssI[j].trim().equals("")){
						}else{		
							Statement stm = this.con.getStatement();
							
							stm.execute(ssI[j]);
							
							this.con.commit();
						 }
					}	
					// The log records the block's raw lines as split before cleanup, not the
					// cleaned statements.
					for(int l=0; l < s.length; l++){
						  saida = saida + a.a("") + s[l];
					}				    
				}
			} 		
		}
		 catch(Exception e) {
			 logger.error("","",e);
           	 saida = saida + e.toString() + a.a("");
    	}
		return saida;
	}

	/**
	 * Adds one Term per match of the definition pattern, with group 1 trimmed into novo and group
	 * 2 into antigo. The list is never cleared, so a second call appends duplicates.
	 */
	private void setTerms(String sql) {
		Pattern pt = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
		Matcher mt = pt.matcher(sql);
		while (mt.find()) {
			Term term = new Term();
			term.antigo = mt.group(2).trim();
			term.novo = mt.group(1).trim();
			this.terms.add(term);
		}
	}
	
}
