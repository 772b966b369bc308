/*
 * Stand-in for com.talverex.teechart.styles.HorizArea of a charting library that no registry serves:
 * an area series whose values run along the horizontal axis.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class HorizArea extends Area {

	public HorizArea(TChart chart) {
		super(chart);
		horizontal = true;
	}
}
