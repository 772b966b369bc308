package wfr.com;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import wfr.database.DBConnection;

/**
 * A form read from a system's XML: the element's plain children are the form's properties, and each child
 * that holds children of its own is a component, its children being the component's properties.
 */
public class WFRXMLForm extends WFRForm {
	private static final long serialVersionUID = 1L;

	private Element element;

	public WFRXMLForm(WFRSystem sys, DBConnection db, Element element) throws Exception {
		this.sys = sys;
		this.db = db;
		this.element = element;
		this.code = sys.getGuidCode(new XMLOutputter().outputString(element));
		this.codeStr = String.valueOf(code);
		this.resources = sys.getResources();
		load();
	}

	@SuppressWarnings("unchecked")
	protected WebrunProperties createFormProperties() throws Exception {
		Element formElement = (Element) element.clone();
		formElement.removeContent();
		for (Element child : (List<Element>) element.getChildren())
			if (child.getChildren().isEmpty())
				formElement.addContent((Element) child.clone());
		WebrunProperties props = new WebrunProperties();
		props.load(formElement);
		return props;
	}

	@SuppressWarnings("unchecked")
	protected List<WFRComponent> createComponentsList() throws Exception {
		List<WFRComponent> list = new ArrayList<WFRComponent>();
		for (Element child : (List<Element>) element.getChildren())
			if (!child.getChildren().isEmpty()) {
				WebrunProperties props = new WebrunProperties();
				props.load(child);
				WFRComponent component = new WFRComponent(db, this, props);
				component.defineParentForm(this);
				list.add(component);
			}
		return list;
	}

	public void updateLog(boolean insert, DBConnection db) throws Exception {
	}
}
