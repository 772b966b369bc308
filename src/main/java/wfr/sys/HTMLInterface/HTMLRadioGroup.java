/*
 * Radio button group element. designJsObject writes the script line that creates the group with
 * its label and value lists, then its column count. getShowValue maps the stored value back to its
 * label, and innerHTML writes the current value for DB-aware components. Labels come from the
 * LISTA property and values from VALORES, and the two are paired by position after both are split
 * into lines.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLRadioGroup extends HTMLElement
{
    
	private static final long serialVersionUID = -3448526679425629566L;

	public void designJsObject() throws Exception
    {
        StringBuilder line = new StringBuilder();
        line.append(a.a(""));
        line.append(component.getCode()).append(a.a(""));
        line.append(this.getClass().getSimpleName()).append(a.a(""));
        line.append(component.getForm().getSystem().getCode()).append(a.a(""));
        line.append(component.getForm().getCode()).append(a.a(""));
        line.append(component.getCode()).append(a.a(""));
        line.append(this.getX()).append(a.a(""));
        line.append(this.getY()).append(a.a(""));
        line.append(this.getWidth()).append(a.a(""));
        line.append(this.getHeight()).append(a.a(""));
        line.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
        line.append(this.getJsValue()).append(a.a(""));
        
        // LISTA and VALORES are split into lines and paired by position. StringTokenizer skips
        // empty lines, so a blank entry in one list shifts the pairing, and having fewer values
        // than labels makes values.nextToken() throw NoSuchElementException.
        String strLista = component.getProperty(ComponentProperty.LISTA).trim();
        strLista = strLista.replaceAll(a.a(""), "\n");
        String strValues = component.getProperty(ComponentProperty.VALORES).trim();
        strValues = strValues.replaceAll(a.a(""), "\n");
        StringTokenizer lista = new StringTokenizer(strLista, "\n");
        StringTokenizer values = new StringTokenizer(strValues, "\n");
        StringBuilder valueList = new StringBuilder();        
        
        valueList.append("");
       
        StringBuilder itensList = new StringBuilder(); 
        itensList.append("");
        
        while (lista.hasMoreTokens())
        {
        	// Labels are translated with the form and application resources before being escaped;
        	// values are only escaped.
        	String item = Functions.translate(lista.nextToken().trim(), component.getForm(), sys.getApplicationResources());
            itensList.append(a.a("")).append(Functions.stringToJs(item)).append(a.a(""));
            valueList.append(a.a("")).append(Functions.stringToJs(values.nextToken().trim())).append(a.a(""));
            
            // The separator goes only between entries, so nothing follows the last one.
            if (lista.hasMoreTokens())
            {
                itensList.append(a.a(""));
                valueList.append(a.a(""));
            }
        }
        
        itensList.append(a.a(""));
        valueList.append(a.a(""));
        
        line.append(itensList);
        line.append(a.a(""));
        line.append(valueList);
        line.append(a.a(""));
        out.println(line);
        
        int qtdeColunas = 1;
        
        String tmp = component.getProperty(ComponentProperty.QTDE_COLUNAS);
        
        // An empty QTDE_COLUNAS keeps one column, a non-numeric value makes parseInt throw
        // NumberFormatException, and zero or a negative count is raised to 1.
        if (tmp.length() > 0)
        {
            qtdeColunas = Integer.parseInt(tmp);                
        }
        
        if (qtdeColunas <= 0)
            qtdeColunas = 1;
        
        out.println(a.a("") + component.getCode() + a.a("") + qtdeColunas + a.a(""));
    }
    
    /**
     * Returns the LISTA label paired with the current value: with labels A, B and values 1, 2,
     * value 2 returns B. When no value matches, the loop ends on the last label and returns it,
     * and an empty list returns an empty string. Labels here are not translated, and a null value
     * makes compareTo throw.
     */
    public String getShowValue()
    {
        String value = this.getValue();
       
        String strLista = component.getProperty(ComponentProperty.LISTA);
        String strValues = component.getProperty(ComponentProperty.VALORES);
        strLista = strLista.replaceAll(a.a(""), "\n");
        strValues = strValues.replaceAll(a.a(""), "\n");
        StringTokenizer lista = new StringTokenizer(strLista, "\n");
        StringTokenizer values = new StringTokenizer(strValues, "\n");
        
        String retorno = "", tmp = "";
        
        while (lista.hasMoreTokens())
        {
            tmp = values.nextToken().trim();
            retorno = lista.nextToken().trim();
            
            if (tmp.compareTo(value) == 0)
                break;            
        }
        
        return retorno;
    }
    
    public HTMLRadioGroup(HTMLInterface interf, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rsPage, PrintWriter out) throws Exception
    {
        super(interf, data, sys, com, rsPage, out);
    }
    
    /**
     * creates the cell contents
     */
    public void innerHTML(WFRPrintWriter out, String value) throws Exception 
    {
        // Only DB-aware components write anything: one line with the component code and its
        // current JS value.
        if (component.isDBAware()) 
        {
    		this.out.println(a.a("") + component.getCode() + a.a("") + 
            getJsValue() + a.a(""));
        }
    }
}
