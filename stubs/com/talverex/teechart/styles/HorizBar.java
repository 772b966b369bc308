/*
 * Stand-in for com.talverex.teechart.styles.HorizBar of a charting library that no registry serves:
 * a bar series whose bars lie along the horizontal axis.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class HorizBar extends Bar {

	public HorizBar(TChart chart) {
		super(chart);
		horizontal = true;
	}
}
