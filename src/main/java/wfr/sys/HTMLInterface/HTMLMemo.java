/*
 * Adds memo-specific script lines after the base element's output. It prints a maximum length
 * taken from TAMANHO_MAXIMO when that is positive, or otherwise from the size of the single bound
 * data field, then optional line-wrap and rich-text settings.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLMemo extends HTMLElement {
   private static final long serialVersionUID = -8580739982870645581L;
   
   public HTMLMemo(HTMLInterface _htmli, WFRData _data, WFRSystem _sys, WFRComponent _component, ResultSet _rs, PrintWriter _out) throws Exception {
      super(_htmli, _data, _sys, _component, _rs, _out);
   }
   
   @Override
   public void designJsObject() throws Exception {
      super.designJsObject();
      
      boolean tamanhoMaxDefinido = false;
      
      String propVal = component.getProperty(ComponentProperty.TAMANHO_MAXIMO);
      
      if (propVal != null && propVal.trim().length() > 0) {
         // Non-numeric text throws NumberFormatException, which leaves designJsObject.
         int tamMaxProp = Integer.parseInt(propVal.trim());
         
         if (tamMaxProp > 0) {
            tamanhoMaxDefinido = true;
            out.println(a.a("") + component.getCode() + a.a("") + tamMaxProp + a.a(""));
         }
      }
      
      // The fallback needs a data-bound, single-field memo whose field size is positive. Example:
      // a blank property with a field size of 200 prints 200.
      if (!tamanhoMaxDefinido) {
         if (component.isDBAware() && !component.isMultipleField()) {
            if (component.getDataFields() != null && component.getDataFields()[0] != null && component.getDataFields()[0].getDataType().getSize() > 0)
               out.println(a.a("") + component.getCode() + a.a("") + component.getDataFields()[0].getDataType().getSize() + a.a(""));
         }
      }
      
      propVal = component.getProperty(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA);
      if (propVal.trim().length() > 0)
         out.println(a.a("") + component.getCode() + a.a("") + component.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA) + a.a(""));
      
      propVal = component.getProperty(ComponentProperty.TEXTO_RICO);
      if (propVal != null && propVal.trim().length() > 0) {
         // Only the values 1 and 2 produce a rich-text line; any other number prints nothing.
         int iPropVal = Integer.parseInt(propVal.trim());
         if (iPropVal == 1 || iPropVal == 2)
            out.println(a.a("") + component.getCode() + a.a("") + iPropVal + a.a(""));
      }
   }
}
