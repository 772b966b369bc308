/*
 * Names the HTTP session attributes; Resources stores its instance under LOCALE.
 */
package wfr.util;

public interface SessionKeys {

	public static final String LOCALE = "locale";

}
