package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

/**
 * PrintWriter that collects the written text in a buffer,
 * optionally rewriting script content.
 */

public class WFRPrintWriter extends PrintWriter{
		protected StringBuffer saida = new StringBuffer();
		private boolean modifyScripts = true;

		public WFRPrintWriter(Writer out,boolean mod) {          
			super(out,false);
			modifyScripts = mod;
		} 


		/**
		 * Appends a string to the buffer, rewriting it when script
		 * modification is enabled.
		 * @param str String to be write
		 */
	    @Override
	    public void write(String str) {
			if(modifyScripts && !str.trim().startsWith(a.a(""))
			&& !str.trim().startsWith(a.a(""))
              && !str.trim().startsWith(a.a(""))) {
		      str = str.replaceAll(a.a(""),a.a(""));      
			  str = str.replaceAll(a.a(""),a.a(""));        
		      str = str.replaceAll(a.a(""),a.a(""));
			}
		  saida.append(str);
	    }
		
		/**
		 * Obtém o Valor de Saida
		 * @return Saida
		 */
		public String getSaida(){
			return saida.toString().trim();
		}

		public void setSaida(String s){
		  saida = new StringBuffer();
		  saida.append(s);
		}

        /**
         * Appends a newline to the buffer unless scripts are being modified.
         */
        @Override
        public void println() {
 		  if(modifyScripts)
		    return;
          saida.append("\n");
        }

		public WFRPrintWriter(Writer out) {          
			super(out,false);
		}
}
