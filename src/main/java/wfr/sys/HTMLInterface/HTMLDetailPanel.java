/*
 * Embeds a child HTMLForm as a master-detail panel inside a parent form, filtering its rows by
 * criteria parsed from the PARAMETROS property against the parent result set rs. init and initAll
 * (through createForm) build the child form on demand, and most public methods call one of them
 * before forwarding the call to the form or its elements. The call groups are navigation, post,
 * delete, cancel, edit, include and rendering. The fields form, hasParams, deleted and includeMode
 * carry state between calls; for example, post records whether it deleted, and end reads that to
 * choose between endDelete and end. Offsets, request and response set here are pushed down to the
 * child form whenever it exists.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.ResultSetProperties;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Int;

public class HTMLDetailPanel extends HTMLElement {

	private static final long serialVersionUID = -6551700920328434132L;
	/**
	 * Starts true, then is recomputed by every init/initAll as "PARAMETROS is non-empty"; when
	 * false, data operations such as post, delete, end and edit do nothing to the child form.
	 */
	private boolean hasParams;
	/**
	 * Written by post and read by end, so end must follow the post of the same request to finish
	 * the right operation.
	 */
	private boolean deleted;
	/**
	 * Child form; stays null until createForm runs for a component with a form reference, and is
	 * replaced by a new instance on each initAll.
	 */
	private HTMLForm form;

	public HTMLDetailPanel(HTMLInterface htmlInterface, WFRData data,
			WFRSystem sys, WFRComponent object, ResultSet rs, PrintWriter out)
			throws Exception {
		super(htmlInterface, data, sys, object, rs, out);
		deleted = false;
		hasParams = true;
	}

	@Override
	public void delete(boolean save, Int code, WFRForm detailPanelForm)
			throws Exception {
		// init keeps an existing child form instead of rebuilding it, so the form's pending state
		// survives until the delete.
		init();
		if (hasParams) {
			form.delete(save, code, detailPanelForm, false);
		}
	}

	@Override
	public void end() throws Exception {
		init();
		if (hasParams) {
			if (deleted) {
				form.endDelete();
			} else {
				form.end();
			}
		}
	}

	/**
	 * Navigation rebuilds the child form (initAll) so its filter follows the parent's new current
	 * row, then moves every child element the same way.
	 */
	@Override
	public void first() throws Exception {
		initAll();
		Iterator<HTMLElement> e;
		form.createElements();
		for (e = form.getElements().iterator(); e.hasNext();) {
			HTMLElement element = e.next();
			element.first();
		}
	}

	@Override
	public void setOffSetTop(int offSetTop) {
		// The child form is placed relative to the panel: with top 100 and component Y 20 the
		// form's top becomes 120.
		top = offSetTop;
		if (form != null) {
			form.setOffSetTop(top + component.getY());
		}
	}

	@Override
	public void setOffSetLeft(int offSetLeft) {
		left = offSetLeft;
		if (form != null) {
			form.setOffSetLeft(left + component.getX());
		}
	}

	@Override
	public void setHttpServletRequest(HttpServletRequest request) {
		this.request = request;
		if (form != null) {
			form.setHttpServletRequest(request);
		}
	}

	@Override
	public int getWidth() {
		// Reported size is one less than the component's; getHeight does the same.
		return component.getWidth() - 1;
	}

	@Override
	public void post(boolean save, boolean tryValidation,
			int attendancePosition, WFRForm detailPanelForm) throws Exception {
		init();
		if (hasParams) {
			String deletionParameter = a.a("");
			String deletionParameterMobile = a.a("");
			// The request is optional; without one, requestedDeletion is null and the update
			// branch is always taken.
			String requestedDeletion = request != null ? request
					.getParameter(a.a("")
							+ component.getCode()) : null;
			// The child row is deleted only when the request parameter named from a fixed prefix
			// plus the component code equals deletionParameterMobile, and either
			// EXCLUIR_SE_INVISIVEL is set or the advanced property deletionParameter parses as
			// true (its default depends on sys.isLegacy()); otherwise pending updates are posted.
			if (request != null && deletionParameterMobile.equals(requestedDeletion)
					&& (component.getPropertyAsBool(ComponentProperty.EXCLUIR_SE_INVISIVEL)
							|| Functions.stringToBoolean(sys.getAdvancedProperty(deletionParameter,
									sys.isLegacy() ? "" : ""))
					)) {
				form.delete(tryValidation, new Int(attendancePosition),
						detailPanelForm, false);
				deleted = true;
			} else {
				form.postUpdates(save, tryValidation, attendancePosition,
						detailPanelForm, false, false);
				deleted = false;
			}
			// Either way the panel leaves include mode after a post.
			includeMode = false;
		}
	}

	@Override
	public void next() throws Exception {
		initAll();
		Iterator<HTMLElement> e;
		form.createElements();
		for (e = form.getElements().iterator(); e.hasNext();) {
			HTMLElement element = e.next();
			element.next();
		}
	}

	@Override
	public boolean setValue(String value) throws Exception {
		// The panel has no single value of its own, so this form never reports a change.
		return false;
	}

	@Override
	public boolean setValue(String fieldName, String value) throws Exception {
		// Only fields named in the PARAMETROS criteria are written, and only when the parent row
		// has data. The result tells whether the parent field really changed; a null old value is
		// compared as "".
		if (hasParams
				&& rs != null
				&& data.hasData(rs)
				&& new Criteria(component
						.getProperty(ComponentProperty.PARAMETROS))
						.hasValue(fieldName)) {
			String oldValue = null;
			boolean updated;
			if ((oldValue = rs.getString(fieldName)) == null) {
				oldValue = "";
			}
			super.setValue(fieldName, value);
			updated = !oldValue.equals(rs.getString(fieldName));
			return updated;
		}
		return false;

	}

	@Override
	public void include(boolean tryInclude) throws Exception {
		initAll();
		// Starts an insert only once: the panel must have parameters, not already be including,
		// and the child result set must be empty; the new row's filter comes from the current
		// parent row.
		if (hasParams && !includeMode && !data.hasData(form.getResultSet())) {
			form.setFormFilter(data.parseMasterDetail(rs, component
					.getProperty(ComponentProperty.PARAMETROS), this.request));
			includeMode = true;
			form.include(tryInclude);
		}
	}

	@Override
	public void previous() throws Exception {
		initAll();
		Iterator<HTMLElement> e;
		form.createElements();
		for (e = form.getElements().iterator(); e.hasNext();) {
			HTMLElement element = e.next();
			element.previous();
		}
	}

	@Override
	public List getErrors() {
		// Collects the panel's own errors first, then the child form's, then each child element's,
		// in element order.
		List<HTMLElement> elementsList;
		List errosDP = new ArrayList();
		int i;
		errosDP.addAll(errors);
		if (form != null) {

			elementsList = form.getElements();
			errosDP.addAll(form.getErrors());
			if (elementsList != null) {

				for (i = 0; i < elementsList.size(); i++) {

					errosDP.addAll(elementsList.get(i).getErrors());
				}
			}
		}
		return errosDP;
	}

	@Override
	public void absolute(int i) throws Exception {
		// Positioning is forwarded only while the parent result set is browsing.
		if (data.isBrowse(rs)) {
			initAll();
			Iterator<HTMLElement> e;
			form.createElements();
			for (e = form.getElements().iterator(); e.hasNext();) {
				HTMLElement element = e.next();
				element.absolute(i);
			}
		}
	}

	@Override
	public int getHeight() {
		return component.getHeight() - 1;
	}

	/**
	 * Used by checkMode to read the parent's edit/include state.
	 */
	public ResultSetProperties getParentResultSetPropertis() {
		return this.data.getResultSetProperties(rs);
	}

	@Override
	public void startModify() throws Exception {
		init();
		if (hasParams)
			form.startModify();

	}

	@Override
	protected void setDiv(String div) throws Exception {
		this.div = div;
		if (form != null) {
			// createElements runs first so the element list exists before every element receives
			// the new div.
			form.createElements();
			List<HTMLElement> elements;
			if ((elements = form.getElements()) != null) {
				for (Iterator<HTMLElement> i = elements.iterator(); i.hasNext();) {
					i.next().setDiv(div);
				}
			}
		}
	}

	@Override
	public void designJsObject() throws Exception {
		initAll();
		StringBuilder js = new StringBuilder();
		// createForm does nothing without a form reference, so this check stops rendering before
		// the form calls below.
		if (!component.hasFormReference()) {
			throw new WFRException(
					ExceptionMessage.ERROR_ASSOCIATE_COMPONENT_TO_FORM);
		}
		form.addFormLoadInformations();
		// Builds one script statement from fixed fragments joined with the component code, class
		// name, system/form/component codes, position, size, JS-escaped description and show
		// value, then prints it.
		js.append(a.a(""))
		.append(component.getCode()).append(a.a(""))
		.append(getClass().getSimpleName()).append(a.a(""));
		js.append(component.getForm().getSystem().getCode()).append(a.a(""));
		js.append(component.getForm().getCode()).append(a.a(""));
		js.append(component.getCode()).append(a.a(""));
		js.append(getX()).append(a.a(""));
		js.append(getY()).append(a.a(""));
		js.append(getWidth()).append(a.a(""));
		js.append(getHeight()).append(a.a(""));
		js.append(Functions.stringToJs(component.getDescription()))
				.append(a.a(""));
		js.append(getJsShowValue()).append(a.a(""));
		js.append(a.a(""));
		out.println(js);
	}

	@Override
	public void setParentForm(HTMLForm parentForm) {
		this.parentForm = parentForm;
		if (form != null) {
			// The child form is registered with the new parent and inherits its access; if reading
			// access throws, the form keeps its previous access.
			this.parentForm.addChild(form);
			try {
				form.setAccess(this.parentForm.getAccess());
			} catch (Exception e) {
				// access stays unchanged if it cannot be read
			}
		}
	}

	@Override
	public void cancel() throws Exception {
		init();
		if (hasParams) {
			// init recomputes hasParams for the gate, then initAll rebuilds the form before its
			// pending updates are cancelled.
			initAll();
			form.cancelUpdates(true, false);
			includeMode = false;
		}
	}

	@Override
	public void last() throws Exception {
		initAll();
		Iterator<HTMLElement> e;
		form.createElements();
		for (e = form.getElements().iterator(); e.hasNext();) {
			HTMLElement element = e.next();
			element.last();
		}
	}

	private void initAll() throws Exception {
		// reload=true forces a fresh HTMLForm, so the child re-reads its rows for the current
		// parent row.
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(true);

	}

	/**
	 * Unlike initAll, reuses an existing child form and creates one only when none exists.
	 */
	public void init() throws Exception {
		hasParams = component.getProperty(ComponentProperty.PARAMETROS).length() > 0;
		createForm(false);
	}

	private void createForm(boolean reload) throws Exception {
		if (component.hasFormReference()) {
			Criteria c = null;
			// Without parameters the criteria stay null and the child form gets no master-detail
			// filter.
			if (hasParams) {
				c = this.data.parseMasterDetail(rs, component
						.getProperty(ComponentProperty.PARAMETROS), this.request);
			}
			if (form == null || reload) {
				form = new HTMLForm(htmli, sys, component
						.getProperty(ComponentProperty.CODIGO_FORM),
						component.getCodeStr(), data, out, c, !reload,
						this.request);
			}
			// Every call re-registers the child's result set under its form code and re-applies
			// offsets and request, even when the form is reused.
			data.setFormResultSet(form.getWFRForm().getCodeStr(), form
					.getResultSet());
			form.setOffSetTop(top + component.getY());
			form.setOffSetLeft(left + component.getX());
			form.setHttpServletRequest(request);
			// includeMode mirrors whether the child result set is currently inserting.
			this.includeMode = data.isInInsert(form.getResultSet());
		}
	}

	@Override
	public void designJsInit(String objects) throws Exception {
		// Requires form and parentForm to be set already; the child form takes the parent's access
		// before its elements are designed.
		form.setAccess(parentForm.getAccess());
		form.createElements();
		form.setOffSetTop(top + component.getY());
		form.setOffSetLeft(left + component.getX());

		for (Iterator<HTMLElement> i = form.getElements().iterator(); i
				.hasNext();) {
			HTMLElement e;
			e = i.next();
			e.setReport(report);
			// Child elements are stacked above the panel: panel z-index 5 with an element at 2
			// gives that element 8.
			e.setZIndex(getZIndex() + e.getZIndex() + 1);
		}
		// The child components are designed under a name made from a fixed prefix and the
		// component code, then one more script line ties that name to objects and tabable.
		form.designJsComponents(a.a("")+ component.getCode(), tabable);
		out.println(a.a("") + component.getCode() + a.a("")
						+ objects + a.a("") + tabable + a.a(""));
	}

	@Override
	public void error() throws Exception {
		// init may leave form null when the component has no form reference.
		init();
		form.error();

	}

	public HTMLForm getCreationForm() {
		return this.form;
	}

	@Override
	public void refresh() throws Exception {
		if (component.hasFormReference()) {
			// Closes the cached result sets of the child form and component so the initAll below
			// reopens them from the data source.
			data.closeFormResultSet(component
					.getProperty(ComponentProperty.CODIGO_FORM), null);
			data.closeObjectResultSet(component);
			initAll();
			// If the parent row is being edited, the refreshed child is put into edit before it is
			// redrawn.
			if (data.isInEdit(rs)) {
				edit();
			}
			innerHTML(new WFRPrintWriter(out), "");
		}

	}

	@Override
	public void innerHTML(WFRPrintWriter out, String mode) throws Exception {
		int i;
		// An empty mode forces a full rebuild of the child form; any other mode reuses the form
		// and only creates it when missing.
		if (mode.length() == 0) {
			initAll();
		} else {
			if (form == null) {
				init();
			}
		}
		// Brings the child form into the parent's edit or include mode before the elements are
		// drawn.
		checkMode();

		form.createElements();
		HTMLElement e;
		for (i = 0; i < form.getElements().size(); i++) {
			e = (HTMLElement) form.getElements().get(i);
			// Each element is written through a new writer over this.out, replacing the writer
			// passed in.
			out = new WFRPrintWriter(this.out);
			// While the child is inserting and mode equals one fixed value, elements are drawn
			// with another fixed mode instead.
			if (data.isInInsert(form.getResultSet())
					&& a.a("").equals(mode)) {
				e.innerHTML(out, a.a(""));
			} else {
				e.innerHTML(out, mode);
			}
		}
	}

	private void checkMode() throws Exception {
		ResultSetProperties parentRsProperties = getParentResultSetPropertis();
		// Only a child still browsing is switched; with the parent in edit it edits, with the
		// parent in include it starts an insert.
		if (parentRsProperties.isInEditMode() && form.isInBrowseMode()) {
			edit();
		}
		if (parentRsProperties.isInIncludeMode() && form.isInBrowseMode()) {
			include(true);
		}
	}

	@Override
	public void edit() throws Exception {
		initAll();
		if (hasParams) {
			// When the parent has a saved row but the child has none, editing starts a new child
			// row instead of editing an absent one.
			if (!data.isInInsert(rs) && data.hasData(rs)
					&& !data.hasData(form.getResultSet())) {
				include(true);
			} else {
				form.edit();
			}
		}
	}

	@Override
	public void setHttpServletResponse(HttpServletResponse response) {
		this.response = response;
		if (form != null) {
			form.setHttpServletResponse(response);
		}
	}

}
