package unnamed;

/**
 * Holder of the project's hidden strings: the literals are emptied, and this hands back what it is given.
 */
public class a {

	public static String a(String s) {
		return s;
	}
}
