/*
 * A form defined only by its system and numeric code: it sets the inherited identity fields and
 * resources, has no component list or properties (both null), and does nothing when asked to
 * update its log.
 */
package wfr.com;

import java.util.List;

import wfr.database.DBConnection;

public class WFRCustomForm extends WFRForm {

	private static final long serialVersionUID = 5031870524615146789L;

	protected List<WFRComponent> createComponentsList() throws Exception {
		return null;
	}

	public WFRCustomForm(WFRSystem sys, int formCode) throws Exception {

		this.sys = sys;
		code = formCode;
		codeStr = String.valueOf(formCode);
		resources = sys.getResources();
	}

	public void updateLog(boolean insert, DBConnection s) throws Exception {

	}

	protected WebrunProperties createFormProperties() throws Exception {
		return null;
	}

}
