/*
 * Stand-in for com.talverex.teechart.styles.Pie of a charting library that no registry serves:
 * a series drawn as a pie, one slice a point; the biggest slice may be pulled out by a percentage.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;

public class Pie extends Series {

	private int explodeBiggest;
	private boolean circled;

	public Pie(TChart chart) {
		super(chart);
	}

	public void setExplodeBiggest(int percent) {
		this.explodeBiggest = percent;
	}

	public int getExplodeBiggest() {
		return explodeBiggest;
	}

	public void setCircled(boolean circled) {
		this.circled = circled;
	}

	public boolean getCircled() {
		return circled;
	}
}
