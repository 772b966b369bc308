/*
 * Stand-in for com.talverex.teechart.legend.LegendAlignment of a charting library that no registry serves:
 * the side of the chart the legend stands on.
 */
package com.talverex.teechart.legend;

public enum LegendAlignment {
	LEFT, RIGHT, TOP, BOTTOM
}
