/*
 * Renders a label component as script lines. designJsObject prints an object with geometry and
 * either the record's show value (data-bound) or the description, then optional alignment and wrap
 * lines. innerHTML reprints the value for data-bound labels only.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLLabel extends HTMLElement {
   private static final long serialVersionUID = -1539993806327604851L;
   
   @Override
   public void innerHTML(WFRPrintWriter _out, String _tabIndex) throws Exception {
      // Labels that are not data-bound print nothing here; their text comes only from
      // designJsObject.
      if (component.isDBAware()) {
         out.println(a.a("") + component.getCode() + a.a("") + getJsShowValue() + a.a(""));
      }
   }
   
   public HTMLLabel(HTMLInterface _htmli, WFRData _data, WFRSystem _sys, WFRComponent _component, ResultSet _rs, PrintWriter _out) throws Exception {
      super(_htmli, _data, _sys, _component, _rs, _out);
      // Clears the inherited tabable flag for every label.
      tabable = false;
   }
   
   @Override
   public void designJsObject() throws Exception {
      StringBuilder strObj = new StringBuilder();
      
      strObj.append(a.a(""));
      strObj.append(component.getCode()).append(a.a(""));
      strObj.append(this.getClass().getSimpleName()).append(a.a(""));
      strObj.append(component.getForm().getSystem().getCode()).append(a.a(""));
      strObj.append(component.getForm().getCode()).append(a.a(""));
      strObj.append(component.getCode()).append(a.a(""));
      strObj.append(getX()).append(a.a(""));
      strObj.append(getY()).append(a.a(""));
      strObj.append(getWidth()).append(a.a(""));
      strObj.append(getHeight()).append(a.a(""));
      strObj.append(a.a(""));
      
      // Data-bound labels take getJsShowValue(); the others pass their description through toJs.
      if (component.isDBAware()) {
         strObj.append(getJsShowValue());
      }
      else {
         strObj.append(toJs(getDescription()));
      }
      
      strObj.append(a.a(""));
      strObj.append(a.a(""));

      out.println(strObj);
      
      // Blank alignment is skipped. Other values are trimmed and lower-cased before printing.
      String aditVal = component.getProperty(ComponentProperty.ALIGNMENT);
      if (aditVal.trim().length() > 0)
         out.println(a.a("") + component.getCode() + a.a("") + aditVal.toLowerCase().trim() + a.a(""));
      
      aditVal = component.getProperty(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA);
      // Printed only when the property text is non-blank, and then as its boolean reading.
      if (aditVal.trim().length() > 0)
         out.println(a.a("") + component.getCode() + a.a("") + component.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA) + a.a(""));
   }
   
   @Override
   public int getWidth() {
      // Returns the component's stored width unchanged.
      return component.getWidth();
   }
}
