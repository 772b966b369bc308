/*
 * Stand-in for com.talverex.teechart.drawing.DashStyle of a charting library that no registry serves:
 * the dash pattern of a pen, in units of the pen width.
 */
package com.talverex.teechart.drawing;

public enum DashStyle {
	DASHDOT(new float[] { 4, 2, 1, 2 });

	private final float[] pattern;

	DashStyle(float[] pattern) {
		this.pattern = pattern;
	}

	public float[] getDash(float width) {
		float[] dash = new float[pattern.length];
		for (int i = 0; i < dash.length; i++)
			dash[i] = pattern[i] * Math.max(width, 1);
		return dash;
	}
}
