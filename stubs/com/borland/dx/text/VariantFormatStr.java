/*
 * Stands in for com.borland.dx.text.VariantFormatStr of Borland DataExpress (outside code that no registry serves):
 * only the members wfr.com.report.ScriptletReportScriplet calls. It formats a Variant by a pattern with the JDK's
 * formatters: numbers by java.text.DecimalFormat, dates and times by java.text.SimpleDateFormat, and strings by an
 * edit mask (0 9 # digit, L l letter, A a letter or digit, C c & any character, \ takes the next one as it is, any
 * other character is put as it is; a ';' ends the mask).
 */
package com.borland.dx.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import com.borland.dx.dataset.Variant;

public class VariantFormatStr {

	private final String pattern;
	private final int variantType;
	private final Locale locale;

	public VariantFormatStr(String pattern, int variantType, Locale locale) {
		this.pattern = pattern;
		this.variantType = variantType;
		this.locale = locale;
	}

	public String format(Variant value) {
		if (value == null || value.isNull())
			return null;
		Object o = value.getAsObject();
		switch (variantType) {
		case Variant.INT:
		case Variant.DOUBLE:
			Number n = o instanceof Number ? (Number) o : Double.valueOf(o.toString());
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(n);
		case Variant.DATE:
		case Variant.TIME:
		case Variant.TIMESTAMP:
			return new SimpleDateFormat(pattern, locale).format((java.util.Date) o);
		default:
			return formatMask(o.toString());
		}
	}

	private String formatMask(String s) {
		StringBuilder out = new StringBuilder();
		int v = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char m = pattern.charAt(i);
			if (m == ';')
				break;
			if (m == '\\') {
				if (++i < pattern.length())
					out.append(pattern.charAt(i));
				continue;
			}
			if ("09#LlAaCc&".indexOf(m) < 0) {
				out.append(m);
				continue;
			}
			// the next character of the value that the position takes
			while (v < s.length() && !fits(m, s.charAt(v)))
				v++;
			if (v < s.length())
				out.append(s.charAt(v++));
		}
		return out.toString();
	}

	private static boolean fits(char m, char c) {
		switch (m) {
		case '0':
		case '9':
		case '#':
			return Character.isDigit(c);
		case 'L':
		case 'l':
			return Character.isLetter(c);
		case 'A':
		case 'a':
			return Character.isLetterOrDigit(c);
		default:
			return true;
		}
	}
}
