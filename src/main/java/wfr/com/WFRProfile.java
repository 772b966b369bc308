/*
 * Static helpers that print a value to standard output, or an exception's stack trace to standard
 * error.
 */
package wfr.com;

public class WFRProfile {

	public WFRProfile() {
	}

	public static void log(int v) {
		System.out.println(v);
	}

	public static void log(Object v) {
		System.out.println(v);
	}

	public static void log(double v) {
		System.out.println(v);
	}

	public static void log(Exception ex) {
		ex.printStackTrace();
	}

	public static void log(long v) {
		System.out.println(v);
	}

	public static void log(String s) {
		System.out.println(s);
	}

}
