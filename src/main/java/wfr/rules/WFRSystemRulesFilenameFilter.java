package wfr.rules;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.a;

import wfr.com.WFRSystem;

/**
 * Classe de filtro do nome dos arquivos de regras fontes (java) ainda
 * não compilados.
 */
public class WFRSystemRulesFilenameFilter implements FilenameFilter{

    private WFRSystem sys;
    
    public WFRSystemRulesFilenameFilter(WFRSystem sys){
        this.sys = sys;
    }
    
    public boolean accept(File dir, String name) {
        
        if (name != null 
                && name.startsWith(RulesFunctions.reduceVariable(sys.getCode())) 
                && name.endsWith(a.a(""))  ){
            return true;
        }else{
            return false;
        }
        
    } 
        
}
