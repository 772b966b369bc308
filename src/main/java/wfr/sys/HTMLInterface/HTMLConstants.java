/*
 * Shared opening and closing HTML script tags for emitting inline JavaScript.
 */
package wfr.sys.HTMLInterface;

public class HTMLConstants {

	public static final String OPEN_TAG_SCRIPT = "<script type=\"text/javascript\" language=\"JavaScript1.2\">";
	
	public static final String CLOSE_TAG_SCRIPT = "</script>";
}
