/*
 * Holds CHARSET, a mutable static that starts as ISO-8859-1.
 */
package wfr.util;

public class Settings {
	
	public static String CHARSET = "ISO-8859-1";

}
