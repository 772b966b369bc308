/*
 * Supplies one parameter to the enclosing MessageTag. It uses the value attribute unless the body
 * renders non-blank text. It can then look that text up as a resource key and escape it for
 * JavaScript. Finally it appends the result to the parent's parameter list, so the order of these
 * tags sets the placeholder order.
 */
package wfr.tags;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;

public class MessageParamTag extends SimpleTagSupport {

	private String  value;
	private boolean js = false;
	/**
	 * Off by default, unlike MessageTag, where the resource lookup defaults to on.
	 */
	private boolean useProperties = false;

	public void setJs (boolean js) {
		this.js = js;
	}

	public boolean getJs () {
		return this.js;
	}

	public void setValue (String value) {
		this.value = value;
	}

	public String getValue () {
		return this.value;
	}

	public boolean getUseProperties () {
		return this.useProperties;
	}

	public void setUseProperties (boolean useProperties) {
		this.useProperties = useProperties;
	}



	public void doTag() throws JspException, IOException {

		PageContext pageContext = (PageContext) getJspContext();
	// load localized messages
	Resources resources=Resources.getInstance((HttpServletRequest) pageContext.getRequest());


		// Searches for the parent tag
		MessageTag messageParent = (MessageTag) findAncestorWithClass(this, MessageTag.class);

		// Without an enclosing MessageTag there is no list to add to, so the tag fails with a
		// localized error.
		if (messageParent == null) {
			throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_MESSAGE_TAG));
		}
		String localValue = value;

		// The body is rendered into a local StringWriter rather than the page, so its text never
		// shows in the output. For example, value="a" with body " b " gives "b", while a blank
		// body keeps "a".
		if (getJspBody()!=null) {
			// a non-blank body overrides the value attribute
			Writer writer = new StringWriter();
			getJspBody().invoke(writer);
			if (writer.toString().trim().length() > 0) {
				localValue = writer.toString().trim();
			}
		}

		if (useProperties) {
			// The lookup comes after the body override, so the key can come from either the
			// attribute or the body.
			localValue = resources.getString(localValue);
		}
		if (js) {
			// Escaping runs last, so text fetched from the resources is escaped too.
			localValue = Functions.stringToJs(localValue);
		}

		// inserts the parameter in the message
		messageParent.addList(localValue);



	}
}
