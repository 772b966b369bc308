/*
 * Parses the text in source one character at a time into a tree of DFMObject nodes rooted at root,
 * and can print that tree back as indented text. All scanning methods share one cursor, made of
 * parseIndex, current and endOfParse, and only getNext moves it forward. Each token read first
 * skips the characters accepted by exprBlankReturns. load stores the text and calls parse, which
 * resets the cursor and root and checks the first token. parseObject then fills each node's
 * properties and children, calling itself once for every nested object.
 */
package wfr.util.dfm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

/**
 * Esta classe implementa um parser para o formato DFM do delphi.
 */
public class DFMParser {

	/**
	 * DFMObject is an inner class, so instances are created through a DFMParser instance.
	 * parseObject sets parent and level before it recurses, so a child's level is always its
	 * parent's level plus one.
	 */
	public class DFMObject {

		private String type		= "";

		private int level		= 0;

		protected List<DFMObject> objects = null;

		protected Map<String, String> properties = null;

		private DFMObject parent = null;

		public int getLevel() {
			return this.level;
		}

		/**
		 * The indent width comes from level. A node at level 1 repeats the unit 2 times for its
		 * header and footer lines and 4 times for its property lines. Properties print in HashMap
		 * order, not in input order, and each child prints recursively.
		 */
		public String toString() {
			StringBuilder sVazio = new StringBuilder();
			StringBuilder sVazioSubNivel = new StringBuilder();
			for (int i = 0; i < this.level * 2; i++)
				sVazio.append(a.a(""));
			for (int i = 0; i < (this.level + 1) * 2; i++)
				sVazioSubNivel.append(a.a(""));
			StringBuilder sAux = new StringBuilder();
			sAux.append(sVazio).append(a.a(""));
			// If the node has the fixed key stored by parseObject, its value goes before the type
			// on the header line.
			String sPropriedade = (String) this.properties.get(a.a(""));
			if (sPropriedade != null)
				sAux.append(sPropriedade).append(a.a(""));
			sAux.append(this.type + "\n");
			for (Iterator iter = this.properties.keySet().iterator(); iter.hasNext();) {
				String str2 = (String) iter.next();
				sPropriedade = (String) this.properties.get(str2);
				sAux.append(sVazioSubNivel).append(str2).append(a.a("")).append(sPropriedade).append("\n");
			}
			for (Iterator iter = this.objects.iterator(); iter.hasNext();) {
				DFMObject object = (DFMObject) iter.next();
				sAux.append(object.toString()).append("\n");
			}
			sAux.append(sVazio).append(a.a(""));
			return sAux.toString();
		}

		public DFMObject getParent() {
			return this.parent;
		}

		public DFMObject() {
			this.objects = new ArrayList<DFMObject>();
			this.properties = new HashMap<String, String>();
		}

		public String getProperty(String property) {
			return this.properties.get(property);
		}

	}

	public class DFMParserException extends Exception {

		private static final long serialVersionUID = 1027037629572429838L;

		public DFMParserException(String message) {
			super(message);
		}

	}

	private String									source							= "";

	/**
	 * current always holds the one-character substring at parseIndex. It keeps the last character
	 * once endOfParse is set.
	 */
	private String									current							= "";

	private int										parseIndex						= 0;

	private boolean								endOfParse						= false;

	private static final String			exprBlankReturns			= "";

	private static final String			exprIdentifier				= "";

	private static final String			exprPropertyIdentifier	= "";

	private static final String			exprSetValue					= "";

	private static final String			exprColon						= "";

	private static final String			exprEqual						= "";

	private static final String			exprDigits						= "";

	private static final String			exprHexDigits					= "";

	private DFMObject								root;

	/**
	 * Creates a new instance for DFMParser.
	 */
	public DFMParser() {
	}

	/**
	 * Creates a new instance for DFMParser.
	 * 
	 * @param source
	 * @throws DFMParserException
	 */
	public DFMParser(String source) throws DFMParserException {
		this.load(source);
	}

	/**
	 * Each call replaces source and rebuilds root, so the parser can be reused. An empty source
	 * makes substring(0, 1) throw StringIndexOutOfBoundsException.
	 */
	public void load(String source) throws DFMParserException {
		this.source = source;
		this.parse();
	}

	private void parse() throws DFMParserException {
		this.endOfParse = false;
		this.root = new DFMObject();
		this.parseIndex = 0;
		this.current = this.source.substring(this.parseIndex, this.parseIndex + 1);
		this.getBlanks();
		String firstToken = this.getToken(exprIdentifier);
		if (!firstToken.equals(a.a(""))) {
			// The first identifier must equal a fixed word; otherwise parsing stops, and the
			// message carries the token that was found.
			throw new DFMParserException(a.a("") + firstToken);
		}
		this.parseObject(this.root);
	}

