/*
 * Builds an action from an XML element: a numeric attribute picks the ActionType by code, and
 * named child elements become parameters, passed with the resource to create.
 */
package wfr.com;

import java.util.List;

import org.jdom.Element;

import unnamed.a;

public class WFRXMLAction extends WFRAction {
	private static final long serialVersionUID = -4829350950217654666L;

	public WFRXMLAction(String resource, Element data) throws Exception {
		super();
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException.
		ActionType type = ActionType.getByCode(Integer.parseInt(data.getAttributeValue(a.a(""))));
		WebrunProperties params = this.createParams(data.getChildren(a.a("")));
		this.create(type, resource, params);
	}

	@SuppressWarnings("unchecked")
	private WebrunProperties createParams(List<Element> params) throws Exception {
		WebrunProperties properties = new WebrunProperties();

		// Each child's attribute gives the key, and its full text value, nested text included,
		// gives the value.
		for (int i = 0; i < params.size(); i++) {
			Element element = params.get(i);
			String valor = element.getValue();
			properties.put(element.getAttributeValue(a.a("")), valor);
		}
		
		return properties;
	}

}
