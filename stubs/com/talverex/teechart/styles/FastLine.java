/*
 * Stand-in for com.talverex.teechart.styles.FastLine of a charting library that no registry serves:
 * a plain line series without pointers. drawAllPoints is kept only: JFreeChart draws every point.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class FastLine extends Series {

	private boolean drawAllPoints = true;

	public FastLine(TChart chart) {
		super(chart);
	}

	public void setDrawAllPoints(boolean drawAllPoints) {
		this.drawAllPoints = drawAllPoints;
	}
}
