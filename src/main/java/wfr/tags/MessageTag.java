/*
 * Outputs a message built from a key and parameters. Running the body lets nested MessageParamTag
 * tags call addList. The key is then resolved through Resources, or formatted literally when
 * useProperties is false. The result can have characters replaced (useSingleQuotes) and be escaped
 * for JavaScript. It is then printed, or stored in page scope under var.
 */
package wfr.tags;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.StringDecoder;

import wfr.util.Functions;
import wfr.util.Resources;

public class MessageTag extends SimpleTagSupport {

	private String  key;
	private String  var;
	private boolean js                = false;
	private boolean useSingleQuotes   = false;
	private boolean useProperties     = true;

	// parameters added by the nested param tags
	private List<String> parameters = new LinkedList<String>();

	public void setKey (String key) {
		this.key = key;
	}

	public void setVar (String var) {
		this.var = var;
	}

	public boolean getUseSingleQuotes () {
		return this.useSingleQuotes;
	}

	public void setUseSingleQuotes (boolean useSingleQuotes) {
		this.useSingleQuotes = useSingleQuotes;
	}





	public void addList (String value) {
		parameters.add(value);
	}

	public void setUseProperties (boolean useProperties) {
		this.useProperties = useProperties;
	}

	public boolean getJs () {
		return this.js;
	}

	public String getVar () {
		return this.var;
	}

	public boolean getUseProperties () {
		return this.useProperties;
	}

	public void setJs (boolean js) {
		this.js = js;
	}

	public String getKey () {
		return this.key;
	}


	public void doTag() throws JspException, IOException {

		PageContext pageContext = (PageContext) getJspContext();
		JspWriter out = pageContext.getOut();

		// load localized messages
		Resources resources=Resources.getInstance((HttpServletRequest) pageContext.getRequest());

		// The body must run before the lookup because that is when the parameters arrive. The body
		// is written to the page, so any text in it besides the param tags appears ahead of the
		// message.
		if (getJspBody() != null) {

			// evaluates the body so the nested param tags add their values
			getJspBody().invoke(out);
		}

		String result;

		// looks for the value of the message
		if (useProperties) {

			if (parameters.size() > 0) {
				result = resources.getString(key, parameters.toArray());
			} else {
				result = resources.getString(key);
			}

		} else {
			if (parameters.size() > 0) {
				result = Functions.formatMessage(key, parameters.toArray());
			} else {
				// With no resource lookup and no parameters, the key itself is the message text.
				result = key;
			}
		}

		if (useSingleQuotes) {
			result = result.replace(StringDecoder.decode(""),StringDecoder.decode(""));
		}

		if (js) {
			result = Functions.stringToJs(result);
		}

		// When var is set, nothing is printed and the message is available only as a page-scope
		// attribute.
		if (var == null) {
			out.print(result);
		} else {
			// puts the resulting message in the page scope
			pageContext.setAttribute(var,result);
		}

	}
}
