/*
 * Reads form actions from an XML file and groups them by the moment at which they fire.
 * loadActionsFromXML walks moment elements, then their ACTION children. For each action it builds
 * parameters with WebrunProperties and constructs a WFRAction. create stores the type, its numeric
 * code and the parameters. For CHANGE_VALUE actions it also pulls the names of dependent fields
 * out of one multi-line parameter.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

public class WFRAction implements Serializable {

	private static final long serialVersionUID = -7563937872655087659L;
	/**
	 * Stays UNKNOW only for instances made with the no-argument constructor, which never calls
	 * create.
	 */
	protected ActionType type = ActionType.UNKNOW;
	protected int code;
	protected String moment;

	protected ArrayList<String> fields; // campos reagentes
	protected WebrunProperties parameters;

	public WFRAction() throws Exception {
	}

	public static Map<String, List<WFRAction>> loadActionsFromXML(File xmlFile) throws Exception {
		Map<String, List<WFRAction>> result = new HashMap<String, List<WFRAction>>();

		// A missing file gives an empty map rather than an error.
		if (xmlFile.exists()) {

			Document doc = null;
			doc = new SAXBuilder().build(xmlFile);
			Element root = doc.getRootElement();

			for (Iterator it = root.getChildren(a.a("")).iterator(); it.hasNext();) { // nesting level == MOMENT

				Element momentElement = (Element) it.next();
				// The moment comes from the TYPE attribute and becomes the map key; a repeated
				// moment replaces the earlier list, because put overwrites it.
				String moment = momentElement.getAttributeValue("TYPE");
				List actionsList = momentElement.getChildren("ACTION");
				ArrayList<WFRAction> actionList = new ArrayList<WFRAction>();
				for (Iterator itActions = actionsList.iterator(); itActions.hasNext();) { // nesting level == ACTION

					Element actionEl = (Element) itActions.next();
					ActionType type = ActionType.getByDescription(actionEl.getAttributeValue("TYPE"));
					WebrunProperties props = new WebrunProperties();
					// Each action's parameters are loaded from a single child element of the
					// ACTION element.
					props.load(actionEl.getChild(a.a("")));

					WFRAction action = new WFRAction(type, moment, props);
					actionList.add(action);
				}
				actionList.trimToSize();
				result.put(moment, actionList);

			}
		}
		return result;
	}

	public WFRAction(ActionType type, String moment, WebrunProperties props) throws Exception {
		create(type, moment, props);
	}

	protected void create(ActionType type, String moment, WebrunProperties props) throws Exception {
		this.type = type;
		this.code = type.getCode();
		this.moment = moment;
		this.parameters = props;

		// Every action type gets a list, so getDependentFields never returns null after create;
		// only CHANGE_VALUE fills it.
		fields = new ArrayList<String>();

		switch (type) {
		case CHANGE_VALUE:
			String rFields = getParam(a.a(""));
			// The parameter holds one field entry per line; each line keeps only its leading part,
			// up to the position indexOf returns, as the field name.
			StringTokenizer st = new StringTokenizer(rFields, "\n");
			while (st.hasMoreTokens()) {
				String wholeField = st.nextToken();
				String fieldName = wholeField.substring(0, wholeField.indexOf(""));
				fields.add(fieldName);
			}
			fields.trimToSize();
			break;
		}

	}

	public List<String> getDependentFields() {
		return fields;
	}

	public int getCode() {
		return code;
	}

	public String getMoment() {
		return moment;
	}

	public String getParam(String p) {
		return parameters.getString(p);
	}

	public WebrunProperties getParameters() {
		return parameters;
	}

	public ActionType getType() {
		return type;
	}

}
