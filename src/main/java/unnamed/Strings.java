package unnamed;

/**
 * Holder of the project's hidden strings: the literals are emptied, and this hands back what it is given.
 */
public class Strings {

	public static String get(String s) {
		return s;
	}
}
