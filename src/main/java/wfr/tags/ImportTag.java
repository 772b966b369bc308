/*
 * Writes one line into the page that joins decoded text pieces with the trimmed version and with
 * the script path that JS.getPath builds from the trimmed src attribute. The src attribute must be
 * non-blank, or the tag throws a localized JspException before it writes anything.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.StringDecoder;

import wfr.exceptions.ExceptionMessage;
import wfr.util.JS;
import wfr.util.Resources;

public class ImportTag extends SimpleTagSupport  {
		private String src;
		/**
		 * This is both the initial value and the fallback when the version attribute is set to
		 * null or blank text.
		 */
		private static final String DEFAULT_VERSION = "JavaScript1.2";
		private String version      = DEFAULT_VERSION;
		
		public String getVersion() {
			return version;
		}
		public void setSrc(String src) {
			this.src=src;
		}
		public String getSrc() {
			return src;
		}
		public void setVersion(String version) {
			this.version=version;
		}
		
		public void doTag() throws JspException, IOException {
			PageContext pageContext = (PageContext) getJspContext();
			JspWriter out = pageContext.getOut();
			
			// load localized messages
			Resources resources=Resources.getInstance((HttpServletRequest) pageContext.getRequest());
			
			// The check runs before any output, so a blank src leaves the page output untouched.
			if (src==null || src.trim().length() == 0) {
				throw new JspException(resources.getString(ExceptionMessage.ERROR_UNDEFINED_FILE_PATH));
			}
			if (version==null || version.trim().length() == 0) {
				version = DEFAULT_VERSION;
			}
			
			// Both attributes are trimmed, so an attribute such as " lib.js " reaches JS.getPath
			// as "lib.js".
			out.println(StringDecoder.decode("") + version.trim() + StringDecoder.decode("") + JS.getPath(src.trim()) + StringDecoder.decode(""));
		}
}