	private void parseObject(DFMObject parentObject) throws DFMParserException {
		String token = this.getToken(exprIdentifier);
		// When this returns an empty string, the first identifier is stored under a fixed property
		// key and the next identifier becomes the type. Otherwise the first identifier itself is
		// the type.
		if (this.getToken(exprColon).equals("")) {
			parentObject.properties.put(a.a(""), token);
			parentObject.type = this.getToken(exprIdentifier);
		} else {
			parentObject.type = token;
		}
		token = null;
		String value = null;
		do {
			token = this.getToken(exprPropertyIdentifier);

			// One fixed token opens a child node, and another returns to the caller. Any other
			// token is a property name whose value comes from getValue. A repeated name overwrites
			// the earlier value.
			if (token.equals(a.a(""))) {
				DFMObject child = new DFMObject();
				child.parent = parentObject;
				child.level = parentObject.level + 1;
				parentObject.objects.add(child);
				this.parseObject(child);
			} else {
				if (token.equals(a.a(""))) {
					return;
				}
				if (!this.getToken(exprColon).equals("")) {
					// The error message carries the cursor position reached so far.
					throw new DFMParserException(a.a("") + String.valueOf(this.parseIndex));
				}
				value = this.getValue();
				parentObject.properties.put(token, value);
			}
		} while (!this.endOfParse);
	}

	public String toString() {
		return this.root.toString();
	}

	/**
	 * Returns an empty string when the first non-blank character does not match constraint.
	 * Matching also stops at the end of the source.
	 */
	private String getToken(String constraint) {
		this.getBlanks();
		StringBuilder result = new StringBuilder();
		while (this.current.matches(constraint) && !this.endOfParse) {
			result.append(this.current);
			this.getNext();
		}
		return result.toString();
	}

	private void getBlanks() {
		while (this.current.matches(exprBlankReturns) && !this.endOfParse) {
			this.getNext();
		}
	}

	/**
	 * Joins quoted runs and numeric escapes. After a piece, a fixed continuation character is
	 * consumed and resets addjunk. With stripjunk set, a separator goes in only before a piece
	 * that did not follow that character.
	 */
	private String getString(boolean stripjunk) {
		boolean addjunk = false;
		StringBuilder result = new StringBuilder();
		while (this.current.matches(a.a(""))) {
			if (stripjunk && addjunk) {
				result.append(a.a(""));
			}
			addjunk = true;
			if (this.current.equals(a.a(""))) {
				result.append(this.getQuotedString());

			} else if (this.current.equals("")) {
				result.append(this.getEscapedChar());
			}
			this.getBlanks();
			if (!this.current.equals(a.a(""))) {
				continue;
			}
			addjunk = false;
			this.getNext();
			this.getBlanks();
		}
		return result.toString();
	}

	/**
	 * Consumes the opening delimiter and the closing one. Copying stops early if the source ends.
	 */
	private String getQuotedString() {
		StringBuilder result = new StringBuilder();
		this.getNext();
		while (!this.current.equals(a.a("")) && !this.endOfParse) {
			result.append(this.current);
			this.getNext();
		}
		this.getNext();
		return result.toString();
	}

	/**
	 * The decimal digits become a single char, so 65 gives "A". An empty digit run makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private String getEscapedChar() {
		this.getNext();
		int result = Integer.parseInt(this.getToken(exprDigits));
		return String.valueOf((char) result);
	}

	/**
	 * A separator goes before every digit run except the first, so runs 1, 2 and 3 give 1, sep, 2,
	 * sep, 3.
	 */
	private String getIntegers() {
		boolean addjunk = true;
		StringBuilder result = new StringBuilder();
		while (this.current.matches(a.a(""))) {
			if (!addjunk) {
				result.append(a.a(""));
			} else {
				addjunk = false;
			}
			result.append(this.getToken(exprDigits));
			this.getBlanks();
		}
		return result.toString();
	}

	/**
	 * Picks a reader by the first non-blank character. Bracketed forms consume their opening and
	 * closing characters. The result is null when no branch applies.
	 */
	private String getValue() {
		String result = null;
		this.getBlanks();
		if (this.current.matches(a.a(""))) {
			result = this.getToken(exprIdentifier);
		} else if (this.current.matches(a.a(""))) {
			result = this.getToken(exprEqual);
		} else if (this.current.matches(a.a(""))) {
			result = this.getString(false);
		} else if (this.current.equals("")) {
			this.getNext();
			result = this.getToken("");
			this.getNext();
		} else if (this.current.equals(a.a(""))) {
			this.getNext();
			this.getBlanks();
			if (this.current.equals(a.a(""))) {
				result = this.getString(true);
			} else {
				result = this.getIntegers();
			}
			this.getNext();
		} else if (this.current.equals(a.a(""))) {
			this.getNext();
			result = "";
			while (!this.current.equals(a.a(""))) {
				this.getBlanks();
				result += this.getToken(exprHexDigits);
			}
			this.getNext();
		}
		return result;
	}

	/**
	 * At the end of the source, parseIndex still increments, but current is not changed.
	 */
	private void getNext() {
		this.parseIndex++;
		if (this.parseIndex < this.source.length())
			this.current = this.source.substring(this.parseIndex, this.parseIndex + 1);
		else
			this.endOfParse = true;
	}

	public DFMObject getRoot() {
		return this.root;
	}

}
