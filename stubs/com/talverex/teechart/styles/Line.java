/*
 * Stand-in for com.talverex.teechart.styles.Line of a charting library that no registry serves:
 * a series drawn as a line through its points, with optional pointers (the outline pen is kept only).
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.TChart;
import com.talverex.teechart.drawing.ChartPen;

public class Line extends Series {

	private final ChartPen outLine = new ChartPen();
	private final SeriesPointer pointer = new SeriesPointer();

	public Line(TChart chart) {
		super(chart);
		outLine.setVisible(false);
	}

	public ChartPen getOutLine() {
		return outLine;
	}

	public SeriesPointer getPointer() {
		return pointer;
	}
}
