/*
 * Stand-in for com.talverex.teechart.styles.HorizLine of a charting library that no registry serves:
 * a line series whose values run along the horizontal axis.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class HorizLine extends Line {

	public HorizLine(TChart chart) {
		super(chart);
		horizontal = true;
	}
}
