/*
 * Stand-in for com.talverex.teechart.styles.Area of a charting library that no registry serves:
 * a series drawn as the filled area under its line, sloped or in stairs.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class Area extends Series {

	private boolean stairs;

	public Area(TChart chart) {
		super(chart);
	}

	public void setStairs(boolean stairs) {
		this.stairs = stairs;
	}

	public boolean getStairs() {
		return stairs;
	}
}
