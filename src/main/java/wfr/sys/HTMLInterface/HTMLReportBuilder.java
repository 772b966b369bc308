/*
 * Generates a report page by printing the page head, the skin and the form size, and then each
 * record's elements, stacked one form height apart. design prints the header and calls
 * prepareComponents, then lays out the elements with designElementsInto and calls designOnload.
 * designElementsInto walks the record set with first and next and moves the shared element objects
 * down on each pass. It also adds each extra record's height to reportHeight, which design prints
 * at the end. designComponentsSearch builds a separate search page that stacks the form's search
 * fields vertically.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Settings;

public class HTMLReportBuilder extends HTMLForm {
	
	/**
	 * Holds the height added for the records after the first. Nothing in this class resets it, so
	 * repeated layout passes keep adding to it.
	 */
	protected int reportHeight;
	
	@Override
	public void design() throws Exception {
		createElements();
		
		List elementList;
		
		out.println("");
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
			out.println(a.a("")+form.getDescription()+a.a(""));
			out.println(a.a("")+Settings.CHARSET+a.a(""));
			designImports();
			out.println(a.a("")+htmli.getSkin().getCss()+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
			out.println(a.a("")+sys.getCode()+a.a(""));
			out.println(a.a("")+id+a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		out.println("");

		prepareComponents();

		out.println(a.a(""));
		out.println(a.a("")+htmli.getSkin().getDir()+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.print(a.a("")+form.getWidth()+a.a("")+form.getHeight()+a.a(""));
		
		out.println(a.a(""));
		out.println("");

		// The permission block is printed only when access equals AccessType.PERMISSION. It writes
		// the system code, form code, width, height and description.
		if (access==AccessType.PERMISSION) {
			out.print(a.a(""));
			out.print(sys.getCode()+a.a("")+form.getCodeStr()+a.a("")+form.getWidth()+a.a("")+form.getHeight()+a.a(""));
			out.println(form.getDescription()+a.a(""));
			out.println(a.a(""));
		}
		
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		
		elementList = this.getElements();
		
			this.designElementsInto(a.a(""),elementList);
			
            // designOnload runs after designElementsInto, so the onLoad entries it prints include
            // those added for every record.
            this.designOnload();

			// Printed after the layout pass, so it already includes the height of every extra
			// record.
			out.println(a.a("")+reportHeight);
			out.println("");

			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		
	}
	
	public void designComponentsSearch() throws Exception {
		List searchFields=form.getSearchFields();
		HTMLElement htmlcomp=null;
		WFRComponent cmp=null;
		
		// Fields are stacked vertically from y=20, and each field advances y by its height plus
		// 50. For example, fields of heights 20 and 30 are placed at y=20 and y=90.
		int y=20;
		out.println(a.a(""));
		out.println(a.a(""));
			out.println(a.a("")+form.getDescription()+a.a(""));
			out.println(a.a("")+Settings.CHARSET+a.a(""));
			designImports();
			out.println(a.a("")+htmli.getSkin().getCss()+a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
			out.println(a.a("")+sys.getCode()+a.a(""));
			out.println(a.a("")+id+a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
		out.println("");


		prepareComponents();
		out.println(a.a(""));
		out.println("");
		out.println(a.a(""));
		this.designOnload();
		
		for (int i=0; i < searchFields.size(); i++) {
			 // Uses the first component bound to the search field's metadata field. get(0) throws
			 // if no component is bound to it.
			 cmp = (WFRComponent) form.getComponentsByField2(((WFRMetaData)searchFields.get(i)).getField()).get(0);
			 htmlcomp = HTMLElementFactory.getInstance(this.htmli,this.data,cmp,this.sys,this.rs,this.out);
			 htmlcomp.setX(2);
			 htmlcomp.setY(y);
			 // The value is cleared and report is set to false, so each search input starts empty
			 // and is drawn as an input, not as report output.
			 htmlcomp.setValue("");
			 htmlcomp.setDiv(a.a(""));
			 htmlcomp.report = false;
			 htmlcomp.designJs(false);
			 out.println(a.a("")+htmlcomp.getComponent().getCode()+a.a(""));
			 // Labels and hidden fields skip the required-flag line, because only the other
			 // components print it.
			 if (!((htmlcomp instanceof HTMLLabel)||(htmlcomp instanceof HTMLHidden))) {
				 out.println(a.a("")+htmlcomp.getComponent().getCode()+a.a("")+(!htmlcomp.getComponent().isRequired())+a.a(""));
			 }
			 y+= (htmlcomp.getHeight() + 50);
		}
		
		
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
	}
	
	/**
	 * The do-while loop runs the body once before next is first checked, so the elements are drawn
	 * at least once even if next returns false straight away. The return value of first is not
	 * checked.
	 */
	public void designElementsInto(String div, List<HTMLElement> elements) throws Exception {		
		boolean primeiroForm=true;
		HTMLElement htmlel=null;	
		int acumularDimensao=0;
		
		this.first();
		
		do {
			
			// every record after the first is shifted down by one form height
			if(primeiroForm) {
				acumularDimensao=0;
				primeiroForm=false;
			} else {
				acumularDimensao=form.getHeight();
				reportHeight+=form.getHeight();
			}
			
			Iterator it=elements.iterator();
			while( it.hasNext() ) {
				htmlel=((HTMLElement)it.next());
				htmlel.setReport(true);
				htmlel.setDiv(div);
				// The same element objects are reused on every pass, so the offsets add up. With a
				// form height of 300 and an element at Y=10, passes 1, 2 and 3 put the element at
				// Y=10, 310 and 610, and reportHeight grows by 600.
				htmlel.setY(htmlel.getY()+acumularDimensao);
				htmlel.designJsComponent();
				// addOnLoad is called for each element on each record pass.
				this.addOnLoad(htmlel);
			}
			
		} while(this.next());
	}

	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String formnome, WFRData data, PrintWriter out, boolean menu,boolean listadoAdm) throws Exception {
		// Each constructor passes null as the last argument to the matching HTMLForm constructor.
		super(htmli, sys, formnome, data, out, menu,listadoAdm, null);
	}	
	
	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String formnome, String id, WFRData data, PrintWriter out, Criteria criteria, boolean sucessOnly) throws Exception {
		super(htmli, sys, formnome, id, data, out, criteria,sucessOnly, null);
	}	
	
	public HTMLReportBuilder(HTMLInterface htmli, WFRSystem sys, String formnome, WFRData data, PrintWriter out, String message, boolean erroLote,boolean limit, boolean menu) throws Exception {
		super(htmli, sys, formnome, data, out, message,erroLote, limit, menu, null);
	}
	
	@Override
	public void designOnload() throws Exception {
		List actions;
		out.println(a.a(""));
				actions = this.action.getAction(a.a(""));
				for(Iterator it=actions.iterator(); it.hasNext(); ){
					String action = (String) it.next();
					out.println("  "+action+a.a(""));
				}
				out.println(a.a("")+Functions.stringToJs(resources.getString(ExceptionMessage.LABEL_LOAD_TIME))+a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
				ArrayList errors = new ArrayList();
				errors.addAll(this.form.getErrors());
				for(int i=0;i<this.form.getSubForms().size();i++) {
					errors.addAll(((WFRForm) this.form.getSubForms().get(i)).getErrors());
				}
				for(int i=0;i<this.elements.size();i++) {
					errors.addAll(((HTMLElement) this.elements.get(i)).getErrors());
				}
				errors.trimToSize();
				out.println(a.a(""));
				for(Iterator it=errors.iterator(); it.hasNext();){
					Object error = it.next();
					if (error instanceof HTMLError)
						out.println("  "+Functions.getInteractionErrorMessage((HTMLError) error,resources));
					else
						out.println("  "+Functions.getInteractionErrorMessage(error.toString()));
				}
				out.println(a.a(""));
				out.println(a.a(""));
					// This extra line is printed only when at least one error was collected.
					if (errors.size()>0) {
					    out.println(a.a(""));
					}
				out.println(a.a(""));
				for(Iterator it=onLoad.iterator(); it.hasNext(); ){
					String action = (String) it.next();
					out.println("  "+action+a.a(""));
				}	
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a(""));
			actions = this.action.getAction(a.a(""));
			for(Iterator it=actions.iterator(); it.hasNext(); ){
				String action = (String) it.next();
				out.println("  "+action+a.a(""));
			}
		out.println(a.a(""));		
	}

}
