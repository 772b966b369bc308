/*
 * Stand-in for com.talverex.teechart.drawing.Color of a charting library that no registry serves:
 * an RGB colour, made from a hexadecimal colour code (RRGGBB, with or without a leading sign).
 */
package com.talverex.teechart.drawing;

public class Color extends java.awt.Color {

	private static final long serialVersionUID = 1L;

	public static final Color BLACK = new Color(0x000000);

	public Color(int rgb) {
		super(rgb);
	}

	public static Color fromCode(String code) {
		return new Color(Integer.parseInt(code.replaceAll("[^0-9A-Fa-f]", ""), 16));
	}
}
