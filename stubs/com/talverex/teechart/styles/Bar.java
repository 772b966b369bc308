/*
 * Stand-in for com.talverex.teechart.styles.Bar of a charting library that no registry serves:
 * a series drawn as bars, side by side with other bar series or stacked on them.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class Bar extends Series {

	private MultiBars multiBar = MultiBars.SIDE;

	public Bar(TChart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}

	public boolean isStacked() {
		return multiBar == MultiBars.STACKED || multiBar == MultiBars.SELFSTACK;
	}
}
