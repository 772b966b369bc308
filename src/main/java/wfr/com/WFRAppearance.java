/*
 * Turns stored appearance strings into web-style hex colour strings and font settings. getColor
 * sorts its input into three cases. An integer goes through tColorToHex, which splits it into red,
 * green and blue bytes. A string with a known prefix has its byte pairs reordered. Anything else
 * is looked up by name in convertDelphiColor. WFRFont splits a font description and uses getColor
 * for its colour part.
 */
package wfr.com;

import java.util.List;

import unnamed.a;

import wfr.util.Functions;

public class WFRAppearance {

	private static int getRValue(int color) {
		// The byte cast keeps the low 8 bits and the mask makes them 0..255, so red is the lowest
		// byte, green the next and blue the third.
		return (byte) color & 0xFF;
	}

	private static int getGValue(int color) {
		return ((byte) (color >> 8) & 0xFF);
	}

	private static int getBValue(int color) {
		return ((byte) (color >> 16) & 0xFF);
	}

	/**
	 * One-digit hex values get a prefix so that each channel adds a fixed-width part.
	 */
	private static String fix(String s) {
		if (s.length() < 2) {
			return ("" + s.toUpperCase());
		} else {
			return s.toUpperCase();
		}
	}

	/**
	 * Maps each recognised colour name to a fixed result, and an unmatched name gives an empty
	 * string.
	 */
	private static String convertDelphiColor(String color) {
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a("")) || color.equals(a.a(""))) {
			return a.a("");
		}
		if (color.equals(a.a(""))) {
			return a.a("");
		}
		return "";

	}

	/**
	 * For 255, red is "FF" and green and blue are "0", each passed through fix. The value -1 has
	 * its own fixed result, and any other negative number gives an empty string.
	 */
	private static String tColorToHex(int color) {
		if (color == -1) {
			return a.a("");
		} else if (color < 0) {
			return "";
		} else {
			return fix(Integer.toHexString(getRValue(color))) + fix(Integer.toHexString(getGValue(color)))
					+ fix(Integer.toHexString(getBValue(color)));
		}
	}

	public static String getColor(String color) {
		boolean isAColor;
		try {
			Integer.parseInt(color);
			isAColor = true;
		} catch (Exception e) {
			isAColor = false;
		}
		String ret = "";

		if (isAColor) {
			ret = tColorToHex(Integer.parseInt(color));
		} else {
			if (color.startsWith("")) {
				ret = color.substring(3);
				// After the first 3 characters are dropped, "112233" becomes "33" + "22" + "11" =
				// "332211"; fewer than 4 remaining characters throws.
				ret = ret.substring(4, ret.length()) + ret.substring(2, 4) + ret.substring(0, 2);

			} else {
				ret = convertDelphiColor(color);
			}
		}

		// Only a non-empty result other than one special value gets a prefix, so unmatched names
		// still come back empty.
		if ((ret.length() > 0) && !ret.equals(a.a(""))) {
			ret = "" + ret;
		}

		return ret;
	}

	public static WFRFont getFont(String fontStr) {
		return new WFRFont(fontStr);
	}

	public static class WFRFont {
		public String FONT;
		public String SIZE;
		public boolean BOLD;
		public boolean ITALIC;
		public boolean UNDERLINE;
		public boolean STRIKEOUT;
		public String COLOR;

		public WFRFont(String data) {
			FONT = "";
			SIZE = "";
			BOLD = false;
			ITALIC = false;
			UNDERLINE = false;
			STRIKEOUT = false;
			COLOR = "";
			// At least four parts are needed: name, size, a flags string and a colour. With fewer
			// parts every field keeps its default.
			List fontData = Functions.stringToList(data, a.a(""));
			if (fontData.size() > 3) {
				FONT = (String) fontData.get(0);
				if (((String) fontData.get(1)).length() > 0) {
					// A non-empty size gets a fixed suffix, and an empty size stays empty.
					SIZE = ((String) fontData.get(1)) + a.a("");
				}
				String attrs = (String) fontData.get(2);
				// Characters 0 to 3 are read as '1' or not, so the flags string must be at least
				// four characters long or charAt throws.
				BOLD = attrs.charAt(0) == '1';
				ITALIC = attrs.charAt(1) == '1';
				UNDERLINE = attrs.charAt(2) == '1';
				STRIKEOUT = attrs.charAt(3) == '1';
				COLOR = WFRAppearance.getColor((String) fontData.get(3));
			}
		}
	}

}
