/*
 * Stand-in for com.talverex.teechart.styles.Gantt of a charting library that no registry serves:
 * tasks from a start to an end date, each able to name the task that follows it (getNextTasks, -1 for none),
 * joined by the connecting pen.
 */
package com.talverex.teechart.styles;

import com.talverex.teechart.DateTime;
import com.talverex.teechart.TChart;
import com.talverex.teechart.drawing.ChartPen;

public class Gantt extends Series {

	private final ValueList endValues = new ValueList();
	private final ValueList nextTasks = new ValueList();
	private final ChartPen connectingPen = new ChartPen();

	public Gantt(TChart chart) {
		super(chart);
	}

	public int add(DateTime start, DateTime end, double y, String label) {
		endValues.add(end.getTime());
		nextTasks.add(-1);
		add(start, y, label);
		return getCount() - 1;
	}

	public double getEndValue(int index) {
		return endValues.getValue(index);
	}

	public ValueList getNextTasks() {
		return nextTasks;
	}

	public ChartPen getConnectingPen() {
		return connectingPen;
	}
}
