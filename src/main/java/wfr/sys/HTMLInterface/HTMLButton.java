/*
 * Renders a button component for the client. designJsObject prints a JS object built from codes,
 * position, size, description and image, then adds the form-open command; innerHTML emits the
 * click handler; getGridShowValue builds one grid cell's value for the given line. doFilterEvent,
 * shared by all three, adds a command that opens the configured form filtered by the current
 * record, but only for an editable, enabled button on an existing record that is not being
 * inserted.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLButton extends HTMLElement {
	private static final long serialVersionUID = -7103713876894782942L;

	@Override
	public String getGridShowValue(HTMLElement gridElement, int line,
			int column) {
		// The image comes from the IMAGEM property when set, otherwise a default image text is
		// used.
		String urlImage = null;
		try {
			if (component.getProperty(ComponentProperty.IMAGEM).length() > 0 && !component.getProperty(ComponentProperty.IMAGEM).equals("")) {
            
				urlImage = a.a("") + sys.getCode() + a.a("") +
                
						component.getProperty(ComponentProperty.IMAGEM) +
                        
						a.a("");
        
			} else {
				urlImage = a.a("");
			}

			// Cleared first because this runs once per grid line on the same element; otherwise
			// handlers from earlier lines would pile up.
			onClick.clear();

			processEvents();
			doFilterEvent();

			// A read-only or disabled button gets the shorter value with no click handler.
			if (!isReadOnly() && isEnabled()) {
				String function = this.getJsEvent(onClick);
				StringBuffer buffer = new StringBuffer();

				if (function != null && !function.equals(a.a(""))) {
					// With a rule action, the hidden JS of every other allowed non-image column is
					// emitted before the handler, plus the line and selected index of each
					// selected non-DB-aware column, and a per-column text after it.
					if (this.hasRuleAction()) {
						// gets grid elements
						List<HTMLElement> elements = ((HTMLGrid)gridElement).getCreationForm().getElements();
						// gets selected
						List<HTMLElement> selected = ((HTMLGrid)gridElement).getSelectedElements();
						for (HTMLElement elem : elements) {
							if (HTMLGrid.isAllowed(elem) && elem != this && !(elem instanceof HTMLImage)) {
								HTMLElement hidden = elem.getHiddenElement();
								WFRPrintWriter aux;
								aux = new WFRPrintWriter(out, false);
								hidden.setPrintWriter(aux);
								hidden.designJsComponent();
								buffer.append(aux.getSaida().trim().replaceAll(a.a(""), a.a("")) + a.a(""));
								if (!elem.isDBAware() && selected.contains(elem)) {
									buffer.append(a.a("")+ elem.getComponent().getCode()+ a.a("")+ gridElement.getComponent().getCode() + a.a("")+ line + a.a("")+ selected.indexOf(elem) + a.a(""));
								}
							}
						}
						buffer.append(function + a.a(""));
						for (HTMLElement elem : elements) {
							if (HTMLGrid.isAllowed(elem) && elem != this&& !(elem instanceof HTMLImage)) {
								buffer.append(a.a("") + elem.getComponent().getCode() + a.a(""));
							}
						}
					} else {
						buffer.append(function);
					}
				}

				return a.a("") + gridElement.getComponent().getCode() + a.a("")
						+ Functions.stringToJs(buffer.toString().replaceAll(a.a(""), "")) + a.a("") + component.getCode() + a.a("")
						+ urlImage + a.a("") + getGridJSONProperties() + a.a("");
			}
		} catch (Exception e) {
		}

		return a.a("") + gridElement.getComponent().getCode() + a.a("") + urlImage + a.a("") 
				+ getGridJSONProperties() + a.a("");
	}

	/* (non-Javadoc)
	 * @see wfr.sys.HTMLInterface.HTMLElement#setZIndexJS()
	 */
	@Override
	protected void setZIndexJS() {
		// nothing
	}

	private void doFilterEvent() throws Exception {
		// Integer.parseInt throws NumberFormatException when the form code property is not
		// numeric, and that exception reaches the caller.
		if (!isReadOnly() && isEnabled() && component.getProperty(ComponentProperty.CODIGO_FORM).length() > 0 && Integer.parseInt(component.getProperty(ComponentProperty.CODIGO_FORM)) > 0 && data.hasData(rs) && !data.isInInsert(rs)) {
			WFRForm form = sys.getForm(component.getProperty(ComponentProperty.CODIGO_FORM), data.connection());
			String filter = null;

			String params;
			params = component.getProperty(ComponentProperty.PARAMETROS);
			// The filter is built from PARAMETROS against the current record and typed by the
			// target form's fields; it stays null when no parameters are set.
			if (params.length() > 0) {
    		Criteria c = data.parseFilter(rs, params, this.request, false);
	    	c.updateFieldsType(form);
				filter = c.toString();
			}

			String function = HTMLForm.getFormOpenCommand(form, filter);
			onClick.add(function);
		}
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder str = new StringBuilder();
		str.append(a.a("")).append(component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a(""));
		str.append(component.getForm().getSystem().getCode()).append(a.a(""));
		str.append(component.getForm().getCode()).append(a.a(""));
		str.append(component.getCode()).append(a.a("")); // Codigo
		str.append(getX()).append(a.a(""));
		str.append(getY()).append(a.a(""));
		str.append(getWidth()).append(a.a(""));
		str.append(getHeight()).append(a.a(""));
		str.append(Functions.stringToJs(component.getDescription())).append(a.a("")); // descricao
		if (component.getProperty(ComponentProperty.IMAGEM).length() > 0 && !component.getProperty(ComponentProperty.IMAGEM).equals("")) {
			str.append(a.a("") + sys.getCode() + a.a("") +
					component.getProperty(ComponentProperty.IMAGEM) + a.a(""));
		} else {
			str.append(a.a(""));
		}
    str.append(a.a(""));

		out.println(str);
		// Runs after the object line is printed, so the form-open command is appended to onClick
		// after the object exists.
		doFilterEvent();
	}

	@Override
	public void setPrintWriter(PrintWriter out) {
		super.setPrintWriter(out);
	}

	public HTMLButton(HTMLInterface interf, WFRData data, WFRSystem sys, WFRComponent com, ResultSet rs, PrintWriter out)
			throws Exception {
		super(interf, data, sys, com, rs, out);
	}

	@Override
	public void innerHTML(WFRPrintWriter out, String value) throws Exception {
		// Handlers are emitted only for an editable, enabled button; otherwise nothing is written.
		if (!isReadOnly() && isEnabled()) {
			processEvents();
			doFilterEvent();
			doInnerJsEvent(a.a(""), onClick);
		}
	}
}
